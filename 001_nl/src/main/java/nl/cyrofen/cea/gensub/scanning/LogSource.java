package nl.cyrofen.cea.gensub.scanning;

import nl.cyrofen.cea.gensub.matching.PlatformEvent;

/**
 * Scanning results: MATCHED is 0, NOMATCH -1; FILTERED and DROPPED mark lines recognised but not
 * passed on.
 */
public interface LogSource extends Source
{
	public static int MATCHED = 0;
	public static int FILTERED = 1;
	public static int DROPPED = 2;
	public static int NOMATCH = -1;

	/**
	 * @return the current line number in the file
	 */
	public int getLineCount();

	/**
	 * Is there a next record available?
	 * @return True if a next record is available
	 */
    public boolean hasNext();

    public int matchNext(PlatformEvent pe) throws ScanningException;

    public int matchNextGreedy(PlatformEvent pe) throws ScanningException;

	public int skipNext(PlatformEvent pe) throws ScanningException;

    /**
     * Close any open connection to the file and release all allocated resources.
     */
    public void close();

}
