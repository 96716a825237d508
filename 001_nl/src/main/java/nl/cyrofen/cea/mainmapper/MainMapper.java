/*
 * Maps log chunks for one GEM database into BCP files, then bulk loads, post-processes and
 * aggregates them. It parses command-line options (which a per-database options file can
 * override), resolves the connection credentials, and drives a SubMapper and a GroupMapper over
 * the chunks. The bulk loader, BCP writer, state service and platform reservoirs are built lazily,
 * cached in fields, and released by the clear methods. loadDatabase releases platforms, state and
 * database before the load runs. main either runs work once and exits with a status code, or, in
 * daemon mode, runs premap and then starts a DaemonMapper thread.
 */
package nl.cyrofen.cea.mainmapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import nl.cyrofen.cea.chunk.ChunkHeader;
import nl.cyrofen.cea.chunk.ObjValItem;
import nl.cyrofen.cea.gem.SqlGenerator;
import nl.cyrofen.cea.gensub.SubMapper;
import nl.cyrofen.cea.gensub.database.BcpWriter;
import nl.cyrofen.cea.gensub.database.BulkLoader;
import nl.cyrofen.cea.gensub.database.DatabaseIF;
import nl.cyrofen.cea.gensub.generating.gemdbstate.GemDbStateException;
import nl.cyrofen.cea.gensub.generating.gemdbstate.GemDbStateService;
import nl.cyrofen.cea.gensub.generating.model.GemField;
import nl.cyrofen.cea.gensub.generating.model.GensubIniPlatforms;
import nl.cyrofen.cea.gensub.generating.model.GensubPlatformException;
import nl.cyrofen.cea.gensub.matching.Reservoir;
import nl.cyrofen.cea.groupmapper.GroupMapper;
import nl.cyrofen.cea.logging.BinLogger;
import nl.cyrofen.cea.logging.CrmLogger;
import nl.cyrofen.cea.logging.CrmTrace;
import nl.cyrofen.cea.logging.LogSink;
import nl.cyrofen.cea.logging.MainLogger;
import nl.cyrofen.cea.logging.SimpleLogger;
import nl.cyrofen.cea.syscommands.ServerTools;
import nl.cyrofen.util.FileUtils;
import nl.cyrofen.util.IniProperties;
import nl.cyrofen.util.MainCallException;
import nl.cyrofen.util.crmio.LocalDatabase;

/**
 * Fields are mostly protected and main can replace the instance with a DaemonMapper, so subclasses
 * reuse this setup and these option flags.
 */
public class MainMapper {

    /**
     * Cleared by -no_aggregation or -manual_load; loadDatabase runs aggregate only while this is
     * true.
     */
    protected boolean d_doAggregation = true;
    /**
     * handleOptions keeps this equal to d_doAggregation, including when -manual_load clears both.
     */
    protected boolean d_doExcerpt = true;
    /**
     * Gates callGroupMapper; in daemon mode it is cleared after the first group-mapping run that
     * throws nothing, so later cycles skip group mapping.
     */
    protected boolean d_doCfgActivate = true;
    private boolean d_doPostProcessing = true;
    /**
     * Passed to the bulk loader each time getBulkLoader or getDatabase runs.
     */
    private boolean d_doKeepBcp = false;
    protected boolean d_doAlerting = false;
    /**
     * While true, every map call installs a fresh CSPMapper as the platform proxy.
     */
    private boolean d_doCspProxy = true;
    /**
     * The three *Option flags decide whether the SubMapper is told at all; the Dropped/Filtered
     * pairs beneath them choose which categories, and they are read only when their Option flag is
     * true.
     */
    protected boolean d_doShowEachUnmatchedOption = false;
    protected boolean d_doShowEachDropped = false;
    protected boolean d_doShowEachFiltered = false;
    protected boolean d_doShowUnmatchedStatOption = false;
    protected boolean d_doShowDroppedStat = false;
    protected boolean d_doShowFilteredStat = false;
    /**
     * When true, getState loads the existing state from the GEM database even if mapearly is
     * false.
     */
    protected boolean d_sliding = false;
    protected boolean d_daemon_mode = false;
    /**
     * Set by -manual_load; loadDatabase then skips postProcess, which is where the bulk load
     * happens.
     */
    protected boolean d_manualload = false;
    
    protected String d_server;
    protected String d_eprise;
    protected String d_gemdb;
    /**
     * User and password may be replaced by credentials from the local database when the given
     * password is the hidden marker.
     */
    protected String d_user;
	protected String d_password;	
	
    /**
     * Writes to stdout until setLogSink installs another sink.
     */
    protected LogSink d_log = new SimpleLogger(System.out);
	protected DatabaseIF d_database = null;	
    protected GemDbStateService d_state = null;
    /**
     * Replaced by getState with the chunks the loaded state reports as already loaded.
     */
    protected Set d_loadedChunks = new LinkedHashSet();
    private static final String MAP_FILE_NAME = "internalmap.ser";

