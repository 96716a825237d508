package nl.cyrofen.cea.gensub.scanning;

import nl.cyrofen.cea.gensub.matching.PlatformEvent;
import nl.cyrofen.cea.logging.LogSink;

/**
 * Interface to be supported for scanners.
 *
 */

public interface Scanner {
	/**
	 * Initialise the scanner for a specific scanning type and LPI.
	 * 
	 * @param scanningtype
	 *            scanning type for this scanning process
	 * @param lpi
	 *            LPI extracted from the chunk name
	 * 
	 * @throws ScanningInitialisationException
	 *             indicating that the initialisation failed.
	 */
	public void setScanningType(String scanningtype, int lpi) throws ScanningInitialisationException;

	/**
	 * Matches one line from src into pe; callers treat a return of 0 as a match worth dispatching.
	 */
	public int matchLine( Source src, Object line, PlatformEvent pe );
		
	/**
	 * Set the log sink to be used for log messages.
	 * 
	 * @param sink
	 *            log sink.
	 */
	public void setLogSink( LogSink sink );

	public boolean getShowEachDropped();

	public boolean getShowEachFiltered();

	public boolean getShowDroppedStat();

	public boolean getShowFilteredStat();

	public void setShowEachDropped( boolean show );

	public void setShowEachFiltered( boolean show );

	public void setShowDroppedStat( boolean show );

	public void setShowFilteredStat( boolean show );

	/**
	 * Counters accumulate across matches until clearCounters resets them; the scanning service
	 * clears them before each scanning pass.
	 */
	public int getDroppedRecordsCount();
	public int getFilteredRecordsCount();
	public void clearCounters();
}
