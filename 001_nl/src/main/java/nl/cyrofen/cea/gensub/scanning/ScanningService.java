package nl.cyrofen.cea.gensub.scanning;

import nl.cyrofen.cea.chunk.ChunkHeader;
import nl.cyrofen.cea.gensub.matching.Reservoir;
import nl.cyrofen.cea.logging.LogSink;

/**
 * Interface for the Scanning service. The Scanning service scans the log sources of a chunk
 * and dispatches the matched events towards the registered reservoirs.
 * 
 */
public interface ScanningService
{
	/**
	 * Initialise the scanning service. This does not include scanner-specific initialisation.
	 * 
	 * @throws ScanningInitialisationException
	 *             indicating that the initialisation failed
	 */
	public void init();

	/**
	 * Process all log sources, passing the matched events to the reservoirs, then close the sources.
	 */
	public void blow();

	/**
	 * Set the log sink to be used for log messages.
	 * 
	 * @param sink
	 *            log sink.
	 */
	public void setLogSink( LogSink sink );

	/**
	 * Rebuilds the log sources from the sub logs of the chunk; reservoirs added afterwards receive
	 * this header.
	 */
	public void setChunk( ChunkHeader ch );

	/**
	 * Add a reservoir that receives the scanned events.
	 * 
	 * @param r
	 *            Reservoir to be added
	 */
	public void addReservoir( Reservoir r );

	public void removeReservoir( Reservoir r );

	/**
	 * Get the Logsources
	 * 
	 */
	public LogSource[] getLogSources();

	/**
	 * Get the Logsink
	 * 
	 */
	public LogSink getLogSink();

	/**
	 * Counts are valid only after blow() has run, and are reset by getLogSources().
	 */
	public int getDroppedRecordsCount();
	public int getFilteredRecordsCount();
	public int getRecordCount();
	public boolean getShowDroppedStat();
	public boolean getShowFilteredStat();
	public void setShowEachUnmatched(boolean bShowDropped, boolean bShowFiltered);
	public void setShowUnmatchedStat(boolean bShowDropped, boolean bShowFiltered);

	/**
	 * Matches a single item against the first log source, so at least one must have been set up
	 * through setChunk.
	 */
	public void scanLogItem(String logitem);
	public void clearScanners();
}