    /**
     * The log sink is set before specifyConnection, so the connection message goes to the given
     * log and not to stdout.
     */
    public MainMapper(String server, String gemdb, String user, String passwd, String eprise, LogSink log) {
        this();
        setLogSink(log);
        specifyConnection(server, gemdb, user, passwd, eprise);

    }

    /**
     * Used by main, which sets the log sink and the connection itself after parsing options.
     */
    MainMapper() {
    }

    /**
     * Points the ini lookup at gensub.ini plus the mapper config directory, relative to the
     * working directory, after clearing cached ini content.
     */
    void resetIniFiles() {
        IniProperties.resetIniFile();
        GensubIniPlatforms.setFiles(new File("gensub.ini"), new File("../config/mappers"));
        IniProperties.setFilenames(GensubIniPlatforms.getFiles());
    }
    
    /**
     * Reads the MainMapper section, then overlays the MainMapper.<gemdb> section so per-database
     * values win. A value that does not fully match the regex falls back to the default:
     * load_window "abc" against "\\d+" yields "100000".
     */
    protected String getProperty(String name, String default_value, String format) {
        Properties properties = new IniProperties("MainMapper", "nl.cyrofen.cea.gensub.MainMapper");
        properties.putAll(new IniProperties("MainMapper."+d_gemdb, "nl.cyrofen.cea.gensub.MainMapper"));
        
        String value = properties.getProperty(name, default_value);
        if (!value.matches(format)) {
            value = default_value;
        }
        return value;
    }
    
    /**
     * Created once by getBulkLoader; building it blocks on initializeMapper.
     */
    private BulkLoader d_bulkloader = null;
    
    void specifyConnection(String server, String gemdb, String user, String passwd, String eprise) {
        d_log.message("MainMapper: server="+server+", gemdb="+gemdb+", user="+user);
        d_server = server;
        d_gemdb = gemdb;
        d_user = user;
        d_password = passwd;
        d_eprise = eprise;
        // Hidden credentials are taken from the local blrec database
        if (passwd.equals("+hidden+")) {
            LocalDatabase blrec = new LocalDatabase("blrec");
            ObjValItem key = new ObjValItem();
            key.add(new ObjValItem("Enterprise Database Server Data"));
            // The first result row holds the user at index 1 and the password at index 2.
            d_user = (String)blrec.get(key).get(0).get(1).getValue();
            d_password = (String)blrec.get(key).get(0).get(2).getValue();
        }
    }
    
    /**
     * Creates the state service once and returns the cached one afterwards, even if mapearly
     * differs on a later call. The state is read from the database only in sliding mode or when
     * mapping early; a read failure is logged, the unread state is kept, and the chunks will be
     * remapped.
     */
    protected GemDbStateService getState(boolean mapearly) {
        if (d_gemdb == null)
            throw new NullPointerException("Name of GEM database must be known");            
        if (d_state == null && d_gemdb != null) {
            d_state = new GemDbStateService(d_gemdb);
            d_state.setLogSink(d_log);
            if (d_sliding || mapearly) {
                try {
                    d_state.load(d_server, d_gemdb, d_user, d_password);
                } catch (GemDbStateException gdse) {
                    d_log.warning("Couldn't read GEM database "+d_gemdb+", chunks will be remapped.");
                }
                d_loadedChunks = d_state.loadedChunks();
            }
        }
        return d_state;
    }
    
    /**
     * finish is called before dropping the reference, so the next getState builds and optionally
     * reloads a new service.
     */
    protected void clearState() {
        if (d_state != null) {
            d_state.finish();
            d_state = null;
        }
    }
    
    /**
     * Root under which BCP files go, as <root>/<gemdb>/; it stays "." until getBulkLoader reads
     * local_filesystem, which premap triggers through deleteBcpFiles before map builds any writer.
     */
    protected String d_localfilesystem = ".";
    
    protected BulkLoader getBulkLoader() {
        if (d_bulkloader == null) {
            // Blocks until the column sizes are read or restored, so string fixing is in place
            // before the loader or any writer exists.
            initializeMapper();
            d_localfilesystem = getProperty("local_filesystem", ".", ".*");
            if (!".".equals(d_localfilesystem))
                d_log.message("MainMapper: local filesystem set to ["+d_localfilesystem+"]");
            d_bulkloader = new OracleLoader(d_server, d_eprise, d_gemdb, d_user, d_password, d_log).
                keepbcp(d_doKeepBcp).localFilesystem(
                    d_localfilesystem);
            // In daemon mode the loader first deletes BCP files, then calls doBulkload(true, true)
            // and post-processes only if that returns true.
            if (d_daemon_mode) {
                d_bulkloader.deleteBcpFiles();
                if (d_bulkloader.doBulkload(true, true))
                    d_bulkloader.postProcess(false, 0);
            }
        }
        return d_bulkloader;
    }

