/*
 * Builds scanning pipelines for a chunk and drives them. setChunk creates, per sub log, a Source
 * paired with a cached Scanner chosen through GensubIniPlatforms, opens the sub log stream with a
 * resolved encoding, and files it as a table source or a log source. blow publishes the tables,
 * merges the log sources' matched events through a sorted set so reservoirs receive them in
 * LogPair order, totals the record counters and closes the sources. setChunk must precede blow and
 * scanLogItem, and the show options reach only scanners of chunks set after the options are
 * configured.
 */
package nl.cyrofen.cea.gensub.scanning;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TreeSet;

import nl.cyrofen.cea.chunk.ChunkHeader;
import nl.cyrofen.cea.chunk.SubLog;
import nl.cyrofen.cea.gensub.generating.model.GensubIniPlatforms;
import nl.cyrofen.cea.gensub.generating.model.GensubPlatformException;
import nl.cyrofen.cea.gensub.matching.PlatformEvent;
import nl.cyrofen.cea.gensub.matching.Reservoir;
import nl.cyrofen.cea.logging.LogSink;
import nl.cyrofen.cea.logging.MainLogger;
import nl.cyrofen.cea.logging.SimpleLogger;
import nl.cyrofen.util.IniProperties;
import nl.cyrofen.util.Table;
import nl.cyrofen.util.TableManager;

/**
 * Implementation of the {@link ScanningService} interface.
 */
public class ScanningServiceImpl implements ScanningService
{
	/**
	 * A set, so a reservoir added twice is registered once, and the order among reservoirs is
	 * unspecified.
	 */
	Collection d_reservoirs;
	/**
	 * Refilled by each setChunk; table sources go to d_tablesources and only feed TableManager.
	 */
	Collection d_logsources;
	Collection d_tablesources;
	ChunkHeader d_header;
	LogSink d_log;

	Properties d_properties = null;

	public ScanningServiceImpl() 
	{
		d_reservoirs = new HashSet();
		d_logsources = new ArrayList();
		d_tablesources = new ArrayList();
		d_log = new SimpleLogger( System.out );
	}

	Properties d_logsourcesProperties = new IniProperties( "LogSources", "nl.cyrofen.cea.gensub.scanning.ScanningFactory" );

	/**
	 * Factory method to create {@link Source} functionality for a specific scanning type.
	 * 
	 * @param scanningtype
	 * @return log source for the specified scanning type
	 */
	public Source newLogSource( String scanningtype ) throws ScanningInitialisationException
	{
		// The class name comes from the ini entry for the scanning type and is created through its
		// no-argument constructor; every lookup or reflection failure surfaces as
		// ScanningInitialisationException.
		String logname;
		try {
			logname = GensubIniPlatforms.logsource( scanningtype );
		}
		catch ( GensubPlatformException e ) {
			MainLogger.printStackTrace( e );
			throw new ScanningInitialisationException( "gensub.ini corrupted or no logsource for " +
				scanningtype );
		}
		
		try {
			return (Source) Class.forName( logname ).newInstance();
		}
		catch ( ClassNotFoundException cnfe ) {
			throw new ScanningInitialisationException( "unable to create logsource from class " +
				logname + ": " + cnfe );
		}
		catch ( IllegalAccessException cnfe ) {
			throw new ScanningInitialisationException( "unable to create logsource from class " +
					logname + ": " + cnfe );
		}
		catch ( InstantiationException cnfe ) {
			throw new ScanningInitialisationException( "unable to create logsource from class " +
					logname + ": " + cnfe );
		}
	}

	/**
	 * Keyed by scanning type, so sub logs of the same type share one scanner and its counters
	 * until clearScanners or flush empties the map.
	 */
	private Map d_scanners = new HashMap();

	Properties d_scanners_properties = new IniProperties( "Scanners", "nl.cyrofen.cea.gensub.scanning.ScanningFactory" );

