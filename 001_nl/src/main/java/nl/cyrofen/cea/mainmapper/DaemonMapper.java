/*
 * Runs a mapping daemon thread driven by a Contract. command() pulls commands from the contract:
 * Cancel and Error are handled at once, and the rest are queued for the run() thread, which
 * executes them through accept and the handle methods. The run loop drains queued commands,
 * collects new chunks from a lazily built ChunkTree, and maps them either early or when the load
 * time arrives. It then loads the GEM database and finishes the contract. The two sides share the
 * command list, guarded by locking it, plus the load time and abort fields. After a configured
 * number of loads or recoveries the process exits so it can be restarted.
 */
package nl.cyrofen.cea.mainmapper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import nl.cyrofen.cea.gensub.matching.listeners.Bouncer;
import nl.cyrofen.cea.gensub.scanning.ScanningServiceImpl;
import nl.cyrofen.cea.logging.LogSink;
import nl.cyrofen.util.IniProperties;
import nl.cyrofen.util.MainCallException;
import nl.cyrofen.util.TableManager;

/**
 * DaemonMapper - main wrapper daemon for map()
 */
public class DaemonMapper extends MainMapper implements Contract.Handling, Runnable
{
	protected Contract	d_contract;
	/**
	 * Active load time; null means no load is scheduled. expired(), mapearly() and loadNow() all
	 * read it.
	 */
	protected Contract.LoadTime	d_loadtime;
	/**
	 * Load time received by handle(LoadTime) but not yet active. run() promotes it at the end of a
	 * loop iteration, after any load in that iteration has used the previous value.
	 */
	protected Contract.LoadTime	d_loadtime_pending;
	protected Contract.StartTime	d_starttime;
	protected Contract.EndTime	d_endtime;

	protected Contract.NewContract			d_newcontract;

	protected ChunkTree  d_chunktree;
	protected ChunkTree  d_groupingtree;
	/**
	 * Guarded by locking d_commands, and true only while d_commands holds queued commands.
	 */
	protected boolean    d_commandspending = false;
	protected List       d_commands = new ArrayList();
	/**
	 * Chunks found but not yet mapped; after mapping they are appended to <gemdb>.chunks and the
	 * list is cleared.
	 */
	protected List       d_chunklist = new ArrayList();
	protected boolean    d_done = false;
	/**
	 * Set by a Cancel; run() then calls recover(false) at the end of the iteration, which clears
	 * it.
	 */
	protected boolean    d_abort = false;

	protected static final String EOL = System.getProperty("line.separator");
		// The interval in milliseconds between two checks for incoming commands:
	protected int  d_sleepduration = 5000;
	
		// How many times the mapper can load the gemdb, before it exits
		// to force a restart. Can be set by properties file.
		// -1: value was not set yet
	private int d_suicide_count = -1;

	/**
	 * Parses value as a decimal int. Any unparseable input, including null (for which parseInt
	 * also throws NumberFormatException), yields default_value, e.g. "abc" with 5000 gives 5000.
	 */
	private int asInt(String value, int default_value)
	{
		int result = 0;
		try
		{
			result = Integer.parseInt(value);
		}
		catch (NumberFormatException nfe)
		{
			result = default_value;
		}
		return result;
	}

	/**
	 * initialize daemon state and settings
	 */
	protected void init()
	{
		d_log.message("Preparing mapper");
		reset(); 

		d_log.message("Resetting ini files");
		resetIniFiles();

		Properties properties = new IniProperties("DaemonMapper", "nl.cyrofen.cea.gensub.mainmapper");
		// Entries from the database-specific section override the general DaemonMapper ones,
		// because putAll replaces equal keys.
		properties.putAll (new IniProperties("DaemonMapper." + d_gemdb, "nl.cyrofen.cea.gensub.mainmapper"));

		String value = properties.getProperty("sleepduration", "5000");
		d_sleepduration = asInt(value, 5000);
		
		if (d_sleepduration != 5000)
			d_log.message("DaemonMapper: sleepduration set to " + d_sleepduration + " milliseconds");

			// Only use the ini file to set the suicide count, if the daemonmapper is (re)started the
			// first time. Not for later restarts!
		if (d_suicide_count < 0)
		{		
			value = properties.getProperty("restartcount", "1");
			// An unparseable value gives -1, so this branch runs again on the next init. A
			// positive count is decremented after each load and each recover; when it reaches
			// zero, handleCommands exits the process.
			d_suicide_count = asInt(value, -1);
		}
		
		if (d_suicide_count > 0)
			d_log.message("DaemonMapper: mapper will restart after " + d_suicide_count + " load(s)");
		else
			d_log.message("DaemonMapper: mapper will run until restarted manually");

		d_loadtime = null;	
		d_loadtime_pending = null;	
		d_endtime = null;
		
		d_chunktree = null;
		d_groupingtree = null;
		// The chunk log restarts with each init, so it only lists chunks mapped since then.
		new File (d_gemdb + ".chunks").delete();
		
			// Release static memory, if any.
		d_log.message("DaemonMapper: releasing static memory");
		new ScanningServiceImpl().flush();
		TableManager tm = TableManager.getTableManager();
		Bouncer.getInstance().clear();
		if (tm != null) tm.clear();

			// A premap step before any chunks are actually processed
		d_log.message("Executing premap step");
		premap(d_chunklist);
		// Set back to false after the first map call in run(), so CfgActivate happens once per
		// init.
		d_doCfgActivate = true;
		
		d_log.message("Done preparing mapper");
	}