    /**
     * Starts at -1, which no digit-only setting can produce, so the first getDatabase call always
     * logs the window.
     */
    private int d_load_window = -1;
    
    /**
     * The load window applies only when mapping early; otherwise it is forced to 0, which disables
     * intermediate loads. For example, load_window=5000 with mapearly false gives 0. Parallel
     * loading is on when the setting starts with y, Y, 1, t or T. The writer is built once, with
     * the window of that first call; later calls only log a changed window and re-apply the
     * keepbcp and parallel settings to the loader.
     */
    protected DatabaseIF getDatabase(boolean mapearly) {
        if (d_gemdb == null)
            throw new NullPointerException("Name of GEM database must be known");
        int load_window = Integer.parseInt(getProperty("load_window", "100000", "\\d+"));
        boolean load_in_parallel =
            getProperty("load_in_parallel", "no", ".*").matches("^[yY1tT].*$"); 
        if (!mapearly)
            load_window = 0;
        if (load_window != d_load_window) {
        if (load_window > 0)
            d_log.message("MainMapper: intermediate loads will happen every "+load_window+"th gem_event record");
        else
            d_log.message("MainMapper: load window set to 0: intermediate loads have been disabled");
        d_load_window = load_window; }
        getBulkLoader().keepbcp(d_doKeepBcp).loadInParallel(load_in_parallel);
        if (d_database == null) {
            if (load_in_parallel)
                d_log.message("MainMapper: bulk loads will happen in parallel.");
            else
                d_log.message("MainMapper: bulk loads will happen serially.");
            d_database =
                new BcpWriter(d_localfilesystem+"/"+d_gemdb+"/").
                    bulkLoader(getBulkLoader()).loadWindow(load_window);
        }
        return d_database;
    }
    
    /**
     * finish runs before the reference is dropped, so a later getDatabase starts a new writer.
     */
    protected void clearDatabase() {
        if (d_database != null) {
            d_database.finish();
            d_database = null;
        }
    }
    
    /**
     * Platform name to Reservoir, shared with the SubMapper in daemon mode so reservoirs persist
     * across map cycles until clearPlatforms.
     */
    Map d_platforms = null;
    
    protected Map getPlatforms() {
        if (d_platforms == null)
            d_platforms = new LinkedHashMap();
        return d_platforms;
    }
    
    /**
     * Calls finish on each reservoir in insertion order, then drops the map so getPlatforms starts
     * an empty one.
     */
    protected void clearPlatforms() {
        if (d_platforms != null) {
            Iterator entries = d_platforms.entrySet().iterator();
            while(entries.hasNext()) {
                Map.Entry entry = (Map.Entry)entries.next();
                Reservoir value = (Reservoir)entry.getValue();
                String key = (String)entry.getKey();
                d_log.message("MainMapper finishing platform:" + key);
                value.finish();
            }
            d_platforms = null;
        }
    }
    
    /**
     * Releases platforms first, then the database writer, then the state service.
     */
    protected void reset() {
        clearPlatforms();
        clearDatabase();
        clearState();
    }
    
    /**
     * ChunkHeader gets the sink through a static setter, so it applies to every ChunkHeader in the
     * process, not just this mapper.
     */
    void setLogSink(LogSink log) {
        ChunkHeader.setLogSink(log);
        d_log = log;
    }

    /**
     * True when <dbname>/gem_event.bcp.mapping, relative to the working directory, has no readable
     * data.
     */
    public boolean noEventsToLoad(String dbname) {
        return !FileUtils.canReadDataFromFile(dbname+File.separator+"gem_event.bcp.mapping");
    }

    /**
     * doBulkload is the left operand, so it runs on every call, also in sliding mode; the result
     * is the post-process code, or 0 when post-processing is skipped.
     */
    public int postProcess(boolean sliding, int nr_of_days) {
        // In sliding mode post-processing runs even when no bulk load happened; -no_postprocessing
        // skips it after the load.
        if ((getBulkLoader().doBulkload(sliding, false) || sliding) && d_doPostProcessing)
            return getBulkLoader().postProcess(sliding, nr_of_days);
        return 0;
    }
    
    public void deleteBcpFiles() {
        getBulkLoader().deleteBcpFiles();
    }
    
    /**
     * A nonzero result means failure; the code is logged as a status line and returned unchanged.
     */
    public int aggregate() {
        int result = getBulkLoader().aggregate();
        if (result != 0)
            d_log.error("STATUS: Aggregation failed for "+d_gemdb+".");
        else
            d_log.message("STATUS: Aggregation succeeded for "+d_gemdb+".");
        return result;
    }
    