	/**
	 * Factory method to create {@link Scanner scanning} functionality for a specific scanning type.
	 * Scanners are cached per scanning type.
	 * 
	 * @param scanningtype
	 * @return scanner for the specified scanning type
	 */
	public Scanner newScanner( String scanningtype )
	{
		String scanname;
		try {
			// Resolved even when a cached scanner exists, so a missing ini entry fails here
			// regardless of the cache.
			scanname = GensubIniPlatforms.scanner( scanningtype );
		}
		catch ( GensubPlatformException e ) {
			MainLogger.printStackTrace( e );
			throw new ScanningInitialisationException( "gensub.ini corrupt or no scanner for " +
					scanningtype );
		}

		Scanner scan = (Scanner) d_scanners.get( scanningtype );
		if ( scan == null ) {
			try {
				scan = (Scanner) Class.forName( scanname ).newInstance();
				scan.setLogSink( d_log );
				// Reads d_header, so scanners can only be built after setChunk stores the chunk;
				// the LPI taken from its file name stays with the cached scanner for later chunks.
				scan.setScanningType(scanningtype, GensubIniPlatforms.extractLpiFromChunkName(d_header.getFileName()) );
				d_scanners.put( scanningtype, scan );
			}
			catch ( ClassNotFoundException cnfe ) {
				throw new ScanningInitialisationException( "unable to create scanner from class " + 
						scanname + ": " + cnfe );
			}
			catch ( IllegalAccessException cnfe ) {
				throw new ScanningInitialisationException( "unable to create scanner from class " + 
						scanname + ": " + cnfe );
			}
			catch ( InstantiationException cnfe ) {
				throw new ScanningInitialisationException( "unable to create scanner from class " + 
						scanname + ": " + cnfe );
			}
		}
		return scan;
	}

	public Source newScanning( String scanningtype )
	{
		Source source = newLogSource( scanningtype );
		source.setScanningType( scanningtype );
		Scanner scanner = newScanner( scanningtype );
		source.setScanner( scanner );
		return source;
	}

	/**
	 * Set the log sink to be used for log messages.
	 * 
	 * @param ls
	 *            log sink.
	 */
	public void setLogSink( LogSink ls )
	{
		// Only scanners created after this call receive the new sink; cached ones keep the sink
		// they were given.
		d_log = ls.getLocalLogSink( CrmCat.getProperties() );
	}

	/**
	 * Retrieve the log sink being used for log messages.
	 * 
	 * @return log sink.
	 */
	public LogSink getLogSink()
	{
		return d_log;
	}

	public void setChunk( ChunkHeader ch )
	{
		d_properties = new IniProperties( "ChunkReader", "nl.cyrofen.cea.scanning.ScanningServiceImpl" );
		// The header is stored before newScanning because creating a scanner reads it.
		d_logsources.clear();
		d_header = ch;
		String scantype = ch.getPlatformName();
		Iterator i = ch.iterator();
		while ( i.hasNext() ) {
			SubLog sub = (SubLog) i.next();
			// Platform and sub log type joined by '#', e.g. platform P with subtype 2 gives "P#2".
			Source ls = newScanning( scantype + "#" + sub.subtype() );
			// Encoding falls back from the chunk property "encoding" plus subtype (e.g.
			// "encoding2") to the ChunkReader key chunkencoding, then to ISO-8859-1.
			String encoding = ch.getProperty( "encoding" + sub.subtype() );
			if ( encoding == null )
				encoding = d_properties.getProperty( "chunkencoding" );
			if ( encoding == null )
				encoding = "ISO-8859-1";
			ls.setStartTime(ch.getStartTime());
			ls.setSource( sub.openInputStream(), encoding );
			ls.setSubLogType(sub.subtype());
			ls.setScanningService( this );
			// Scanner display flags are overridden only once setShowEachUnmatched or
			// setShowUnmatchedStat has been called; otherwise each scanner keeps its own.
			if (this.d_doShowEachUnmatchedOption) {
				ls.getScanner().setShowEachDropped(this.d_doShowEachDropped);
				ls.getScanner().setShowEachFiltered(this.d_doShowEachFiltered);
			}
			if (this.d_doShowUnmatchedStatOption) {
				ls.getScanner().setShowDroppedStat(this.d_doShowDroppedStat);
				ls.getScanner().setShowFilteredStat(this.d_doShowFilteredStat);
			}
			// Anything that is not a TableSource is cast to LogSource, so a source class must
			// implement one of the two.
			if ( ls instanceof TableSource )
				addTableSource( (TableSource) ls );
			else
				addLogSource( (LogSource) ls );
		}
	}

