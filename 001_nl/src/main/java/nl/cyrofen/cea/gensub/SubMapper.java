/*
 * Drives the mapping of a list of chunks. The constructors turn chunk specifications into
 * ChunkHeaders, sorted by event source id and then end time. blow builds the analyzer, wires the
 * generating service and calls doChunk per chunk. There, selectGML picks a cached or new
 * interpreter per event source and a grouper per platform type, and the scanning service feeds
 * records into that interpreter. This happens either directly or through a bounded buffer drained
 * by a second thread. Any failure in a chunk is logged and turned into an exception event. The
 * expected order is constructor, optional setters, blow, then finish.
 */
package nl.cyrofen.cea.gensub;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;

import nl.cyrofen.cea.chunk.ChunkHeader;
import nl.cyrofen.cea.esa.Esa;
import nl.cyrofen.cea.gensub.alerter.Alerter;
import nl.cyrofen.cea.gensub.database.BcpWriter;
import nl.cyrofen.cea.gensub.database.DatabaseIF;
import nl.cyrofen.cea.gensub.generating.GeneratingIF;
import nl.cyrofen.cea.gensub.generating.GeneratingImpl;
import nl.cyrofen.cea.gensub.generating.gemdbstate.GemDbStateService;
import nl.cyrofen.cea.gensub.generating.gemdbstate.MultiEventAnalyzer;
import nl.cyrofen.cea.gensub.generating.grouping.GroupingIF;
import nl.cyrofen.cea.gensub.generating.grouping.GroupingImpl;
import nl.cyrofen.cea.gensub.generating.model.EventAnalyzer;
import nl.cyrofen.cea.gensub.generating.model.GemItem;
import nl.cyrofen.cea.gensub.matching.PlatformEvent;
import nl.cyrofen.cea.gensub.matching.Reservoir;
import nl.cyrofen.cea.gensub.matching.interpreter.Interpreter;
import nl.cyrofen.cea.gensub.scanning.ScanningService;
import nl.cyrofen.cea.gensub.scanning.ScanningServiceImpl;
import nl.cyrofen.cea.logging.LogSink;
import nl.cyrofen.cea.logging.SimpleLogger;
import nl.cyrofen.util.FileUtils;
import nl.cyrofen.util.IniProperties;
import nl.cyrofen.util.MainCallException;

/**
 * Class to take care of all necessary steps to map GenSubs.
 */
public class SubMapper 
{
	/**
	 * After construction this is the caller's list itself, converted in place and sorted.
	 */
	protected List d_chunks; // List of ChunkHeader - guarded by convertChunkList()
	
	/**
	 * Rewrites the list in place through ListIterator.set: Strings and Files become ChunkHeaders
	 * (Files by absolute path), existing ChunkHeaders stay, anything else is removed with a
	 * warning. Example: ["a.chk", File x, Integer 5] becomes [header for a.chk, header for x's
	 * absolute path]. The list must support set and remove, and d_log must already be assigned.
	 */
	void convertChunkList(List chunklist)
	{
		ListIterator chunks = chunklist.listIterator();
		while (chunks.hasNext())
		{
			Object chunk = chunks.next();
			// The whole if/else chain below is governed by this test, so ChunkHeader entries pass
			// untouched.
			if (!(chunk instanceof ChunkHeader))
			if (chunk instanceof String)
				chunks.set(new ChunkHeader(chunk.toString()));
			else
			if (chunk instanceof File)
			{
				File chunkfile = (File)chunk;
				chunks.set(new ChunkHeader(chunkfile.getAbsolutePath()));
			}
			else
			{
				// Removing through the iterator keeps the iteration valid.
				chunks.remove();
				d_log.warning("SubMapper:convertChunkList ignored illegal chunk specification: " + chunk);
			}
		}
	}
	
	protected boolean d_daemonMode = false;
	/**
	 * Interpreter cache keyed by event source id, kept across chunks and shared with the caller
	 * when passed in.
	 */
	private Map d_interpreters; // map<String, Interpreter>

	public void setDaemonMode(boolean daemon_mode)
	{
		d_daemonMode = daemon_mode;
	}
	