    /**
     * Blank entries are removed from the given list in place. A single remaining argument not
     * ending in "0" is read as a file of chunk names, one trimmed name per line; otherwise the
     * list itself is the chunk names. For example, ["names.txt"] is read as a file, while ["abc0"]
     * or two names are used directly. A read error raises INVALIDCHUNKS.
     */
    private List argumentsToChunks(List arguments) {
        int i = 0;
        while (i < arguments.size()) {
            if (String.valueOf(arguments.get(i)).trim().equals(""))
                arguments.remove(i);
            else
                i++;
        }
        List chunks;
        CrmTrace.crmTrace("Reading chunk names...");
        if (arguments.size() == 1 && !((String)arguments.get(0)).endsWith("0")) {
            try {
                chunks = readNames((String)arguments.get(0));
            }
            catch(IOException e) {
                throw new MainCallException("STATUS: Chunk name file "+((String)arguments.get(0))+" yielded no names or an error for "+d_gemdb+".",
                        MainCallException.INVALIDCHUNKS);
            }
        } else
            chunks = arguments;
        CrmTrace.crmTrace("Done reading chunk names: "+chunks);
        return chunks;
    }
    
    public int clearGemDb(boolean indexes_only) {
        return getBulkLoader().clearGemDb(indexes_only);
    }    

    /**
     * Runs premap, reads grouping settings from <gemdb>.props, maps without early loading, then
     * loads. A missing or unreadable props file gives section "1" and grouping "matching"; a file
     * present but lacking the keys gives "2" and "20000101000000".
     */
    public void work(List chunks) {
        premap(chunks);
        Properties properties = new Properties();
        String groupingsection;
        String groupingset;
        try {
            properties.load(new FileInputStream(d_gemdb+".props"));
            groupingsection = properties.getProperty("section", "2");
            groupingset = properties.getProperty("grouping", "20000101000000");
        }
        catch (IOException ioe) {
            groupingsection = "1";
            groupingset = "matching";
        }
        map(chunks, false, groupingsection, groupingset);
        loadDatabase(false, 0);        
    }
    
    /**
     * The options file is applied first, so its flags govern the empty-chunk check and the BCP
     * cleanup. In daemon mode an empty chunk list is allowed. deleteBcpFiles also builds the bulk
     * loader and so runs initializeMapper.
     */
    public void premap(List chunks) {
        readOptionFile();
        if (!d_daemon_mode && chunks.size() == 0)
            throw new MainCallException("STATUS: No chunks were specified for mapping into "+d_gemdb+".",
                    MainCallException.NOLOGDATATOMAP);

        deleteBcpFiles();
    }
    
    private void initializeMapper() {
        boolean isNotInitialized = true;
        int connectAttempt = 0;
        // A non-numeric setting falls back to the default.
        int reconnectCount = Integer.parseInt(getProperty("reconnectcount", "1", "\\d+"));
                
        // Reading column sizes is retried reconnectcount times with waitperiod milliseconds
        // between attempts; after that the sizes saved by the last successful run are used. If
        // restoring also fails, the loop waits and tries again.
        while (isNotInitialized) {
            try {
                d_log.message("Database reading is starting... ");
                // Reads column sizes from the GEM database; once installed on GemField, string
                // values are fitted to those sizes.
                DbStringFixer field = new DbStringFixer();
                field.initialize(d_server, d_gemdb, d_user, d_password);
                d_log.message("Database reading finished successfully.");

                GemField.setStringFixer(field);
                
                d_log.message("CTL generation is started...");
                // Generates the CTL files from the schema just read; a state restored from disk
                // skips this step.
                SqlGenerator.generate(field.getGemDb(), d_server, d_gemdb);
                d_log.message("CTL generation has finished succesfully.");
                
                // Saved so a later run can fall back to these sizes when the database cannot be
                // read.
                storeFixerState(field);

                isNotInitialized = false;
            } catch (DbStringFixerInitializeException e) {
                connectAttempt++;

                d_log.error("Error during reading database fileds sizes occurred!");
                d_log.error("Details: " + e.getMessage());
                
                // With reconnectcount=1, the first failure only waits; from the second failure on,
                // each failure tries the saved sizes and the loop ends as soon as a restore works.
                if (connectAttempt > reconnectCount) {
                    // Fall back to the column sizes stored by a previous run
                    isNotInitialized = !restoreFixerState();
                }
                if (isNotInitialized) {
                    int waitPeriod = Integer.parseInt(getProperty("waitperiod", "5000", "\\d+"));                  

                    try {
                        Thread.sleep(waitPeriod);
                    } catch (InterruptedException e1) {
                        d_log.error(e1.getMessage());
                    }                    
                }
            }
        }
    }
    
    /**
     * Writes the column-size map to ./<gemdb>/internalmap.ser; a write failure is only logged, so
     * initialization still counts as done.
     */
    protected void storeFixerState(DbStringFixer field) {
        try {
            FileOutputStream os = new FileOutputStream(getInternalMapFileName(d_gemdb));
            ObjectOutputStream stream = new ObjectOutputStream(os);
            stream.writeObject(field.getFieldsSizesMap());
            stream.close();
        } catch (IOException e) {
            d_log.error("Error during serialization columns sizes occurred!");
            d_log.error("Details: " + e.getMessage());
        }
    }