	/**
	 * Add a reservoir that receives the scanned events.
	 * 
	 * @param r
	 *            Reservoir to be added
	 */
	public void addReservoir( Reservoir r )
	{
		d_reservoirs.add( r );
		// The reservoir gets whatever header is current when it is registered.
		r.setChunkHeader(d_header);
	}

	protected void addLogSource( LogSource ls )
	{
		d_logsources.add( ls );
	}

	protected void addTableSource( TableSource ls )
	{
		d_tablesources.add( ls );
	}

	public void init() throws ScanningInitialisationException
	{
	}

	private int d_recordsCount = 0;
	
	/**
	 * Process all log sources, passing the matched events to the reservoirs
	 * ordered across the sources, then close the sources.
	 */
	public void blow()
	{
		// Also resets the record counters and registers the table sources with TableManager before
		// any log source is read.
		LogSource[] logsources = getLogSources();
		// Holds at most one pending event per log source, wrapped in a LogPair; first() is the
		// next event to deliver.
		SortedSet events = new TreeSet();
		for ( int index = 0; index < logsources.length; index++ ) {
			LogSource ls = logsources[index];
			// Each event is numbered with its source's current line count; counters are cleared so
			// the totals cover this run only.
			PlatformEvent pe = new PlatformEvent( ls.getLineCount() );
			pe.setChunkHeader( d_header );
			ls.getScanner().clearCounters();
			if ( ls.hasNext() ) {
				int res = ls.matchNextGreedy( pe );
				// Only 0 is a match; a source whose attempt fails contributes no more events, even
				// if it has lines left.
				if ( res == 0 ) {
					pe.setProperty( "sublogname", ls.subLogName() );
					pe.setProperty( "sublogtype", new Integer( ls.getSubLogType() ) );
					events.add( new LogPair( ls, pe ) );
				}
			}
		}
		// Deliver the first pending event, then refill from the same source reusing its LogPair.
		// Example: with a1 from A ordering before b1 from B, a1 is delivered, A's next match a2 is
		// inserted, and the earlier of a2 and b1 goes next.
		while ( events.size() > 0 ) {
			LogPair oldest = (LogPair) events.first();
			PlatformEvent pe = oldest.pe;
			LogSource ls = oldest.ls;
			// The pair is taken out before its event is replaced, so it is reinserted under the
			// new event.
			events.remove( oldest );
			addToReservoir( pe );
			if ( ls.hasNext() ) {
				oldest.pe = new PlatformEvent( ls.getLineCount() );
				oldest.pe.setChunkHeader( d_header );
				int res = ls.matchNextGreedy( oldest.pe );
				if ( res == 0 ) {
					oldest.pe.setProperty( "sublogname", ls.subLogName() );
					oldest.pe.setProperty( "sublogtype", new Integer( ls.getSubLogType() ) );
					events.add( oldest );
				}
			}
		}
		// Totals are gathered once every source is exhausted or stopped matching; every log source
		// is then closed, including those that stopped early.
		refreshRecordsCounters();
		for ( int index = 0; index < logsources.length; index++ ) {
			logsources[index].close();
		}
	}

	/**
	 * Get the Logsources
	 * 
	 */
	public LogSource[] getLogSources()
	{
		// Resets the statistics of the last run, so calling this from outside blow zeroes them.
		clearRecordsCounters();
		readTables();
		LogSource[] result = new LogSource[d_logsources.size()];
		int index = 0;
		Iterator sources = d_logsources.iterator();
		while ( sources.hasNext() ) {
			result[index] = (LogSource) sources.next();
			index++;
		}
		return result;
	}

	private void readTables()
	{
		TableManager tman = TableManager.getTableManager();
		Iterator i = d_tablesources.iterator();
		while ( i.hasNext() ) {
			TableSource ts = (TableSource) i.next();
			Table t = ts.getTable();
			String name = ts.subLogName();
			tman.putTable( name, t );
		}
	}

	protected void clearRecordsCounters()
	{
		d_recordsCount = 0;
		// Also clears the flags recording that some scanner wanted dropped or filtered statistics.
		d_showDroppedStat = false;
		d_showFilteredStat = false;
		d_droppedRecordsCount = 0;
		d_filteredRecordsCount = 0;
	}
	