	/**
	 * A buffersize of 0 turns off the matching thread. A number such as 250 gives a buffer of that
	 * size with threading. A missing or non-numeric value falls into the catch below, since
	 * Integer.valueOf throws NumberFormatException for both.
	 */
	public SubMapper()
	{
		d_submapper_properties = new IniProperties("SubMapper", "nl.cyrofen.cea.gensub.SubMapper");
		String buffersize = d_submapper_properties.getProperty("buffersize");
		try
		{
			d_maxbuffersize = Integer.valueOf(buffersize);
			d_multithreading = d_maxbuffersize == 0 ? false : true;
		}
		catch (NumberFormatException e)
		{
			d_maxbuffersize = 100; // start at some default start value
			d_multithreading = true; // only if buffersize is not specified
		}
		d_matching_thread = null;
		d_nr_records = 0;
		d_previousplatformtype = null;
		d_previouseventsourcekey = null;
		d_reservoir = null;
		d_scanning = new ScanningServiceImpl();
		
		// Logger to standard output; the other constructors replace it.
		d_log = new SimpleLogger(System.out);
	}
	
	public SubMapper(String databasename, List chunks, LogSink log, boolean alerting, GemDbStateService state, DatabaseIF database, Map interpreters)
	{
		// Defaults come first; d_log is assigned before convertChunkList because conversion
		// warnings go through it.
		this();
		d_log = log;
		d_chunks = chunks;
		convertChunkList(chunks);
		// Sorting must follow conversion, since the comparator casts every element to ChunkHeader.
		Collections.sort(chunks, new SortByPlatformAndTime());
		d_databasename = databasename;
		d_dbase = database;
		d_dbase.setLogSink(log);
		d_state = state;
		d_alerting = alerting;
		d_interpreters = interpreters;
	}
	
	public SubMapper(String databasename, List chunks, LogSink log, boolean alerting)
	{
		// Default collaborators: a state service and a BcpWriter under the database directory,
		// plus an empty interpreter cache.
		this(
			databasename,
			chunks,
			log,
			alerting,
			new GemDbStateService(databasename),
			new BcpWriter(databasename + "/"),
			new HashMap()
		);
	}
	
	public SubMapper(String databasename, List chunks, LogSink log)
	{
		this(databasename, chunks, log, false);
	}
	
	/**
	 * Reads the chunk specifications from a file as trimmed lines, one per chunk.
	 */
	public SubMapper(String databasename, String chunks, LogSink log) throws FileNotFoundException, IOException
	{
		this(databasename, FileUtils.readTrimmedLinesFromFile(chunks), log);
	}
	
	protected String d_databasename;
	protected LogSink d_log;
	protected String d_logfile;
	protected DatabaseIF d_dbase;

	protected GemDbStateService d_state;
	protected GroupingImpl d_grouper;
	protected GeneratingImpl d_generating;
	
	public DatabaseIF getDatabase()
	{
		return d_dbase;
	}

	private String d_localfilesystem = ".";
	/**
	 * A path that is not an existing directory is ignored and the previous root stays. selectGML
	 * passes the root only to newly created interpreters, so call this before blow.
	 */
	public void setLocalFilesystem(String root)
	{
		File fs = new File(root);
		if (fs.exists() && fs.isDirectory()) d_localfilesystem = root;
	}
	public String getLocalFilesystem()
	{
		return d_localfilesystem;
	}

	protected boolean d_alerting = false;

	/**
	 * Placeholder grouping that groups nothing; selectGML replaces it with a real grouper for the
	 * chunk's platform type.
	 */
	private class NullGrouper implements GroupingIF
	{
		public void storeState(String stream)
		{
		}

		public void loadState(String stream)
		{
		}

		public Collection group(GemItem gemitem)
		{
			return new ArrayList();
		}
	}

	/**
	 * Must run before any doChunk, because selectGML hands d_generating to new interpreters and
	 * groupers.
	 */
	protected void initialize(EventAnalyzer analyzer)
	{
		d_state.setAnalyzer(analyzer);
		d_generating = new GeneratingImpl();
		d_exceptionmapper.generator(d_generating).logSink(d_log);

		d_generating.setState(d_state);
		d_generating.setDatabase(d_dbase);
		d_generating.setGrouping(new NullGrouper());
	}
	