    /**
     * Any failure, such as a missing file or an object that is not a Map, is logged and reported
     * as false so the caller keeps retrying.
     */
    protected boolean restoreFixerState() {
        try {
            DbStringFixer fixer = new DbStringFixer();
            FileInputStream is = new FileInputStream(getInternalMapFileName(d_gemdb));
            ObjectInputStream ois = new ObjectInputStream(is);
            Map map = (Map) ois.readObject();
            
            fixer.setFieldsSizesMap(map);
            GemField.setStringFixer(fixer);
            
            return true;
        } catch (Exception e) {
            d_log.error("Error during deserialization of fields sizes map occurred!");
            d_log.error("Details: " + e.getMessage());
            
            return false;
        }
    }
    
    /**
     * Relative to the working directory, not to the local filesystem root.
     */
    private String getInternalMapFileName(String dbase) {
        return "."+ File.separator + dbase + File.separator + MAP_FILE_NAME;
    }

    /**
     * Does nothing for an empty chunk list. In daemon mode the SubMapper shares the cached
     * database, state and platform map across cycles. Otherwise it gets a fresh unloaded state
     * service, a new BcpWriter with no bulk loader attached, and an empty platform map. Any error
     * while building the SubMapper becomes SUBMAPPERNOTFOUND.
     */
    protected void map(List chunks, boolean mapearly, String groupingsection, String groupingset) {
        if (chunks.size() > 0) {
            SubMapper sm;
            try {
                if (d_doCspProxy)
                    GensubIniPlatforms.setCSProxy(new CSPMapper(d_server, d_user, d_password));
                if (d_daemon_mode) {
                    DatabaseIF database = getDatabase(mapearly);
                    sm = new SubMapper(
                        d_gemdb, chunks, d_log, d_doAlerting, getState(mapearly), database, getPlatforms());
                } else
                    sm = new SubMapper(d_gemdb, chunks, d_log, d_doAlerting, new GemDbStateService(d_gemdb),
                        new BcpWriter(d_localfilesystem+"/"+d_gemdb+"/"), new LinkedHashMap());
                sm.setDaemonMode(d_daemon_mode);
                if (d_doShowEachUnmatchedOption)
                    sm.setShowEachUnmatched(d_doShowEachDropped, d_doShowEachFiltered);
                if (d_doShowUnmatchedStatOption)
                    sm.setShowUnmatchedStat(d_doShowDroppedStat, d_doShowFilteredStat);
                sm.setLocalFilesystem(d_localfilesystem);
            } catch (Throwable sme) {
                d_log.printStackTrace(sme);
                throw new MainCallException(
                    "STATUS: Could not create submapper for "+d_gemdb+".",
                    MainCallException.SUBMAPPERNOTFOUND);
            }
            // Group mapping writes through the SubMapper's own database before blow runs; its
            // boolean result is not checked, so submapping goes ahead either way.
            callGroupMapper(chunks, d_gemdb, sm.getDatabase(), groupingsection, groupingset);
            CrmTrace.crmTrace("Submapping...");
            sm.blow();
            CrmTrace.crmTrace("Done submap-blow.");
            sm.finish();
            CrmTrace.crmTrace("Done submap-finish.");
            // Only outside daemon mode does an empty gem_event mapping end the run with
            // NOMAPPEDEVENTS.
            if (!d_daemon_mode && noEventsToLoad(d_gemdb))
                throw new MainCallException(
                        "STATUS: No events to load into database "+d_gemdb+".",
                        MainCallException.NOMAPPEDEVENTS);
        }
    }
    
    /**
     * Resources are released in the order platforms, state, database before post-processing, so
     * all reservoirs finish and the BCP writer flushes before the bulk load. With -manual_load the
     * bcp files are left for a manual load.
     */
    public String loadDatabase(boolean sliding, int nr_of_days) {
        String message = "Database loaded successfully";        
        if (sliding)
            getState(false).processChanges(d_server, d_gemdb, d_user, d_password);
        clearPlatforms();
        clearState();
        clearDatabase();
        // With a manual load, postProcess is never called, so neither the bulk load nor
        // post-processing runs.
        if (!d_manualload && postProcess(sliding, nr_of_days) != 0)
        	message = "Postprocessing error (see "+d_gemdb+".gempst.err)."; 
        // Checked after post-processing, so when both fail the aggregation message is the one
        // returned.
        if (d_doAggregation && aggregate() != 0)
            message = "Aggregation failed.";
    	return message;
    }
    
