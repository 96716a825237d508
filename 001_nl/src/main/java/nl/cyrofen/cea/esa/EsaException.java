package nl.cyrofen.cea.esa;

/**
 * EsaException
 * Exceptionhandler for the Event Situation Analyzer
 */

public class EsaException extends RuntimeException
{
	/**
	 * The message is also kept here because toString returns it; with the no-argument constructor
	 * it stays null.
	 */
	private String message;

	/**
	  * Constructor for an EsaException object without message
	  */
	public EsaException()
	{
	}

	/**
	  * Constructor for an EsaException object with message
	  * @param s (String)
	  *		exception text
	  */
	public EsaException(String s)
	{
		super(s);
		this.message = new String(s);
	}

	public String toString()
	{
		return message;
	}

	public String getMessage()
	{
		return super.getMessage();
	}
}