	/**
	 * Only registers with the contract; settings and state are prepared by init(), either when
	 * run() starts or when a NewContract arrives.
	 */
	public DaemonMapper(LogSink log, Contract contract)
	{
		d_log = log;
		d_daemon_mode = true;
		d_contract = contract;
		d_contract.startListening(this);
		d_log.message("DaemonMapper has started");
	}

	protected void handleCommands()
	{
			// Lock commands while handling them
		synchronized (d_commands)
		{
			// Queued commands are skipped once the count has reached zero, since the process is
			// about to exit below.
			if (d_commandspending && d_suicide_count != 0)
			{	Iterator commands = d_commands.iterator();
				while (commands.hasNext())
				{	Contract.Command command = (Contract.Command)commands.next();
					command.accept(this);
				}
				d_commands.clear();
				d_commandspending = false;
			}
		}
		
		if (d_suicide_count == 0)
		{	d_contract.stopListening();
			d_log.message ("Shutting down bulk loader threads");
			getBulkLoader().finish();
			d_log.message ("Mapper is shutting down for restart");
			System.exit(0);
		}
	}
	
	/**
	 * Writes each element of headerfiles, via String.valueOf, on its own line using the platform
	 * line separator. append chooses between extending and overwriting the file. I/O failures are
	 * only logged as a warning.
	 */
	void writeChunkFile (String name, boolean append, List headerfiles)
	{
		try
		{	FileWriter chunksfile = new FileWriter (name, append); 
			Iterator files = headerfiles.iterator();
			while (files.hasNext())
			{	String file = String.valueOf(files.next());
				chunksfile.write(file);
				chunksfile.write(EOL);
			}
			chunksfile.close();
		}
		catch (IOException ioe)
		{
			d_log.warning ("Could not write to " + name + ":" + ioe);
		}
	}

	/**
	 * append d_chunklist to mapped chunks logfile, and erase d_chunklist
	 */
	void clearChunklist ()
	{	
			// Append the mapped header files to <gemdb>.chunks.
		writeChunkFile (d_gemdb + ".chunks", true, d_chunklist);

		d_chunklist.clear();
	}

	/**
	 * True when a real load time is set and has been reached, e.g. a load time of 10:00 checked at
	 * 10:00 or later.
	 */
	protected boolean expired()
	{	return d_loadtime != null &&
			   ! d_loadtime.never() &&
			   d_loadtime.loadtime().compareTo (new Date()) <= 0;
	}

	protected boolean mapearly()
	{	return d_loadtime != null && d_loadtime.mapEarly() && ! d_loadtime.never();
	}

	protected boolean loadNow()
	{	return d_loadtime != null && d_loadtime.loadNow();
	}

	/**
	 * Truncates to whole days: 200000 seconds gives 2 (2.31 days).
	 */
	protected int days (long	seconds)
	{	return (int)(seconds / 60 / 60 / 24);
	}