    /**
     * Formats the group-mapping date as yyyyMMddHHmmss.
     */
    static SimpleDateFormat s_groupMapDateFormatter = new SimpleDateFormat("yyyyMMddHHmmss");
	
    /**
     * The reference date is the latest chunk end time, or now when no chunks are given. Every
     * exception is logged and yields false, and the finally block logs a success or failure status
     * line either way.
     */
    public boolean callGroupMapper(List chunks, String gemdb, DatabaseIF database,
            String groupingsection, String groupingset) {
        boolean success = false;
        if (d_doCfgActivate) {
            d_log.message("MainMapper: Starting GroupMapper");
            try {
                Date chunkdate = chunks.size() == 0 ? new Date() : getLastChunkEndDate(chunks);
                success =
                    new GroupMapper(
                        database, gemdb,
                        GensubIniPlatforms.groupingNames(),
                        gemdb+".groups",
                        s_groupMapDateFormatter.format(chunkdate),
                        groupingsection, groupingset, d_log).work();
                if (d_daemon_mode)
                    d_doCfgActivate = false;
            }
            catch (MainCallException mce) {
                d_log.error(mce.getMessage());
            }
            catch (GensubPlatformException gpe) {
                d_log.error(gpe.getMessage());
            }
            catch (Exception e) {
                d_log.printStackTrace(e);
            }
            finally {
                if (success)
                	d_log.message("STATUS: Group mapping succeeded for "+d_gemdb+".");
                else
                	d_log.message("STATUS: Group mapping failed for "+d_gemdb+".");
            }
        }
        return success;
    }

    /**
     * Starts from the epoch and keeps only a strictly later end time, so an empty list returns the
     * epoch and ties keep the first chunk's time. Each name is parsed into a ChunkHeader to read
     * its end time.
     */
    Date getLastChunkEndDate(List names) {
        Date endtime = new Date(0);
        for (int i = 0; i < names.size(); i++) {
            ChunkHeader ch = new ChunkHeader(String.valueOf(names.get(i)));
            Date et = ch.getEndTime();
            if (et.after(endtime)) {
                endtime = et;
            }
        }
        return endtime;
    }
    
    /**
     * Reads a standard Java properties file; a missing file raises FileNotFoundException to the
     * caller.
     */
    public static Properties readProperties(String name)
            throws FileNotFoundException, IOException {
        FileInputStream fis = new FileInputStream(name);
        Properties props = new Properties();
        props.load(fis);
        return props;
    }

    /**
     * Each line of the file is trimmed and taken as one chunk name.
     */
    public List readNames(String filename) throws FileNotFoundException, IOException {
        return FileUtils.readTrimmedLinesFromFile(filename);
        }
    
    /**
     * Opens mainmapper-<gemdb>.log in the server log directory; if it cannot be opened, the run
     * fails with COULDNOTOPENLOG.
     */
    private static LogSink openMainMapperLogFile(String gemdb) {
        String filename =
            ServerTools.getLogDir()+File.separator+"mainmapper-"+gemdb+".log";
        try {
            return new CrmLogger(
                new BinLogger(new File(filename), 100000, 10), CrmCat.getProperties());
        }
        catch (FileNotFoundException fnfe) {
            throw new MainCallException(
                "I could not open log file "+FileUtils.absolutePathName(filename),
                MainCallException.COULDNOTOPENLOG);
        }
    }
    
    /**
     * Removes every occurrence of the option, plus its value when hasvalue is set, and returns the
     * last value found. For a flag it returns the option string itself. When a valued option is
     * last with no value after it, null is returned at once: ["-x","1","-x"] drops the first pair
     * and then returns null.
     */
    public static String stripOption(String option, boolean hasvalue, List args)
    {
        String result = null;
        for (int i = 0; i < args.size(); ) {
            String arg = args.get(i).toString();
            if (arg.equals(option)) {
                if (i+(hasvalue?1:0) >= args.size())
                    return null;
                result = hasvalue ? args.get(i+1).toString() : arg;
                args.remove(i);
                if (hasvalue)
                    args.remove(i);
            }
            else
                i++;
        }
        return result;
    }
    
    /**
     * True when the flag appeared at least once; every occurrence is stripped.
     */
    private boolean stripBooleanOption(String option, List args)
    {
        return stripOption(option, false, args) != null;
    }
    
    /**
     * The Option flag is reset on each call; the value picks the categories. An unknown value
     * clears both and logs an error, while "none" clears both silently.
     */
    protected void handleMatchingEachOptions(List arguments) {
        d_doShowEachUnmatchedOption = false;
        
        String sVal = stripOption("-logeachunmapped", true, arguments);
        if (sVal != null) {
            d_doShowEachUnmatchedOption = true;
            if (sVal.equalsIgnoreCase("all")) {
                d_doShowEachDropped = true;
                d_doShowEachFiltered = true;
            } else
            if(sVal.equalsIgnoreCase("dropped")) {
                d_doShowEachDropped = true;
                d_doShowEachFiltered = false;
            } else
            if(sVal.equalsIgnoreCase("filtered")) {
                d_doShowEachDropped = false;
                d_doShowEachFiltered = true;
            } else {
                d_doShowEachDropped = false;
                d_doShowEachFiltered = false;
                if (!sVal.equalsIgnoreCase("none"))
                    d_log.error("Parameter for '-logeachunmapped' can be only one of: " +
                        "'all', 'dropped', 'filtered' or 'none'");
            }
        } 
    }

