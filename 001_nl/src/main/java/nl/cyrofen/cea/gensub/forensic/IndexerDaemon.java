package nl.cyrofen.cea.gensub.forensic;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import nl.cyrofen.cea.chunk.ObjValItem;
import nl.cyrofen.cea.gensub.generating.model.CSPException;
import nl.cyrofen.cea.gensub.generating.model.ConfigurationStoreProxy;
import nl.cyrofen.cea.gensub.generating.model.GensubIniPlatforms;
import nl.cyrofen.cea.logging.BinLogger;
import nl.cyrofen.cea.logging.CrmLogger;
import nl.cyrofen.cea.logging.LogSink;
import nl.cyrofen.rdbms.Rdbms;
import nl.cyrofen.rdbms.RdbmsException;
import nl.cyrofen.rdbms.RdbmsFactory;
import nl.cyrofen.util.IniProperties;
import nl.cyrofen.util.crmio.LocalDatabase;
import nl.cyrofen.util.inifile.GensubContext;

/**
 * Daemon that schedules depot chunks for indexing and reindexing with a command processor thread,
 * and polls on a one-minute loop for new chunks and GSL changes.
 */
public class IndexerDaemon implements Runnable
{
	private static final int ONESECOND_MS = 1000;
	private static final String ID = "IndexerDaemon: ";
	private static final long ONEMINUTE_MS = 60000;
	
	/**
	 * Blocks until the server id and depot path can be read from rep_server, retrying once per
	 * second for as long as the database throws RdbmsException. Throws a RuntimeException when the
	 * depot path is not a directory.
	 */
	IndexerDaemon(String p_ServerName) throws RdbmsException, SQLException 
    {
		String depot_unc = null;
		boolean done = false;

		// Initialize logging.
		initializeLogger(p_ServerName);
		
		while (!done)
		{
			try
			{
				// Both columns come back null when no rep_server row matches the name, because
				// getColumnsFromRepSrv only logs a warning in that case.
				String[] tempServerData = getColumnsFromRepSrv(p_ServerName, new String[]{"serverid", "depot_unc"});
				d_serverId = tempServerData[0];
				depot_unc = tempServerData[1];
				
				// Initialize CSProxy.
				ConfigurationStoreProxy l_csp = new CSPIndexer(d_instance, d_serverId, d_username, d_password);
				GensubIniPlatforms.setCSProxy(l_csp);
				done = true;
			}
			catch(RdbmsException ex)
			{
				d_log.message(ID + "Could not obtain configuration data " + ex);
				sleep(ONESECOND_MS);				
				d_log.message(ID + "Retrying for server " + p_ServerName);
			}
		}
        
		IniProperties ini = new IniProperties(
				"Indexer", "nl.cyrofen.cea.gensub.forensic.IndexerDaemon");
		
		d_indexroot = new File(ini.getProperty("indexroot"));
        d_log.message(ID + "UNC path of the d_depot to be indexed: " + depot_unc);
        d_log.message(ID + "Indexes will be stored in: " + d_indexroot);
        d_depot = new File(depot_unc);
        // If the d_depot path is incorrect, the file won't exist or it won't be a directory ...
        if (!d_depot.isDirectory())
        {
            d_log.message(ID + "Depot path is incorrect:" + d_depot);
            // This aborts construction, so main prints the stack trace and no daemon thread is
            // started.
            throw new RuntimeException("");
        }
		
		configureDaemon(d_serverId, ini);
	}
	