	protected boolean d_doShowEachUnmatchedOption = false;
	protected boolean d_doShowEachDropped = false;
	protected boolean d_doShowEachFiltered = false;
	protected boolean d_doShowUnmatchedStatOption = false;
	protected boolean d_doShowDroppedStat = false;
	protected boolean d_doShowFilteredStat = false;
	
	/**
	 * Main loop. Executed by calling application.
	 */
	public void blow()
	{
		// Esa reads the policy and groups files from the database directory.
		Esa esa = new Esa(d_databasename + "/policy.pcy", d_databasename + "/groups.sig", d_log, d_dbase, d_state);
		EventAnalyzer analyzer;
		// With alerting on, events go to both Esa and an Alerter through one MultiEventAnalyzer.
		if (d_alerting)
			analyzer = new MultiEventAnalyzer(
					new EventAnalyzer[] {
						esa,
						new Alerter("../config/alert.ini", d_log)
					}
			);
		else
			analyzer = esa;
		
		initialize(analyzer);

		ChunkHeader ch = null;
		Iterator chunks = d_chunks.iterator();
		while (chunks.hasNext())
		{
			ch = (ChunkHeader)chunks.next();
			// This is a reference comparison with the UNKNOWNTYPE constant; chunks whose platform
			// name is that object are logged and skipped.
			if (ch.getPlatformName() != ChunkHeader.UNKNOWNTYPE)
				doChunk(ch);
			else
				d_log.warning("Invalid chunk: " + ch.getFileName());
		}

		// Flushed once, after all chunks.
		analyzer.flush(true);
	}
	
	/**
	 * Called after blow.
	 */
	public void finish()
	{
		// In daemon mode the current interpreter and the database stay open for later chunks; the
		// state service is flushed in both modes.
		if (!d_daemonMode)
		{
			if (d_reservoir != null)
			{
				d_reservoir.finish();
				d_reservoir = null;
			}
			d_dbase.finish();
		}
		d_state.flush();
	}

	/**
	 * Orders by event source id, then end time, so chunks of one source are adjacent and oldest
	 * first. selectGML then switches interpreters only at source boundaries. Example: (S1, t2),
	 * (S0, t5), (S1, t1) sorts to (S0, t5), (S1, t1), (S1, t2).
	 */
	static class SortByPlatformAndTime implements Comparator
	{
		/**
		 * Method to compare ChunkHeaders
		 */
		public int compare(Object l, Object r)
		{
			ChunkHeader left = (ChunkHeader)l;
			ChunkHeader right = (ChunkHeader)r;
			
			int compare = 0;
			if (left == right) return 0;
	
			compare = left.getEventSourceId().compareTo(right.getEventSourceId());

			if (compare != 0) return compare;
			
			compare = left.getEndTime().compareTo(right.getEndTime());
	
			return (compare);
		}
	}

	/**
	 * Total elapsed milliseconds over all chunks processed so far.
	 */
	private long d_time = 0;

	/**
	 * Bounded hand-off between the scanning thread, which adds, and the matching thread, which
	 * removes. Each side uses one flag and notify, since there is one producer and one consumer.
	 */
	static class PlatformEventBuffer extends LinkedList
	{
		private int d_maxSize;
		private boolean d_waitingForRemove;
		private boolean d_waitingForAdd;
		private boolean d_stopwaiting;
		private final SubMapper owner;
		
		public PlatformEventBuffer(SubMapper owner, int max_size)
		{
			this.owner = owner;
			d_waitingForRemove = false;
			d_waitingForAdd = false;
			d_stopwaiting = false;
			d_maxSize = max_size;
		}
		
		public synchronized boolean add(Object o)
		{
			// Waits once, with no recheck, when the buffer already holds more than d_maxSize
			// events. With d_maxSize 100, the add that would put in a 102nd event is the first to
			// wait. An interrupt or stopWaiting lets the add proceed anyway.
			if (this.size() > d_maxSize && !d_stopwaiting)
			try
			{
				d_waitingForRemove = true;
				this.wait();
				d_waitingForRemove = false;
			}
			catch (InterruptedException ie)
			{
			}
			// The consumer cannot run until this synchronized method returns, so it wakes to find
			// the new event already added.
			if (d_waitingForAdd) this.notify();
			return super.add(o);
		}
		