    /**
     * Same rules as -logeachunmapped, applied to the summary flags.
     */
    protected void handleMatchingStatOptions(List arguments) {
        d_doShowUnmatchedStatOption = false;
        
        String sVal = stripOption("-summaryunmapped", true, arguments);
        if (sVal != null) {
            d_doShowUnmatchedStatOption = true;
            if (sVal.equalsIgnoreCase("all")) {
                d_doShowDroppedStat = true;
                d_doShowFilteredStat = true;
            } else if(sVal.equalsIgnoreCase("dropped")) {
                d_doShowDroppedStat = true;
                d_doShowFilteredStat = false;
            } else if(sVal.equalsIgnoreCase("filtered")) {
                d_doShowDroppedStat = false;
                d_doShowFilteredStat = true;
            } else {
                d_doShowDroppedStat = false;
                d_doShowFilteredStat = false;
                if (!sVal.equalsIgnoreCase("none"))
                    d_log.error("Parameter for '-summaryunmapped' can be only one of: " +
                        "'all', 'dropped', 'filtered' or 'none'");
            }
        } 
    }
    
    /**
     * Recognized options are stripped from the list, so what remains is positional. Every flag is
     * reassigned on each call, so a second call from readOptionFile resets flags the file does not
     * repeat. For example, -keepbcp on the command line plus a file holding only -no_alerting
     * leaves keepbcp false.
     */
    protected void handleOptions(List arguments) {
        handleMatchingEachOptions(arguments);
        handleMatchingStatOptions(arguments);
        d_doKeepBcp = stripBooleanOption("-keepbcp", arguments);
        d_doAggregation = !stripBooleanOption("-no_aggregation", arguments);
        d_doExcerpt = d_doAggregation;
        d_doCfgActivate = !stripBooleanOption("-no_cfgactivate", arguments);
        d_doPostProcessing = !stripBooleanOption("-no_postprocessing", arguments);
        d_doAlerting = !stripBooleanOption("-no_alerting", arguments);
        d_doCspProxy = !stripBooleanOption("-no_cspproxy", arguments);
        d_daemon_mode = stripBooleanOption("-daemon_mode", arguments);
        // The alerting ini setting can still turn alerting off; "false", "f", "no" and "0" count
        // as off, case-insensitively.
        if (d_doAlerting) {
            Set negatives = new HashSet();
            negatives.addAll(
                Arrays.asList(new String[] { "false", "f", "no", "0" }));
            if (negatives.contains(getProperty("alerting", "true", ".*").toLowerCase()))
                d_doAlerting = false;
        }
        // -manual_load overrides the earlier flags and turns off the load, aggregation, excerpt
        // and alerting, whatever other options were given.
        d_manualload = stripBooleanOption("-manual_load", arguments);
        if (d_manualload) {
            d_doAggregation = false;
            d_doExcerpt = false;
            d_doAlerting = false;
            }
        }
    
    /**
     * Reads <gemdb>.options from the working directory, one trimmed token per line, so a valued
     * option's value goes on the next line. On a read error the error is logged and the flags stay
     * as they were.
     */
    protected void readOptionFile() {
        File option_file = new File(d_gemdb+".options");
        if (option_file.exists()) {
            // Daemon mode was already chosen in main when the DaemonMapper was built, so the file
            // must not change it.
            boolean daemon_mode = d_daemon_mode; // Save daemon mode
            List arguments;
            try {
                arguments =
                    FileUtils.readTrimmedLinesFromFile(""+option_file);
                d_log.message("MainMapper: commandline options overruled by '"+d_gemdb+".options': "+arguments);
                handleOptions(arguments);
            }
            catch ( IOException ie ) {
                d_log.message("Error reading option file '"+option_file+"'"+ie);
            }
            d_daemon_mode = daemon_mode; // Restore daemon mode
        }
    }
    
    /**
     * Copied on both set and get so callers cannot change the stored list; main stores the full
     * command line, positional arguments included.
     */
    private List d_arguments = new ArrayList();

    protected MainMapper arguments(List arguments) {
        d_arguments = new ArrayList(arguments);
        return this;
    }

    protected List arguments() {
        return new ArrayList(d_arguments);
    }
 
