package nl.cyrofen.gem2beat;

/**
 * Failure of an aggregation or consolidation step. toString returns only the message, so nested
 * "failed ...: " + e texts read as one line.
 */
public class BeatException
	extends Exception
{
	public BeatException(String strMessage) {
		super(strMessage);
	}

	/**
	 * Gives the message only, without the class name that Throwable.toString would put in front of
	 * it.
	 */
	public String toString() { return getMessage(); }
}
