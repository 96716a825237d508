/*
 * Unchecked exception whose toString returns only the stored message: the one given to the
 * constructor, or a fixed default text.
 */
package nl.cyrofen.cea.gensub.scanning;

public class ScanningNoMatchFoundException extends RuntimeException
{
	private String message = "to lazy to fill in a message";

	public ScanningNoMatchFoundException()
	{
		super();
	}

	public ScanningNoMatchFoundException( String s )
	{
		super( s );
		message = new String( s );
	}

	public String toString()
	{
		return message;
	}
}