    /**
     * Starts at the epoch so the first redirectIO call always redirects.
     */
    Date d_last_cycled_std_io = new Date(0);
    /**
     * The original streams, captured at class load, are used to restore output and to detect
     * whether redirection is active.
     */
    final static PrintStream s_out = System.out;
    final static PrintStream s_err = System.err;
    PrintStream d_current_std = null;
    
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 milliseconds.
     */
    private static final int ONEDAY = 24 * 60 * 60 * 1000;
    
    /**
     * At most once per day, closes the previous file and points stdout and stderr at a freshly
     * truncated <logdir>/mainmapper.<gemdb>.stdout. On failure the original streams are restored.
     * The timestamp is updated either way, so the next try waits a full day.
     */
    void redirectIO() {
        Date now =  new Date();
        if (now.getTime() - d_last_cycled_std_io.getTime() > ONEDAY) {
            String filename =
                ServerTools.getLogDir()+File.separator+"mainmapper."+d_gemdb+".stdout";
            try {
                d_log.message("Redirecting stdout and stderr to "+filename);
                if (d_current_std != null)
                    d_current_std.close();
                d_current_std = new PrintStream(new FileOutputStream(filename), true);
                System.setOut(d_current_std);
                System.setErr(d_current_std);
            } catch (IOException ioe) {
                System.setOut(s_out);
                System.setErr(s_err);
                d_log.warning("Could not redirect stdout and stderr to "+filename+":"+ioe);
            }
            d_last_cycled_std_io = now;
        }
        // The time stamp is printed only while output goes to the redirect file.
        if (s_out != System.out)
            System.out.println("Current time:"+now);
     }

    public static void main(String [] args) {
        List arguments = new ArrayList(Arrays.asList(args));
        MainMapper mm = new MainMapper().arguments(arguments);
        LogSink log = new SimpleLogger(System.out);
        // Options are stripped before the count check, so the five required arguments are counted
        // without them.
        mm.handleOptions(arguments);
        if (arguments.size() < 5) {
            log.message("Call: "+arguments);
            log.message(
                "Usage: MainMapper [<options>] <server> <gemdb> <user> <passwd> <eprisedb> [<chunks>]");
            log.message(
                "options: -keepbcp -no_aggregation -no_cfgactivate -no_postprocessing -no_alerting -manual_load" +
                " -daemon_mode -no_cspproxy"
            );
            return;
        }
        String server = (String) arguments.remove(0);
        String gemdb = (String) arguments.remove(0);
        String user = (String) arguments.remove(0);
        String password = (String) arguments.remove(0);
        String eprise = (String) arguments.remove(0);
        try {
            log = openMainMapperLogFile(gemdb);
            
            // The ini files must be set before any getProperty call, which specifyConnection and
            // the premap step can lead to.
            GensubIniPlatforms.setFiles(new File("gensub.ini"), new File("../config/mappers"));
            IniProperties.setFilenames(GensubIniPlatforms.getFiles());

            if (mm.d_daemon_mode) {
                log.message("Creating contract for "+gemdb);
                Contract contract =
                    new DatabaseContract(server, gemdb, eprise, user,
                        password).logSink(log);
                // The DaemonMapper receives the untouched command line through arguments(); the
                // mapper being replaced keeps its parsed flags.
                mm = new DaemonMapper(log, contract).arguments(mm.arguments());
            }
            mm.setLogSink(log);
            MainLogger.setTarget(log);
            mm.specifyConnection(server, gemdb, user, password, eprise);
            mm.redirectIO();
            if (mm.d_daemon_mode) {
                log.message("Executing premap step");
                mm.premap(new ArrayList());
                log.message("Premap step finished");
                // main returns after starting the thread and does not exit, so the daemon keeps
                // the process alive.
                new Thread((DaemonMapper)mm).start();
            } else {
                mm.work(mm.argumentsToChunks(arguments));
                log.message("STATUS: Mainmapper succeeded for "+gemdb+".");
		        // Success exits with 0; the catch blocks below exit with the MainCallException
		        // code, INVALIDGENSUBINI, or UNEXPECTEDEXCEPTION.
		        System.exit(0);
            }
        }
        catch (MainCallException mme) {
            log.printStackTrace(mme);
            log.message("STATUS: Mainmapper failed for "+gemdb+".  " +
                    "Exit code: "+mme.code()+".");
            System.exit(mme.code());
        }
        catch (GensubPlatformException gpe) {
            log.printStackTrace(gpe);
            log.message("STATUS: Mainmapper failed for "+gemdb+". Exit code:"+MainCallException.INVALIDGENSUBINI+".");
            System.exit(MainCallException.INVALIDGENSUBINI);
        }
        catch (Throwable t) {
            log.printStackTrace(t);
            log.message("STATUS: Mainmapper failed for "+
                gemdb+"Unexpected exception.  Exit code: "+MainCallException.UNEXPECTEDEXCEPTION+".");
            System.exit(MainCallException.UNEXPECTEDEXCEPTION);
        }
    }
}