	public void run()
	{	boolean	load_data	= false;

        init();

		while (! d_done)
		{
			try
			{
				// Commands stay queued while the load time has passed, until the load below clears
				// d_loadtime.
				if (! expired())
					handleCommands();

				Contract.StartTime starttime = d_starttime;
				int       oldsize = d_chunklist.size();

				if (starttime != null)
				{
					// Equivalent to sliding or mapearly. In those cases, chunks already loaded
					// into the database state are excluded before new ones are collected.
					if (starttime.sliding()			|| 
						mapearly() && ! starttime.sliding()
					)
						chunkTree().ignore (getState (mapearly()).loadedChunks());

      				// Appends chunks not yet seen to d_chunklist. d_starttime must be set, because
      				// chunkTree() builds the tree from it.
      				chunkTree().getNewChunks (d_chunklist, d_log);
				}
				if (d_chunklist.size() > oldsize)
					d_log.message("Number of unmapped chunks: " + 
									d_chunklist.size());
				
				// Mapping runs when a load is requested now, when the load time has passed, or, in
				// early mode, as soon as any unmapped chunk exists.
				if (loadNow() 																					||
					expired() 																					||
					d_chunklist.size() > 0 && mapearly()			    	
				)
				{
					redirectIO ();
					if (loadNow())
						d_contract.setError(5, "Mapping chunk logs");
					d_log.message("Starting to map chunk(s)");
	
					map (d_chunklist, mapearly(), d_newcontract.groupingSection(), d_newcontract.groupingSet());
					d_doCfgActivate = false;  // on first run, CfgActivate is done

					d_log.message("Finished mapping");
	
					clearChunklist();
					load_data = true;
				}

				// load_data survives across iterations, so chunks mapped early are loaded only
				// once the time expires or an immediate load is requested; otherwise the thread
				// sleeps d_sleepduration.
				if (load_data && (expired() || loadNow()))
				{	String	message;

					d_contract.setError(5, "Loading database");
					d_log.message("Loading GEM database " + d_gemdb); 
					// Early mapping with a fixed start uses the whole days since the start time,
					// at least 1. For example, a start 3.5 days ago gives 3, and one 10 hours ago
					// gives 1.
					if (mapearly() && ! starttime.sliding())
						message = loadDatabase (true,
												Math.max (
														1,
														days ((new Date().getTime() - 
															   starttime.starttime().getTime()
															  ) 
															  / 1000)
														)
												);
					else
						message = loadDatabase (starttime.sliding(), 
												days (starttime.offset()));
											
					d_log.message("Finishing contract for " + d_gemdb);
					d_contract.setError(4, message, d_loadtime.loadtime());
					d_contract.finish();
					load_data	= false;
					// Clearing the load time stops expired() from triggering another load until a
					// new one is promoted.
					d_loadtime	= null;
						
					if (d_suicide_count > 0)
					{	d_suicide_count--;
					}
				}
				else
					Thread.currentThread().sleep(d_sleepduration);
				
				if (d_loadtime_pending != null)
				{
					d_loadtime = d_loadtime_pending;
					d_loadtime_pending = null;
					d_log.message ("Loadtime set to " + d_loadtime.loadtime());
				}
				if (d_abort)
					recover (false);
			}
			catch(MainCallException mce)
			{
				load_data = false;
				d_contract.setError(mce.code(), mce.getMessage());
				recover (true);
				
			} 
			catch (InterruptedException ie)
			{
				// An interrupted sleep is the only error that also ends the loop, via d_done.
				load_data = false;
				d_contract.setError(59, "Thread of DaemonMapper was interrupted" + ie);
				d_log.printStackTrace(ie);
				recover (true);
				d_done = true;
			}
			catch (Throwable t)
			{
				// Any other failure recovers with a cleared database, and the loop continues.
				load_data = false;
				d_contract.setError(59, "Unexpected error:" + t);
				d_log.printStackTrace(t);
				recover (true);
			}
		}
		d_log.message ("DaemonMapper exited.");
	}

	/**
	 * Counts towards the restart limit like a load, finishes the contract and resets mapper state;
	 * clear_db true also empties the GEM database.
	 */
	protected void recover (boolean clear_db)
	{
		if (d_suicide_count > 0)
			d_suicide_count--;

		d_contract.finish();
		reset();
		if (clear_db)
			d_log.message("Recovering, clearing GEM database to ensure consistency");
		else
			d_log.message("Recovering, not clearing GEM database");

		if (clear_db)
			clearGemDb (false);

		d_loadtime	= null;
		d_abort		= false;
	}