	public static void main(String[] args)
	{
		if (args.length < 1)
		{
			System.out.println("Usage: IndexerDaemon <servername> ");
			System.exit(1);
		}

		// Performs essential initialization.
		IniProperties.setFilename("gensub.ini");
		GensubIniPlatforms.setFiles(
				new File(GensubContext.getWorkingFolder() + "gensub.ini"),
				new File(GensubContext.getWorkingFolder() + "../config/mappers"));
		
		String p_ServerName=args[0];
        try {
            // The daemon thread never ends on its own. The main thread sleeps a minute and then
            // returns while the daemon keeps running.
            new Thread(new IndexerDaemon(p_ServerName)).start();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        sleep(ONEMINUTE_MS);
	}

	/**
	 * Create and initialize the logging sink.  Will log messages
	 * to a log file, or to stdout if the file cannot be used.
	 * 
	 * @param p_ServerName Name of the server being indexed.  The individual
	 * 	server name will be used in the logfile name.
	 */
	private void initializeLogger(String p_ServerName)
	{
		try {
			// The log file rolls over using the size and count arguments given to BinLogger. If
			// the file cannot be opened, logging falls back to stdout.
			d_log = new CrmLogger(
					new BinLogger(new File(INDEXER_LOG + p_ServerName + ".log"), 10000000, 10),
				CrmCat.getProperties());
		} catch (FileNotFoundException ex) {
			d_log = new CrmLogger(System.out, CrmCat.getProperties());
			d_log.error("IndexerDaemon: Could not use log file, reverting to stdout");
		}
	}
	/**
	 * The saved memento must be restored before the processor thread starts, so d_lastModified is
	 * in place before recover or the first chunk check reads it.
	 */
	private boolean startCommandProcessor()
	{
		d_log.message("IndexerDaemon: Starting command processor");
		d_commandProcessor = new CommandProcessor(d_serverId, d_indexroot);
		d_commandProcessor.setLogSink(d_log);
		
		// Performs initialization of the command processor.
		d_commandProcessor.init();
		
		// Restore state of the indexer daemon.
		restoreStateFromMemento(d_commandProcessor.getRecoverState());
		
		// Start command processor.
		d_processorthread = new Thread(d_commandProcessor);
		d_processorthread.start();
		
		// Ask the command processor the need to recover.
		return d_commandProcessor.needToRecover();
	}
	
	protected static void sleep(long duration_ms)
	{
		try
		{
			Thread.sleep(duration_ms);
		} catch (InterruptedException ignored) {}
	}

	/**
	 * Schedule new chunks for indexing with the command processor.
	 * @param chunklist Chunk filedescriptors
	 * @throws IOException
	 */
	protected boolean processNewChunks(File[] chunklist) throws IOException
	{
		boolean found = false;
		int j;
		
		for (j=0; j<chunklist.length; j++)
		{
			d_log.message(ID + "New chunk scheduled to be indexed:" + chunklist[j]);
			Command command = new IndexingCommand(chunklist[j]);
			d_commandProcessor.add(command);	
		}
		return found;
	}	
	
	/**
	 * Recover indexes from a potentially incomplete state. This method
	 * will reschedule chunks from any previously aborted indexer daemon
	 * that were in the process of being indexed or reindexed, and will
	 * schedule chunks for indexing that have not been indexed yet.
	 *
	 * @throws IOException
	 * @return Last modification time of the chunk directories.
	 */
	protected long recover() throws IOException
	{
		MetaIndex	mi = new MetaIndex(d_indexroot);
		d_log.message(ID + "Scanning metaindex for unfinished work");
		Vector reindexingchunks = mi.findChunks(d_serverId, MetaIndex.STATUS_REINDEXING);
		Vector indexingchunks = mi.findChunks(d_serverId, MetaIndex.STATUS_INDEXING);
		int j;

		d_log.message(ID + "Recover: scheduling " + reindexingchunks.size() +
			         " chunks for reindexing");
		addCommandsSorted(reindexingchunks, true);
		
		d_log.message(ID + "Recover: scheduling " + indexingchunks.size() +
			         " chunks for indexing");
		addCommandsSorted(indexingchunks, false);
		
		// Only subdirectories whose names end in a dot followed by digits are treated as chunk
		// directories.
		File[] dirlist = d_depot.listFiles(new DirFilter("^.*\\.\\d+$"));
		
		List chunkList = new ArrayList();
		for (j=0; j<dirlist.length; j++)
		{
			File[] chunklist = dirlist[j].listFiles(new ChunkFilter());
			for (int k=0;k<chunklist.length;k++)
			{
				if (!mi.chunkAlreadyIndexed(d_serverId, chunklist[k]))
				{
				
					d_log.message(ID + "Recover: scheduling " +
						  chunklist[k] + " for indexing");
					// Each unindexed chunk is added to the processor here and also collected into
					// chunkList, which addCommandsSorted adds again. That means every such chunk
					// is queued twice. IndexingCommand skips a chunk once it is already indexed.
					chunkList.add(chunklist[k]);
					Command command = new IndexingCommand(chunklist[k]);
					d_commandProcessor.add(command);
				}
			}
			// d_lastModified only grows here, and it is saved by the memento below so later checks
			// scan only directories touched since this point.
			d_lastModified = Math.max(d_lastModified,dirlist[j].lastModified());			
		}
		addCommandsSorted(chunkList, false);
		// we changed the state of the system. Request syncing of state to disk.
		d_commandProcessor.add(new StateChangedCommand(createMemento()));
		
		mi.close();
		return d_lastModified;
	}

	/**
	 * Add commands of the correct type to the command processor
	 * sorting chunks by newest chunk first
	 * 
	 * @throws IOException
	 */
	private void addCommandsSorted(List chunks, boolean reindex) throws IOException {
		// The sort modifies the list the caller passed in.
		Collections.sort(chunks,new NewestChunkFirst());
		Command command;
		String indexed;
		for (int index=0;index < chunks.size(); index ++) {
			// Adds commands sorted from newest chunk first to oldest one
			if (reindex)
				command = new ReindexingCommand((File)chunks.get(index));
			else 
				command = new IndexingCommand((File)chunks.get(index));			
			// Adds relevant message to server log
			indexed = reindex ? "reindexed" : "indexed";
			d_log.message("Chunk scheduled to be "+indexed+": "+chunks.get(index));
			// at the end adds the command to the command processor for execution 
			d_commandProcessor.add(command);
		}	
	}
	
	/**
	 * Set time intervals for new chunks check, GSL check, starting times for GSL check.
	 * 
	 */
	protected void configureDaemon(String servername, IniProperties ini)
	{
		  // chunks checking time interval
		  try 
		  {
			  d_chunks_time_interval = 
				          Integer.parseInt(ini.getProperty("chunks_time_interval", "1"));
			  d_log.message(ID + "New chunks check time interval = " + d_chunks_time_interval);		  

		  } catch (NumberFormatException nfex) {	
			  d_chunks_time_interval = 1; // minute
			  d_log.message(ID + "Error reading chunks check time interval, set to default = "
					  + d_chunks_time_interval);		  
		  }

		  // GSL check time interval (minute, hour, day)
	      d_gsl_time_interval = ini.getProperty("gsl_time_interval", "day");
	      // GSL checking time interval
	      d_log.message(ID + "GSL check time interval = " + d_gsl_time_interval);		  

	      // GSL checking start time
	      d_gsl_start_time = ini.getProperty("gsl_start_time", d_gsl_time_interval.equals("day") ? "10:30" : "0");
	      d_log.message(ID + "GSL check start time = " + d_gsl_start_time);		  
	      //  if GSL start time is not specified, default to 10:30 (0 for minute or hour)
	      // TODO GSL start date for minute or hourly checking?
	      
	      long gsl_wait_duration = -1;
	      d_startHour = 0;
	      d_startMinute = 0;
	      
	      // if GSL_start_time is specified in minutes (only number)
	      if (d_gsl_time_interval.equals("minute"))
	      {
		      d_startMinute=Integer.parseInt(d_gsl_start_time);
	      }
	      else 
	      {
		      d_startMinute = 0;
	      }
	      // if GSL_start_time is specified in hours (only number)
	      if (d_gsl_time_interval.equals("hour"))
	      {
		      d_startHour=Integer.parseInt(d_gsl_start_time);
		      // TODO set also starting minutes 
	      }
	      else 
	      {
		      d_startHour = 0;
	      }
	      // if GSL_start_time is specified as hh:mm 
	      if (d_gsl_time_interval.equals("day")) 
	      {
	    	  String[] timearray = d_gsl_start_time.split(":");
		      d_startHour=Integer.parseInt(timearray[0]);
		      d_startMinute=Integer.parseInt(timearray[1]);
	      }	  
	}
	
	/**
	 * This method will query the configuration database for some server attributes,
	 * which are simply column names of the table rep_server.
	 *
	 * @param p_servername Name of the server in the rep_server table.
	 * @param p_columns (input) Array of column names to query.
	 * @return Array of strings corresponding to the column values as specified in p_columns.
	 * @throws RdbmsException Failed to get the matching attributes.
	 */

	protected String[] getColumnsFromRepSrv(String p_servername, String[] p_columns) throws RdbmsException, SQLException
	{
		String[] result = new String[p_columns.length];
		int j;
		
		refreshCredentials();

		// TODO get rid of repserver dependency
		Rdbms l_rdbms = RdbmsFactory.getRdbms(d_instance);
		l_rdbms.openConnection(d_username, d_password);
		l_rdbms.changeDatabase("CLMDB");
		ResultSet l_r;
		
		String l_query = "select ";
        		
		for (j=0; j<result.length; j++)
		{
			l_query += p_columns[j];
			if (j+1 < result.length)
				l_query += ",";
		}
		// Double single quotes so the server name cannot break out of the literal.
		String l_servername = p_servername == null ? null : p_servername.replace("'", "''");
		l_query += " from rep_server where servername = '" + l_servername + "'";
		l_r = l_rdbms.getResultSet(l_query);
		
		if (l_r.next())
		{
			// Only the first matching row is used. On no match, the result entries stay null.
			for (j=0; j<result.length; j++)
				result[j] = l_r.getString(j+1);
		}
		else
			d_log.warning(ID + l_query + " returned nothing");
		
		l_rdbms.release(l_r);
		l_rdbms.closeConnection();
			
		return result;
	}	

	/**
	 * Reloads the database instance, user and password from the local "blrec" store. If the entry
	 * is missing, the existing values are kept.
	 */
	void refreshCredentials()
	{
		LocalDatabase blrec = new LocalDatabase("blrec");
		ObjValItem key, value;
		
		key = new ObjValItem();
		key.add(new ObjValItem("Enterprise Database Server Data"));
		value = blrec.get(key);
		if( value != null )
			value = value.get(0);
		if( value != null )
		{
			d_instance = (String) value.get(0).getValue();
			d_username = (String) value.get(1).getValue();
			d_password = (String) value.get(2).getValue();
		}
		
	}
	
	/**
	 * Retries once with fresh credentials after a CSPException. If both attempts fail, the
	 * previous proxy stays in place.
	 */
	private void refreshCSProxy()
	{
		ConfigurationStoreProxy l_csp = null;
		try {
			l_csp = new CSPIndexer(d_instance, d_serverId, d_username, d_password);
		} catch (CSPException ex) {
			d_log.message(ex.getMessage());
			refreshCredentials();
			try {
				l_csp = new CSPIndexer(d_instance, d_serverId, d_username, d_password);
			} catch (CSPException ex2) {
				d_log.message(ex2.getMessage());
				d_log.printStackTrace(ex2);
			}
		}
		if( l_csp != null )
			GensubIniPlatforms.setCSProxy(l_csp);
	}
	

	public void run()
	{
		// Unlock index explicitly.
		try
		{
			// Clears a lock that a previous run may have left, before any index work is scheduled.
			d_log.message(ID + "Ensuring metaindex is unlocked");
			MetaIndex l_mi = new MetaIndex(d_indexroot);
			
			l_mi.unlockIndex(d_serverId);
			l_mi.close();
		}
		catch(Exception ex)
		{
			d_log.error(ID + "Could not unlock metaindex");
			d_log.printStackTrace(ex);
		}
		
		// Start the command processor and prepare for recovery if needed.
		boolean need_recover = startCommandProcessor();
		
		// If recovery is needed, process any unfinished commands.
		
		if (need_recover)
		{
			try {
				recover();
			} catch(Exception ex) {
				d_log.error(ID + "Recovery failed");
				d_log.printStackTrace(ex);
			}			
		}
		
		d_log.message(ID + "IndexerDaemon started.");

		long check_for_gsl_change = nextGslCheck();
		long check_for_new_chunks = nextChunksCheck();

		for (;;)
		{
			// Each check returns true once it has run, which pushes its next due time forward. If
			// a check fails, it is retried on the next one-minute pass.
			if (checkForNewChunks(check_for_new_chunks)) {
				check_for_new_chunks = nextChunksCheck();
			}
//todo decide if should be used =>but using scanmemory from inside gensub.log?!
			if (checkForChangedGsl(check_for_gsl_change)) {
				check_for_gsl_change = nextGslCheck();
			}
			
			refreshCSProxy();
			sleep(ONEMINUTE_MS);
		}
	}

	/**
	 * Ask the metaindex for chunks that have to be reindexed and
	 * schedule them with the command processor.
	 *
	 */

	private boolean checkForChangedGsl(long r_start_date)
	{
		try
		{
			Date current_date = new Date();
			if (current_date.getTime()<r_start_date) return false;
			MetaIndex l_mi = new MetaIndex(d_indexroot);
			List chunk_list = l_mi.findChunksToBeReIndexed(d_serverId);
			l_mi.close();

			Collections.sort(chunk_list,new NewestChunkFirst());
			
			// Notify command processor that programs for scanning should now be reloaded.
			if (chunk_list.size() > 0)
			{
				d_commandProcessor.signalGslChange();
			}
			
			Iterator i = chunk_list.iterator();
			boolean first = true;
			while (i.hasNext()) {
				File element = (File) i.next();
				ReindexingCommand command = new ReindexingCommand(element);
				// Only the first, newest reindexing command clears the scanners, so the scanner
				// set is rebuilt once per GSL change and not for every chunk.
				if (first) {
					command.clearScanners();
					first = false;
				}
				d_commandProcessor.add(command);
			}
			
			return true;
		}
		catch(Exception ex)
		{
			d_log.error(ID + "Could not check for changed GSL" );
			d_log.printStackTrace(ex);
		}
		return false;
	}
	
	/**
	 * Check for new chunks that have been written since the last chunk modification timestamp.
	 * If any new or modified chunks are present, delegate to the command processor.
	 */
	private boolean checkForNewChunks(long start_date)
	{
		try
		{
			Date current_date = new Date();
			
			if (current_date.getTime()<start_date) return false;
			
			boolean found_newchunk = false; // true if at least one new chunk is found
			
			// The newest directory time is collected across all directories but only saved when a
			// new chunk is found, so an empty scan leaves the threshold where it was.
			long newmodified = d_lastModified; 
			
			File[] dirlist = d_depot.listFiles(new DirFilter("^.*\\.\\d+$"));
			if (dirlist == null)
				throw new IOException("Could not list depot directory " + d_depot);

			List chunkList = new ArrayList();
			
			for (int j=0; j<dirlist.length; j++)
			{
				newmodified= Math.max(newmodified,dirlist[j].lastModified());
					
				// Comparing with >= rescans a directory whose time equals the saved threshold, so
				// chunks written within the same timestamp are not missed.
				if (dirlist[j].lastModified()>=d_lastModified) 
				{
					
					// Step the directory timestamp back by one millisecond.
					dirlist[j].setLastModified(dirlist[j].lastModified() -1);
					File[] chunklist = dirlist[j].listFiles(new ChunkFilter(d_lastModified));
					if (chunklist == null)
						throw new IOException("Could not list chunk directory " + dirlist[j]);

					chunkList.addAll(Arrays.asList(chunklist));
					found_newchunk=found_newchunk || (chunklist.length>0);
				}				
			}
			
			if (found_newchunk )
			{
				addCommandsSorted(chunkList, false);
			
				// The threshold is advanced only after the chunks are queued, and the memento is
				// queued after them.
				d_lastModified = newmodified;
				d_log.message("Saving state at " + new Date(d_lastModified));
				d_commandProcessor.add(new StateChangedCommand(createMemento()));
			}
			return true;
		}
		catch(IOException ex)
		{
			d_log.warning(ID + "Error while looking for new chunks ");
			d_log.printStackTrace(ex);			
		}
		return false;
	}
	
	/**
	 * Check time of next GSL check. Stored as number of ms since 1 jan 1970.
	 */
	private long nextGslCheck()
	{
		// Start day next day 
		long gslstartday = 0;
		
		Calendar calendar = new GregorianCalendar();
		// set today
		calendar.setTime(new Date());
		// For "day", the next check falls on tomorrow at hh:mm even if today's start time has not
		// passed yet. Seconds are kept from the current time. Any other interval value returns the
		// current time.
		if (d_gsl_time_interval.equals("day")) {
			// advance one day
			calendar.add(calendar.DAY_OF_YEAR, 1);
			// then reset starting hour and minutes
			calendar.set(calendar.HOUR_OF_DAY, d_startHour);
			calendar.set(calendar.MINUTE, d_startMinute);
		}
		else if (d_gsl_time_interval.equals("hour")) {
	        // advance one hour
			calendar.add(calendar.HOUR_OF_DAY, 1);
		}
		else if (d_gsl_time_interval.equals("minute")) {	
			// advance one minute
			calendar.add(calendar.MINUTE, 1);				
		}
		gslstartday = calendar.getTimeInMillis();
		d_log.message(ID + "Next check for changed GSL at " + new Date(gslstartday));

		return gslstartday;
	}
	
	/**
	 * Check time of next Chunk check. Stored as number of ms since 1 jan 1970.
	 */
	private long nextChunksCheck() {
		
		long chunksstartday;
		Date currentdate = new Date();
		chunksstartday = currentdate.getTime();
		
		// add time interval between checks to current time
		chunksstartday += d_chunks_time_interval * ONEMINUTE_MS;

		d_log.message(ID + "Next check for new chunks processing at " + new Date(chunksstartday));
		
		return chunksstartday;
	}	
	
	/**
	 * Get the server ID
	 */
	public String getServerId() { return d_serverId; }
		


	/**
	 * Used by the snapshot routines of the command processor to keep our state.
	 * The contents are used to restore meaningful state after
	 * the indexer restarts after having been killed while indexing.
	 *
	 */
	private static class Memento implements Serializable {
		private static final long serialVersionUID = 4374602682510165069L;
		
		Memento(long modified) { d_modified = modified; }
		
		long d_modified; // time of last modified chunk when the Memento was created.
	}
	
	/**
	 * Return a Serializable representation of the state of this runnable.
	 * Used by the snapshot routines of the command processor.
	 */
	public Serializable createMemento()
	{
		return new Memento(d_lastModified);
	}
	
	/**
	 * (Re)store the state of this runnable from a Memento, as
	 * previously created by createMemento().
	 */
	public void restoreStateFromMemento( Serializable m )
	{
		if(m == null)
			return;

		try {
			d_log.message(ID + "Restoring state of indexer daemon");
			Memento memento = (Memento) m;
			d_lastModified = memento.d_modified;
		} catch (ClassCastException cce) {
			d_log.error(ID + "Failed to restore state, invalid memento:" +
				     " class was " + m.getClass().getName() +
				     " expected Memento");
			d_lastModified = 0;
		}
	}

	/**
	 * Convert name of chunk file to a form which
	 * is used for sorting chunks.
	 * 
	 * Appends a '0' to the name until it is of length 8,
	 * then reverses the string:
	 * "4" -> "00000004"
	 * "543" -> "00000345"
	 * "25678" -> "00087652"
	 * etc.
	 * 
	 * @param p_name name of the chunk file
	 * @return the normalized name
	 */
	private static String normalizeChunkname(String p_name)
	{
		StringBuffer mod = new StringBuffer(p_name);
		while (mod.length() < 8) mod.append('0');
		// The name is padded on the right and then reversed, which gives left zero padding of the
		// reversed name. Names of 8 or more characters are only reversed.
		mod.reverse();
		return mod.toString();
	}

	static class NewestChunkFirst implements Comparator {
		public int compare(Object l,Object r) {
			File lfile = (File) l;
			File rfile = (File) r;
			if (l == null || r == null) {
				throw new NullPointerException("Cannot sort null objects");
			} else if (l == r) {
				return 0;
			} else {
				
				String lstr = normalizeChunkname(lfile.getName());
				String rstr = normalizeChunkname(rfile.getName());

				// The comparison is negated so that larger normalized names sort first. Ties are
				// broken ascending on the parent directory path.
				int result = -lstr.compareTo(rstr);
				
				// Second sorting pass: two nodes can have the
				// same chunk id. So if needed then sort subsequently on
				// directory name.

				if (result == 0) result = lfile.getParent().compareTo(rfile.getParent());

				return result;
			}
		}
	}

	// name for the indexer's log file
	public final String INDEXER_LOG = "../log/IndexerDaemon.";
	
	private LogSink d_log = new CrmLogger(System.out, CrmCat.getProperties());
	private String d_gsl_time_interval; 
	private String d_gsl_start_time;
	private int d_chunks_time_interval; 
	private int d_startHour;
	private int d_startMinute;
	private CommandProcessor d_commandProcessor;
	private Thread d_processorthread;
	private long d_lastModified; // Keep note of modification time of chunks depot
    private File d_indexroot;
    private File d_depot;
    private String d_serverId;
    
    protected String d_instance;
    protected String d_username;
    protected String d_password;	
}