	protected void refreshRecordsCounters()
	{
		clearRecordsCounters();
		Iterator i = d_logsources.iterator();
		while ( i.hasNext() ) {
			LogSource ls = (LogSource) i.next();
			Scanner sc = ls.getScanner();
			// A source at line count 11 adds 10 records.
			d_recordsCount += ls.getLineCount() - 1;
			// Only scanners with the statistic enabled add to a total, and any such scanner turns
			// the matching flag on.
			if (sc.getShowDroppedStat()) {
				d_showDroppedStat = true;
				d_droppedRecordsCount += sc.getDroppedRecordsCount();
			}
			if (sc.getShowFilteredStat()) {
				d_showFilteredStat = true;
				d_filteredRecordsCount += sc.getFilteredRecordsCount();
			}
		}
	}

	/**
	 * Numbers events for scanLogItem, starting at 1 and growing across calls; setChunk does not
	 * reset it.
	 */
	private int d_eventCount = 1;

	public void scanLogItem(String logitem)
	{
		// Uses only the first log source, so one must exist, and the sub log type is fixed at 1.
		LogSource ls = (LogSource) d_logsources.iterator().next();
		PlatformEvent pe = new PlatformEvent( d_eventCount++ );
		pe.setChunkHeader( d_header );
		int res = ls.getScanner().matchLine( ls, logitem, pe );
		if ( res == 0 ) {
			pe.setProperty( "sublogname", ls.subLogName() );
			pe.setProperty( "sublogtype", new Integer( 1 ) );
			addToReservoir( pe );
		}
	}
	
	public void addToReservoir( PlatformEvent pe )
	{
		// Every reservoir receives the same PlatformEvent instance.
		Iterator i = d_reservoirs.iterator();
		while ( i.hasNext() ) {
			Reservoir r = (Reservoir) i.next();
			r.addEvent( pe );
		}
	}

	public void flush()
	{
		MainLogger.message( "Flushing gsl scanners" );
		// Same effect as clearScanners, so the next setChunk builds fresh scanners.
		d_scanners.clear();
	}

	public int getRecordCount()
	{
		return d_recordsCount;
	}

	protected boolean d_doShowEachUnmatchedOption = false;
	protected boolean d_doShowEachDropped = false;
	protected boolean d_doShowEachFiltered = false;
	protected boolean d_doShowUnmatchedStatOption = false;
	protected boolean d_doShowDroppedStat = false;
	protected boolean d_doShowFilteredStat = false;
	private boolean d_showDroppedStat = false;
	private boolean d_showFilteredStat = false;
	private int d_droppedRecordsCount = 0;
	private int d_filteredRecordsCount = 0;

	public int getDroppedRecordsCount()
	{
		return d_droppedRecordsCount;
	}
	
	public int getFilteredRecordsCount()
	{
		return d_filteredRecordsCount;
	}

	public boolean getShowDroppedStat()
	{
		// True if the last refresh found a scanner with dropped statistics enabled, or the option
		// was set with dropped requested.
		return (d_showDroppedStat || (d_doShowUnmatchedStatOption && d_doShowDroppedStat));
	}
	
	public boolean getShowFilteredStat()
	{
		return (d_showFilteredStat || (d_doShowUnmatchedStatOption && d_doShowFilteredStat));
	}

	public void setShowEachUnmatched(boolean bShowDropped, boolean bShowFiltered)
	{
		// Marks the option set, so setChunk applies both flags to later scanners even when both
		// are false.
		d_doShowEachUnmatchedOption = true;
		d_doShowEachDropped = bShowDropped;
		d_doShowEachFiltered = bShowFiltered;
	}

	public void setShowUnmatchedStat(boolean bShowDropped, boolean bShowFiltered)
	{
		d_doShowUnmatchedStatOption = true;
		d_doShowDroppedStat = (bShowDropped);
		d_doShowFilteredStat = (bShowFiltered);
	}

	public void clearScanners()
	{
		d_scanners.clear();
	}
	
	public void removeReservoir( Reservoir r )
	{
		d_reservoirs.remove( r );
	}
}