		public synchronized Object remove()
		{
			// removeFirst throws NoSuchElementException on an empty list; run checks size first.
			Object result = super.removeFirst();
			if (d_waitingForRemove) this.notify();
			return result;
		}
		
		public synchronized void waitForPlatformEvent()
		{
			// Sleeps only when empty and not stopped; once stopWaiting has run, later calls return
			// at once.
			if (this.size() == 0 && !d_stopwaiting)
			try
			{
				d_waitingForAdd = true;
				this.wait();
				d_waitingForAdd = false;
			}
			catch (InterruptedException ie)
			{
			}
		}
		
		public synchronized void stopWaiting()
		{
			d_stopwaiting = true;
			this.notify();
		}
	}
	
	private int d_maxbuffersize = 100;
	private boolean d_multithreading = true;
	Properties d_submapper_properties = null;

	private Thread d_matching_thread;
	private int d_nr_records;
	private String d_previousplatformtype;
	private String d_previouseventsourcekey;
	
	protected Interpreter d_reservoir;

	private ScanningService d_scanning;

	/**
	 * Stands in for the real reservoir: addEvent, on the scanning thread, queues events, and run,
	 * on the matching thread, delivers them in order. A failure in the matching thread is stored
	 * and rethrown on the next addEvent, which stops the scanning side too.
	 */
	private class ReservoirWrapper implements Runnable, Reservoir
	{
		Reservoir d_reservoir = null;
		/**
		 * The buffer size is captured when the wrapper is created.
		 */
		private final int MAX_BUFFERSIZE = d_maxbuffersize;
		PlatformEventBuffer d_buffer = new PlatformEventBuffer(SubMapper.this, MAX_BUFFERSIZE);
		private boolean d_done = false;
		private int d_underflowcount = 0;
		private MainCallException d_exception = null;
		
		public ReservoirWrapper(Reservoir reservoir)
		{
			d_reservoir = reservoir;
		}
		
		public void run()
		{
			try
			{
				while (true)
				{
					// Events are delivered before d_done is checked, so events queued before
					// finish are still passed on.
					if (d_buffer.size() != 0) d_reservoir.addEvent((PlatformEvent)d_buffer.remove());
					else
					{
						if (d_done) break;
						// Counts how often the matching thread found the buffer empty.
						d_underflowcount++;
						// events buffer has been read through
						if (d_buffer.size() == 0) d_buffer.waitForPlatformEvent(); // go to sleep (until the next platform event)
					}
				}
			}
			catch (Throwable oome)
			{
				// Any throwable ends the matching thread: it is logged, kept as a
				// MainCallException (code 50 when it was something else), and then queued events
				// are discarded.
				d_log.fatal(oome.getClass().getName() + " in doChunk:" + oome);
				d_log.printStackTrace(oome);
				if (oome instanceof MainCallException)
					d_exception = (MainCallException)oome;
				else
					d_exception = new MainCallException("Shutting down from GML thread...", 50);
				// Resolves to ReservoirWrapper.finish, which marks the wrapper done and wakes any
				// waiter.
				finish();
				while (d_buffer.size() > 0)
				{
					d_buffer.remove(0); // empty the buffer - nothing is executed
				}
				// run cannot throw checked exceptions, so MainCallException is unchecked.
				throw d_exception; // all processing dies in this exception
			}
		}
	
		public void finish()
		{
			d_done = true;
			d_buffer.stopWaiting(); // interrupt any waiting gml thread
			if (d_underflowcount != 0)
				d_log.message("Underflow count:" + d_underflowcount);
		}

		public void addEvent(PlatformEvent pe)
		{
			// Stops the producer with the matching thread's failure instead of letting it keep
			// queueing.
			if (d_exception != null) throw d_exception;
			d_buffer.add(pe);
		}
		
