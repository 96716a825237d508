/*
 * Checked exception for failures in this package; toString returns only the message, without the
 * class name.
 */
package nl.cyrofen.rdbms;

public class RdbmsException
	extends Exception
{
	private String message;

	/**
	 * Leaves message null, so toString returns null.
	 */
	public RdbmsException() { super(); }

	public RdbmsException(String strMessage) {
		super(strMessage);
		message = new String(strMessage);
	}
        
        public RdbmsException(String strMessage, Throwable cause) {
            super(strMessage,cause);
            message = new String(strMessage);
	}
	
	public String toString() { return message; }
}