	/**
	 * Pulls every available command from the contract under the d_commands lock. Cancel and Error
	 * are handled at once on the calling thread, so a cancel takes effect without waiting for the
	 * run loop; the rest are queued for handleCommands.
	 */
	public void command()
	{
			// Lock commands while queueing them
		synchronized (d_commands)
		{
			Contract.Command command = d_contract.nextCommand();
			while (command != null)
			{
				if (command instanceof Contract.Cancel || command instanceof Contract.Error)
					command.accept(this);
				else
					d_commands.add(command);
				command = d_contract.nextCommand();
	    	}
			d_commandspending = d_commands.size() > 0;
		}
	}

	public void handle(Contract.NewContract newcontract)
	{
		d_log.message("Starting with new contract for " + newcontract.databasename());

		d_newcontract = newcontract;

		// The grouping tree spans from the epoch to the contract end time.
		d_groupingtree = new ChunkTree (new Date(0), newcontract.endtime());

		Iterator dirs = newcontract.getGroupingDirs().iterator();

		while (dirs.hasNext())
		{   File dir = (File) dirs.next();
		
			d_groupingtree.add (dir);
		}

		List results = new ArrayList();
		
		d_groupingtree.getNewestChunks(results, d_log);

		// Dropped so that chunkTree() rebuilds it with the new start and end times. The newest
		// grouping chunks overwrite <gemdb>.groups.
		d_chunktree = null;
		writeChunkFile (d_gemdb + ".groups", false, results);

		handleOptions(arguments());
		init();
	}

	public void handle (Contract.LoadTime loadtime)
	{
		d_log.message ("Pending loadtime set to " + loadtime.loadtime());
		d_log.message ("Mapping will happen " + (loadtime.mapEarly() ? "early" : "late"));

		// A sliding start time is re-anchored to the new load time.
		if (d_starttime != null && d_starttime.sliding())
		{
			d_starttime.starttime (loadtime.loadtime());
		}

		d_loadtime_pending = loadtime;
	}

	public void handle (Contract.StartTime	starttime)
	{
		if (starttime.sliding())
		{	
			d_log.message("Starttime set to -" + days(starttime.offset()) + " days");
			// A sliding start is anchored to the active load time, or else to the pending one;
			// with neither, its start time is left unset here.
			if (d_loadtime != null)
				starttime.starttime (d_loadtime.loadtime());
			else 
			if (d_loadtime_pending != null)
				starttime.starttime (d_loadtime_pending.loadtime());
		}
		else
		{
			d_log.message("Starttime set to " + starttime.starttime());
		}

		d_starttime = starttime;
		d_sliding = starttime.sliding();
	}

	/**
	 * The end time only affects a chunk tree built after this call; an existing tree keeps its
	 * end.
	 */
	public void handle (Contract.EndTime endtime)
	{	
			// With an endtime, aggregation and excerpts are disabled.
		d_log.message("Endtime set to " + endtime.endtime());

		d_doAggregation = false;
		d_doExcerpt = false;

		d_endtime = endtime;
	}

	/**
	 * Builds the tree lazily from d_starttime, which must be non-null, and d_endtime (null means
	 * no end). A new tree empties d_chunklist, since those chunks came from the previous tree.
	 */
	protected ChunkTree chunkTree()
	{
		if (d_chunktree == null)
		{
			Date starttime = d_starttime.starttime();
			Date endtime;

			if (d_endtime == null)
				endtime = null;
			else
				endtime = d_endtime.endtime();

			d_log.message ("Initializing chunktree with starttime = " + 
							starttime + " and endtime = " + endtime);
			d_chunktree = new ChunkTree (starttime, endtime);
			d_chunklist.clear();
		}

		return d_chunktree;
	}

	public void handle(Contract.AddDirectory directory)
	{
		d_log.message("Adding directory " + directory.directory());
		chunkTree().add(directory.directory());
	}

	public void handle(Contract.RemoveDirectory directory)
	{
		d_log.message("Removing directory " + directory.directory());
		chunkTree().remove(directory.directory());
	}

	public void handle(Contract.Error error)
	{
			// An error occured in the contract. Add it to the log
		d_log.warning("Contract error: " + error.message());
	}

	public void handle(Contract.Cancel cancel)
	{
			// The contract is canceled
		d_log.message("Contract canceled by " + cancel.getUsername());

		// A never load time keeps expired() and mapearly() false, so no early mapping or
		// expiry-driven load starts before run() calls recover(false).
		d_loadtime = new Contract.LoadTime ("never");
		d_abort	   = true;
	}
}