		public void setGenerator(GeneratingIF generator)
		{
			d_reservoir.setGenerator(generator);
			// The exception mapper follows the same generator as the wrapped reservoir.
			d_exceptionmapper.generator(generator);
		}
		
		public GeneratingIF getGenerator()
		{
			return d_reservoir.getGenerator();
		}
		
		public void setChunkHeader(ChunkHeader ch)
		{
			d_reservoir.setChunkHeader(ch);
		}
	}


	/**
	 * With threading on, each call starts a new matching thread and remembers it in
	 * d_matching_thread, so one wrapper should be active at a time. Without threading the
	 * reservoir is returned as is.
	 */
	public Reservoir startMatcher(Reservoir reservoir)
	{
		if (d_multithreading)
		{
			ReservoirWrapper result = new ReservoirWrapper(reservoir);
			d_matching_thread = new Thread(result);
			d_matching_thread.start();
			return result;
		}
		return reservoir;
	}
	
	/**
	 * A no-op for null or unwrapped reservoirs. For a wrapper it marks it done and joins the
	 * thread, so every queued event has been delivered, or the thread has died, before the call
	 * returns.
	 */
	public void stopMatcher(Reservoir reservoir) throws Exception
	{
		if (reservoir != null && reservoir instanceof ReservoirWrapper)
		{
			ReservoirWrapper wrapper = (ReservoirWrapper)reservoir;
			wrapper.finish();
			d_matching_thread.join();
		}
	}
	
	/**
	 * Records and time are cumulative over chunks. Example: 500 ms over 1000 records with 250
	 * events gives t/#r 0.5 and % mapped 25. With no records yet, t/#r shows the total time and %
	 * mapped stays 0.
	 */
	void printProfileData(ScanningService scanning, ChunkHeader chunk, long elapsedTime, long startmemory)
	{
		Runtime rt = Runtime.getRuntime();
		int nrRecords = scanning.getRecordCount();
		int nrEvents = d_dbase.countEvents();
		d_nr_records += nrRecords;
		d_time += elapsedTime;
		float percentageMapped = 0;
		float millisPerRecord = d_time;
		if (d_nr_records != 0)
		{
			millisPerRecord = (float)d_time / (float)d_nr_records;
			percentageMapped = (float)nrEvents / (float)d_nr_records * 100f;
		}
		String message = 
			" " + chunk.getChunkName()
			+ " #records: " + d_nr_records
			+ (scanning.getShowDroppedStat() ? (" #dropped: " + scanning.getDroppedRecordsCount()) : "")
			+ (scanning.getShowFilteredStat() ? (" #filtered: " + scanning.getFilteredRecordsCount()) : "")
			+ " #events: " + nrEvents 
			+ " time: " + d_time 
			+ " % mapped: " + percentageMapped 
			+ " t/#r: " + millisPerRecord
			+ " memory: " + (rt.totalMemory() - rt.freeMemory() - startmemory);
		d_log.message(message);
		System.out.println(message);
	}
	
	protected void selectGML(ChunkHeader chunk)
	{
		String key = chunk.getEventSourceId();
		// The first chunk always counts as switched, since no key equals the initial null.
		boolean switched = !key.equals(d_previouseventsourcekey);
		String platformtype = chunk.getPlatformName();

		// Leaving an event source finishes its interpreter, except in daemon mode.
		if (switched && d_reservoir != null && !d_daemonMode)
		{
			d_reservoir.finish();
		}
		// now reset the interpreter
		if (switched)
		{
			// Reuses the cached interpreter for this source, or creates one for the platform type
			// and caches it.
			d_reservoir = (Interpreter)d_interpreters.get(key);
			if (d_reservoir == null)
			{
				d_reservoir = Interpreter.newInterpreter(platformtype);
				d_reservoir.setLogSink(d_log);
				d_reservoir.setGenerator(d_generating);
				d_reservoir.setLocalFilesystem(d_localfilesystem);
				d_interpreters.put(key, d_reservoir);
			}
			Iterator interpreters = d_interpreters.values().iterator();
			while (interpreters.hasNext())
			{
				Interpreter current = (Interpreter)interpreters.next();
				// Every other cached interpreter writes its state to the database now that this
				// source is active. Example: sorted sources A, A, B: the second A changes nothing;
				// B finishes A's interpreter, creates B's and flushes A's state.
				if (current != d_reservoir) current.flushState(d_databasename);
			}
		}

		// Groupers depend only on platform type, so one is rebuilt only when the type changes,
		// including on the first chunk.
		if (!platformtype.equals(d_previousplatformtype))
		{
			d_grouper = GroupingImpl.newGrouper(platformtype, d_databasename);
			d_grouper.setLogSink(d_log);
			d_generating.setGrouping(d_grouper);
		}
		
		d_previousplatformtype = platformtype;
		d_previouseventsourcekey = key;
	}
	
	/**
	 * Created with the SubMapper; its GML is parsed here, so a parse failure makes SubMapper
	 * construction fail.
	 */
	private ExceptionMapper d_exceptionmapper = new ExceptionMapper();
	/**
	 * Runs one chunk: select the interpreter, set up scanning, start the matcher, scan, stop the
	 * matcher, then report. Any throwable is logged and mapped into an exception event rather than
	 * passed to the caller, so blow continues with the next chunk. The reservoir is always
	 * detached from the scanning service afterwards.
	 */
	public void doChunk(ChunkHeader chunk)
	{
		d_log.message("Processing chunk: " + chunk.getFileName() + ".");

		Reservoir reservoir = null;
		try
		{
			long startTime = System.currentTimeMillis();

			selectGML(chunk);

			d_scanning.setLogSink(d_log);
			
			if (d_doShowEachUnmatchedOption)
				d_scanning.setShowEachUnmatched(d_doShowEachDropped, d_doShowEachFiltered);

			if (d_doShowUnmatchedStatOption)
				d_scanning.setShowUnmatchedStat(d_doShowDroppedStat, d_doShowFilteredStat);
			
			d_scanning.setChunk(chunk);
			// May return a threaded wrapper around d_reservoir.
			reservoir = startMatcher(d_reservoir);
			reservoir.setChunkHeader(chunk);
			d_scanning.addReservoir(reservoir);
			d_scanning.init();
			Runtime rt = Runtime.getRuntime();
			long startmemory = rt.totalMemory() - rt.freeMemory();

			d_scanning.blow(); // do it
			
			// Stopped before the time is taken, so elapsed time includes draining the buffer.
			stopMatcher(reservoir);
			long elapsedTime = System.currentTimeMillis() - startTime;

			printProfileData(d_scanning, chunk, elapsedTime, startmemory);
		}
		catch(Throwable t)
		{
			d_log.fatal(t.getClass().getName() + " thrown in doChunk:" + t);
			d_log.printStackTrace(t);
			// These settings stay on the shared mapper for later map calls as well.
			d_exceptionmapper.event("map", "failure");
			d_exceptionmapper.object("CHUNK", chunk.getPlatformName() + "/" + chunk.getPlatformInstanceName(), chunk.getChunkName());
			try
			{
				// Stops the matching thread before mapping; a failure here is only logged so that
				// map still runs.
				stopMatcher(reservoir);
			}
			catch (Throwable e)
			{
				d_log.fatal(e.getClass().getName() + " thrown in exception handler of doChunk:" + e);
				d_log.printStackTrace(e);
			}
			d_exceptionmapper.map(t);
		}
		finally
		{
			d_scanning.removeReservoir(reservoir);
		}
		// In daemon mode finish skips the database finish, so commits are considered after each
		// chunk.
		if (d_daemonMode)
			d_dbase.considerCommit();
	}
	
	/**
	 * Stored here and applied to the scanning service at the start of the next doChunk.
	 */
	public void setShowEachUnmatched(boolean bShowDropped, boolean bShowFiltered)
	{
		d_doShowEachUnmatchedOption = true;
		d_doShowEachDropped = bShowDropped;
		d_doShowEachFiltered = bShowFiltered;
	}

	public void setShowUnmatchedStat(boolean bShowDropped, boolean bShowFiltered)
	{
		d_doShowUnmatchedStatOption = true;
		d_doShowDroppedStat = bShowDropped;
		d_doShowFilteredStat = bShowFiltered;
	}

}
