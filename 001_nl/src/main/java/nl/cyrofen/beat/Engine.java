/*
 * Moves aggregated fact data from every registered aggregation database into one consolidation
 * database, and implements the command-line options that maintain beat.ini, the DB2 catalog, a
 * server registry and indexer services. main reads the ini file, walks each [servers] key, each of
 * its connections and each database on it. For every database whose status allows it, main builds
 * fresh caches, dimensions and an Engine. run preloads group and combo caches, translates each
 * fact's combo indexes and hour, stores the facts and copies GEM data. Status values written back
 * (2 busy, 9 done, 4 failed) steer later runs, and logging goes through the static s_log that init
 * opens.
 */
package nl.cyrofen.beat;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import nl.cyrofen.beatutil.DB2Catalog;
import nl.cyrofen.beatutil.Util;
import nl.cyrofen.cea.gem.postproc.PostProcessing;
import nl.cyrofen.cea.logging.BinLogger;
import nl.cyrofen.cea.logging.CrmLogger;
import nl.cyrofen.cea.logging.LogSink;
import nl.cyrofen.cea.logging.NullLogger;
import nl.cyrofen.gem2beat.BeatException;
import nl.cyrofen.gem2beat.Combo;
import nl.cyrofen.gem2beat.Dimension;
import nl.cyrofen.gem2beat.Fact;
import nl.cyrofen.gem2beat.TranslGroup;
import nl.cyrofen.rdbms.Rdbms;
import nl.cyrofen.rdbms.RdbmsException;
import nl.cyrofen.rdbms.RdbmsFactory;
import nl.cyrofen.util.FileUtils;
import nl.cyrofen.util.IniProperties;

/**
 This class controls the flow of operations to move data for a single
 set of aggregated data into the consolidation database.
*/
public class Engine {
    /** Storage the aggregated data is read from (the aggregation schema
        itself or the temporary schema holding nicknames to it). */
    BeatStorage d_tmpAggrStorage;
    /**
     * Aggregation database whose status property is read and written. Within run it is only logged
     * and, when run fails, given status 4.
     */
    BeatStorage d_aggrStorage;    ///< Aggregated storage
    /**
     * Destination storage. It receives group and combo definitions during preloadCache and every
     * translated fact during run. In main one instance is shared by every Engine created in a
     * pass.
     */
    BeatStorage d_beatStorage;   ///< Consolidation storage
    /**
     * One cache per dimension, indexed by dimension number. The initializer is replaced by the
     * array handed to the constructor. After preloadCache each cache links aggregation-side group
     * and combo indexes to consolidation indexes.
     */
    Cache[] d_caches =           ///< Array containing consolidation caches
        new Cache[Dimension.getDimensionCount()];
    /**
     * Same order as d_caches. run and preloadCache use array position i, while getBeatComboIndex
     * finds its cache through getNr(), so entry i is expected to carry number i, as main builds
     * it.
     */
    Dimension[] d_dimensions =   ///< Array containing consolidation dimensions
        new Dimension[Dimension.getDimensionCount()];
    /**
     * Performs the steps that follow the fact loop: filling the history table and copying GEM
     * data.
     */
    BeatDataLoader d_beatDataLoader;
    /**
     * Timezone offset of the aggregation data in milliseconds, removed from each fact hour in
     * getAggr2BeatTimestamp before truncation.
     */
    int d_aggrOffset;
    /**
     * Consolidation timezone offset in milliseconds, added after the first truncation to whole
     * hours.
     */
    int d_beatOffset;
    /**
     * Relative path, so it resolves against the process working directory, as does the default log
     * path.
     */
    protected static final String BEAT_INIFILE = "../ini/beat.ini";

    public static final String TNS_ALIAS_PREFIX = "CISM_";

    /**
     * Both prefixes are combined with the schema name and a % wildcard in the exp tables list
     * built by copyAggrdbToTmpaggrdb.
     */
    static final String G2B_PREFIX = "g2b_";  ///< Search pattern for a g2b table
    static final String GEM_PREFIX = "gem_";  ///< Search pattern for a gem table

    /**
     * Directory prefix that ends in a separator. setPath can replace it, but it only takes effect
     * if called before init opens s_logPath + s_logFile.
     */
    protected static String s_logPath = "../log/";
    protected static String s_logFile = "Consolidation.log";
    /// Constant defining schema name to store remote Aggregation data copies
    protected static final String TMPAGGRDBNAME = "TMPAGGRDB";
    /**
     * Starts as a NullLogger, so anything logged before init (such as main's first message)
     * reaches only standard output. init replaces it with the file logger.
     */
    protected static LogSink s_log = new NullLogger();

    //command line constants codes
    static final int ERROR         = -1;//!error
    /**
     * Command codes returned by validateArguments and switched on by processCmdLineArgs. Apart
     * from ERROR, each code indexes MESSAGE, ARGS_REQUIRED and ARGS_OPTIONAL, so those arrays have
     * NR_OF_MESSAGES entries. ERROR is only assigned after the array lookups are done.
     */
    static final int NORMAL        =  0;//!all is ok
    static final int HELP          =  1;//!help
    static final int SETBEAT       =  3;//!set consolidation server
    static final int SETSRV        =  4;//!set an aggregation server
    static final int DELSRV        =  5;//!remove an aggregation server
    static final int DBG           =  6;//expert command
    static final int CHECK         =  7;//check database connection definitions
    static final int VERSION       =  8;//!version info
    static final int REREG         = 10;//!reregister servers
    static final int UNINST_ALL_RIGHT_NOW = 11;//!REMOVE indexers and replications,

    //index 0 not used
    static final int NR_OF_MESSAGES = 12;
    /**
     * Positions inside an argument array whose element 0 is the option flag, so HOST is the first
     * value after it. REREG and the uninstall command build six-slot arrays using the same
     * positions. DBASE and OSUSER share position 6: -setbeat puts the schema there, -setsrv the OS
     * user.
     */
    static final int HOST     =  1;//host index to compose the database name
    static final int PORT     =  2;//port number index to compose the database name
    static final int SERVER   =  3;//server/database index to compose the database name
    static final int USER     =  4;//user index to compose the database name
    static final int PWD      =  5;//password index to compose the database name
    static final int DBASE    =  6;//schema name. Only for Beat server
    static final int OSUSER   =  6;//OS username
    static final int OSPWD    =  7;//OS password
    static final int REREG_OFFSET = -5;

    static final int SETPWD_HOST=1;
    static final int SETPWD_SERVER=2;
    static final int SETPWD_PASSWORD=3;

    //header per command
    static final String[] MESSAGE = new String[NR_OF_MESSAGES];
    //number of fixed arguments
    static final int[] ARGS_REQUIRED = new int[] {
          0 //not used
        , 0 //help, no args required
        , 1 //not used
        , 7 //setbeatserver
        , 6//setserver
        , 6 //delete server
        , 1 //dbg
        , 1 //check db connection configuration
        , 1 //version
        , 4 //not used
        , 1 //reregister
        , 1 //uninst_all_right_now
    };

    //number of possible optional arguments
    static final int[] ARGS_OPTIONAL = new int[] {
          0 //not used...
        , 0 //HELP
        , 0 //not used
        , 0 //setbeatserver
        , 2 //setserver
        , 0 //delete server
        , 0 //dbg
        , 0 //check
        , 0 //version
        , 0 //not used
        , 2 //reregister
        , 0 //uninst_all_right_now
    };

    //error codes:
    static final int ERR_WRONG_CONNECTION =  1;
    static final int ERR_ON_SETKEY        =  2;

    //number of progress steps logged while processing facts
    static final int PROCESSING_STEPS     =  10;

    public Engine(
        BeatStorage tmpAggrStor,
        BeatStorage beatStor,
        BeatStorage aggrStor,
        Cache[] caches,
        Dimension[] dims,
        BeatDataLoader beatDataLoader,
        int aggrOffset, int beatOffset
    ){
        // Keeps the given references rather than copies. main creates one Engine per aggregation
        // database, with new caches and dimensions each time but the same consolidation storage.
        d_tmpAggrStorage = tmpAggrStor;
        d_beatStorage  = beatStor;
        d_aggrStorage  = aggrStor;
        d_caches  = caches;
        d_dimensions = dims;
        d_beatDataLoader = beatDataLoader;
        d_aggrOffset = aggrOffset;
        d_beatOffset = beatOffset;
    }
    /**
     Logs the specified message to a log-file, if the debugging
     property is set.
     @param msg Message to be stored in a log-file.
     */
    public static void debuglog(String msg) {
        // Util.debugging() only turns true once processCmdLineArgs handles -debug, so debuglog
        // calls made during init, which runs earlier, are dropped.
        if (Util.debugging()) {
            log(msg);
        }
    }
    /**
     Writes a text message to the current log-file and to the
     system output.
     @param msg Message to be stored to the log-file and
      written to the system output.
     */
    public static void log(String msg) {
        // Every message goes to both sinks unfiltered. The console copy is prefixed with the
        // current local time from Date.toString and the tag ::Engine::.
        s_log.message(msg);
          Date now = new Date();
    	System.out.println(now.toString() + "::Engine::" + msg);
    }

    /**
     Initializes the log-file and some internal variables.
     @throws BeatException When the initialization fails.
     */
    public static void init()
        throws BeatException
    {
        try {
            // openLogFile never throws. If the file cannot be opened, a NullLogger is installed
            // and init still completes. The values 10 and 2000 arrive as rotate and maxFileSize.
            s_log = openLogFile(s_logPath + s_logFile, 10, 2000);
            setLogSink(s_log);

            IniProperties.setIgnoreCase(true);

            // MESSAGE is filled here and read by validateArguments, so init has to run before
            // processCmdLineArgs. Entries not set here stay null.
            MESSAGE[HELP]  = "-help    : this message";
            MESSAGE[VERSION]  = "-version : print out version information";
            MESSAGE[SETBEAT]  =
                      "-setbeatserver hostname port serverinstance user password database" + '\n'
                    + "-setbeat" + '\n'
                    + "  : Set information for the consolidation server." + '\n'
                    + "   Arguments:" + '\n'
                    + "     hostname        = machinename where the consolidation database is located  eg. BEATSRV01" + '\n'
                    + "     port            = port on 'hostname' to connect to the database            eg. 50001" + '\n'
                    + "     serverinstance  = the name of the database instance as known on 'hostname' eg. CIFDB" + '\n'
                    + "     user & password = userid and password to log into the database             eg. cifowner ***" + '\n'
                    + "     database        = the name of the schema used to store consolidation data  eg. BEAT" + '\n';
            MESSAGE[SETSRV]  =  "-setserverconnection hostname port serverinstance user password [OS-username OS-password]" + '\n'
                    + "-setsrvcon" + '\n'
                    + "-setsrv   " + '\n'
                    + " : Set which 'server' should be consolidated." + '\n'
                    + "   Arguments:" + '\n'
                    + "     hostname        = machinename where the aggregation database is located    eg. AGGRSRV01" + '\n'
                    + "     port            = port on 'hostname' to connect to the database            eg. 50001" + '\n'
                    + "     serverinstance  = the name of the database instance as known on 'hostname' eg. CIFDB" + '\n'
                    + "     user & password = userid and password to log into the database             eg, cifowner ***" + '\n'
                    + "     OS-username     = user account that the indexer service should run under" + '\n'
                    + "     OS-password     = password for OS-username" + '\n';
            MESSAGE[DELSRV] =   "-deleteserverconnection hostname port serverinstance user password" + '\n'
                    + "-delsrvcon" + '\n'
                    + "-delsrv   " + '\n'
                    + " : Set which 'server' connection should be deleted from the inifile." + '\n'
                    + "   Arguments:" + '\n'
                    + "     hostname        = machinename where the aggregation database is located    eg. AGGRSRV01" + '\n'
                    + "     port            = port on 'hostname' to connect to the database            eg. 50001" + '\n'
                    + "     serverinstance  = the name of the database instance as known on 'hostname' eg. CIFDB" + '\n'
                    + "     user & password = userid and password to log into the database             eg, cifowner ***" + '\n';
            MESSAGE[CHECK] =
                    "-check" + '\n'
                    + " : Checks if for each database connection in the [server.db2] section" + '\n'
                    + "   a corresponding database alias in tnsnames.ora file exists." + '\n'
                    + "   If not, an alias will be created in the tnsnames.ora file." + '\n';
            MESSAGE[REREG] =
                    "-reregister [OS-username OS-password]" + '\n'
                    + "-rereg [OS-username OS-password]  " + '\n'
                    + " : Reregister all aggregation servers" + '\n'
                    + "     OS-username     = optional user account that the indexer service should run under" + '\n'
                    + "     OS-password     = password for OS-username" + '\n';
            Engine.log("Beat initialisation complete");
        } catch(Exception e) {
            // Any exception from the steps above, checked or not, is wrapped, so main only has to
            // handle BeatException from init.
            throw new BeatException("Initialization Failure" + e);
        }
    }

    /**
     * Set global log file path
     * Called before the log file is initialized, so that it can be overruled.
     * @param path  Path where the log file resides
     * @return true if the path was set
     */
     public static boolean setPath(String path)
     {
        // The separator is chosen from the current s_logPath, not from the argument. With the
        // default '../log/' a '/' is appended, so ' /data/logs ' becomes '/data/logs/'. A null
        // path returns false. A current path holding both slash kinds also returns false and
        // leaves s_logPath unchanged.
        boolean fResult = false;

        if (path != null)
        {
            boolean fUseSlash = s_logPath.indexOf('/') >= 0;
            boolean fUseBackslash = s_logPath.indexOf('\\') >= 0;
            if ((fUseSlash && fUseBackslash))   // Funny mixing of slash and backslash?
            {
            }
            else
            {   // Pick default slash, as default
                String sSlash = "/";
                // Current path uses backslashes? Then pick backslash.
                if (fUseBackslash) sSlash = "\\";
                s_logPath = path.trim() + sSlash;

                fResult = true;
            }
        }
        return fResult;
    }
    /**
     Sets log-file to use at runtime.
     @param logSink Log-file to use at runtime.
     */
    public static void setLogSink(LogSink logSink) {
        Engine.s_log = logSink;
    }
    /**
     Initialize the log-file according to the specified
     parameters.
     @param logSinkName Name of the log-file.
     @param rotate Rotate type of the log-file.
     @param maxFileSize Maximum size of the log-file.
     @return Log-file for the new initialization.
     */
    protected static LogSink openLogFile(String logSinkName, int rotate, int maxFileSize) {
        // BinLogger takes maxFileSize before rotate, the reverse of this method's parameter order,
        // and CrmLogger wraps it with the CrmCat properties. Any failure is reported on standard
        // error and replaced by a NullLogger, so callers always get a usable sink.
        LogSink logSink = null;
        try {
            logSink = new CrmLogger(new BinLogger(new File(logSinkName), maxFileSize, rotate),
                                    CrmCat.getProperties());
        }
        catch (Exception exc) {
            System.err.println("error opening log file '" + logSinkName + "'");
            logSink = new NullLogger();
        }
        return logSink;
    }
    /**
     Run the consolidation process.
     @param params Aggregation settings passed on to the copy of the GEM data.
     @throws BeatException
     */
    public void run(String[] params)
        throws BeatException
    {
        Fact fact;
        // Reused for every fact. Slot i receives the consolidation combo index for dimension i, or
        // -1 when getBeatComboIndex finds none, and putFacts reads it together with the fact.
        int[] selected = new int[Dimension.getDimensionCount()];
        try {
            int inCount = 0;

            log("Aggregation database                  : " + d_aggrStorage.getG2bDBName());
            if (Util.debugging())
                d_aggrStorage.print();

            log("Copy of Aggregation database(source)  : " + d_tmpAggrStorage.getG2bDBName());
            if (Util.debugging())
                d_tmpAggrStorage.print();

            log("Consolidation database(destination)   : " + d_beatStorage.getG2bDBName());
            if (Util.debugging())
                d_beatStorage.print();

            debuglog(" ");
            log("Preloading group and combo cache");
            // Must come before the fact loop. getBeatComboIndex finds only combos that
            // preloadCache has placed in the caches, and preloadCache also writes combos missing
            // on the consolidation side.
            preloadCache();

            // The calendar works in UTC with Monday as first weekday. Each fact's shifted hour is
            // loaded into it and handed to fact.setTime.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
            calendar.setFirstDayOfWeek(Calendar.MONDAY);

            TimeZone oldTimeZone = TimeZone.getDefault();

            // The JVM-wide default zone is UTC while facts are read and stored. Any date handling
            // in this period that relies on the default zone sees UTC, and oldTimeZone is put back
            // after the loop.
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"));

            log("Fact list opened ...");
            d_tmpAggrStorage.openFacts();

            // Counted after openFacts. The count only drives progress logging.
            int numberOfFacts = d_tmpAggrStorage.countNumberOfFacts();
            // Example: 12,345 facts give a step of 1,234, so progress lines appear at inCount 0,
            // 1,234, … 12,340 with 0 %, 10 %, … 100 %. Below 5,000 facts nothing is logged, which
            // also keeps the step at 500 or more and the modulo away from zero.
            int logProgressEvery = numberOfFacts / PROCESSING_STEPS;
            int percentLogged = 0;

            log("  Counted " + numberOfFacts + " facts.");

            log("Start processing facts ...");
            d_beatStorage.prepare();

            // Facts are pulled one at a time until getNextFact returns null. Each pass translates
            // every dimension's combo, shifts the hour and stores the fact.
            while ((fact = d_tmpAggrStorage.getNextFact()) != null) {
                if (numberOfFacts >= 5000) //only be verbose when dealing with larger number of fact
                  {
                      if (inCount % logProgressEvery == 0) {
                           log("  Processed " + percentLogged + " % of all facts");
                           percentLogged += (1 * (100 / PROCESSING_STEPS));
                      }
                }

                // Relies on d_dimensions holding Dimension.getDimensionCount() entries, and on
                // selected having been sized from the same count.
                for (int i = 0; i < Dimension.getDimensionCount(); i++) {
                    selected[i] = getBeatComboIndex(d_dimensions[i], fact.getCombo(i));
                }

                // The aggregation hour loses the aggregation offset, is truncated to a whole hour
                // and gains the consolidation offset. See getAggr2BeatTimestamp for a traced
                // example.
                calendar.setTime (getAggr2BeatTimestamp(fact.getHour(),d_aggrOffset,d_beatOffset));

                fact.setTime(calendar);

                d_beatStorage.putFacts(fact, selected);
                inCount++;
            }

            d_tmpAggrStorage.closeFacts();

            log("  Fact list closed.");
            log("  Processed " + inCount + " facts.");

            log("Finished processing facts.");

            TimeZone.setDefault(oldTimeZone);

            // A false result from the history step is only logged and the run goes on. A failed
            // GEM copy below, by contrast, ends the run with a BeatException.
            if(!d_beatDataLoader.addDataToBeatHistoryTable())
            log("Problem with adding data to history table !");


            log("Start copy of GEM data ...");
            // params is the [aggrdata] array from main. Going by main's log lines, position 0 is
            // the days to keep, 1 the copy threshold and 2 the summary threshold.
            if (!d_beatDataLoader.copyAggrGemToBeat(params)) {
                log("Failed the copy of GEM data.");
                log("ERROR: problem with copying GEM data to the consolidation database !");
                throw new BeatException("ERROR copying GEM data to the consolidation database !");
            }

            log("Finished copy of GEM data.");

        } catch(BeatException e) {
            // Only BeatException is handled here. It sets status 4, which the log line names
            // G2B_CONSOLIDATION_FAILED and which isAggrOkToConsolidate turns into a retry on the
            // next pass. The rethrow lets main's per-database handler skip to the next database.
            s_log.printStackTrace(e);
            e.printStackTrace();
            //update aggregation database status to 'failed'
            d_aggrStorage.setProperty("status", 4);
            log("Aggregation Status set to 'G2B_CONSOLIDATION_FAILED'");
            throw new BeatException("failed run: " + e);
        }
    }

    /**
     Checks the status of an aggregated database to see if it is ok to consolidate.
     @param dbStorage Aggregated database storage to check.
     @return true, if aggregated database is ok to consolidate;
      false, otherwise.
     @throws BeatException If the status can not be read.
     */
    public static boolean isAggrOkToConsolidate(BeatStorage dbStorage)
        throws BeatException
    {
        // Works in two passes. The first switch turns status 2 (busy, left by an interrupted run
        // or another server) and 4 (failed) into 0, so both are retried; the second accepts only
        // 0. Example: status 4 logs the retry, becomes 0 and returns true. Status 9 returns false
        // as already consolidated, and an unlisted value such as 5 returns false.
        boolean isOkToConsolidate = false;
        try {
            int status = dbStorage.getProperty("status");

            //check for special cases
            switch (status)
            {
            case 2: //consolidation busy
                log("Database is being consolidated. Possible causes: ");
                log("  1) Previous consolidation was interrupted or ");
                log("  2) Another Server consolidates this database (Check your configuration!)");
                status = 0;
                break;
            case 4: //consolidation failed
                log("Previous consolidation run on this database failed, attemping retry.");
                status = 0;
                break;
            default:
                break;
            }

            switch (status)
            {
            case -1:
                log("Database not aggregated. Skipping database.");
                break;
            case 0:
                isOkToConsolidate = true;
                break;
            case 9:
                log("Database has already been consolidated. Skipping Database.");
                break;
            case 1:
                log("Database is being aggregated. Skipping for next run.");
                break;
            case 3:
                log("Failed aggregation run detected. Skipping database.");
                break;
            default:
                log("Unknown status in Aggregation database. Skipping database.");
                break;
            }
            return isOkToConsolidate;

        }
        catch(BeatException e) {
            // Errors reading the status are logged with their stack trace and rethrown with the
            // method name prepended. No status value is assumed.
            s_log.printStackTrace(e);
            e.printStackTrace();
            throw new BeatException("isAggrOkToConsolidate:: " + e);
        }
    }

    /**
     Preload the cache using the Consolidation and Aggregated databases.
     @throws BeatException
     */
    public void preloadCache()
        throws BeatException
    {
        // Within each dimension the order matters. Groups come first, since combos are rebuilt
        // from group names through cache.getGroup. Consolidation combos come next, so that
        // aggregation combos with the same groups are matched instead of being inserted a second
        // time.
        try {
            for (int i = 0; i < Dimension.getDimensionCount(); i++) {
                Dimension dimension = d_dimensions[i];
                Cache cache = d_caches[i];

//======= Preload group cache
                // Read already known groups from consolidation db
                TranslGroup[] groups = d_beatStorage.getGroups(dimension);
                for (int j = 0; j < groups.length; j++) {
                    cache.putGroup(groups[j]);
                }
                // Read group names from temporary aggregation db;
                // match with consolidated db and update
                TranslGroup[] g2bGroups = d_tmpAggrStorage.getGroups(dimension);
                // For each aggregation group, swapIndex is applied and putGroup returns the
                // consolidation index for the group's name. updateGroup then stores the group with
                // that index in the cache.
                for (int j = 0; j < g2bGroups.length; j++) {
                    g2bGroups[j].swapIndex();

                    int bindex = d_beatStorage.putGroup(dimension, g2bGroups[j].getName());
                    g2bGroups[j].setBeatIndex(bindex);
                    cache.updateGroup(g2bGroups[j]);
                }

//======= Preload combo cache
                // Get combo's from consolidated db and add to cache
                d_beatStorage.openCombos(dimension);
                int beatIndex;
                // getNextComboIndex returns a negative value when no combos remain. openCombos and
                // closeCombos bracket the iteration on each storage.
                while ((beatIndex = d_beatStorage.getNextComboIndex(dimension)) >= 0) {
                    String[] beatGroups = d_beatStorage.getComboGroups(dimension, beatIndex);
                    TranslGroup[] beatGroups2 = new TranslGroup[beatGroups.length];

                    // Group names are resolved through the group cache filled above, the same
                    // lookup the aggregation combos use below.
                    for (int j = 0; j < beatGroups2.length; j++) {
                        beatGroups2[j] = cache.getGroup(beatGroups[j]);
                    }

                    TranslCombo combo = new TranslCombo(beatGroups2);
                    combo.setBeatIndex(beatIndex);
                    cache.putCombo(combo);
                }
                d_beatStorage.closeCombos(dimension);

                d_tmpAggrStorage.openCombos(dimension);
                int g2bIndex;
                while ((g2bIndex = d_tmpAggrStorage.getNextComboIndex(dimension)) >= 0) {
                    String[] beatGroups = d_tmpAggrStorage.getComboGroups(dimension, g2bIndex);
                    TranslGroup[] beatGroups2 = new TranslGroup[beatGroups.length];

                    for (int j = 0; j < beatGroups2.length; j++) {
                        beatGroups2[j] = cache.getGroup(beatGroups[j]);
                    }

                    TranslCombo combo = new TranslCombo(beatGroups2);
                    combo.setG2bIndex(g2bIndex);

                    TranslCombo foundCombo;
                    // A combo whose groups match an already cached one only gains its aggregation
                    // index. Otherwise putCombo writes it to the consolidation storage, and the
                    // returned index becomes its consolidation index before it is cached.
                    if ((foundCombo = cache.getCombo(beatGroups2)) != null) {
                        foundCombo.setG2bIndex(g2bIndex);
                        cache.updateCombo(foundCombo);
                    }
                    else {
                        int beatIndex2 = d_beatStorage.putCombo(dimension, beatGroups, combo.getName());
                        combo.setBeatIndex(beatIndex2);
                        cache.putCombo(combo);
                    }
                }
                d_tmpAggrStorage.closeCombos(dimension);
            }
        } catch(BeatException e) {
            // preloadCache failures reach run as BeatException, so they also mark the aggregation
            // database with status 4.
            throw new BeatException("failed to preload cache: " + e);
        }
    }

    /**
     Retrieves the index associated with the specified combo
     in the consolidated database. Combo is searched in the cache.
     @param dimension Dimension reference for the current cache.
     @param combo Combo for which to retrieve the index.
     @return An integer containing the index value assigned to the
      combo in the consolidation database, or -1 if it is not found.
     @throws BeatException If the combo groups can not be read.
     */
    public int getBeatComboIndex(Dimension dimension, Combo combo)
        throws BeatException
    {
        // A linear scan of all cached combos looks for one carrying the fact's aggregation index,
        // normally set by preloadCache. This costs one pass over the cache per fact and dimension.
        // If none matches, the group names are read from the aggregation side and the cache is
        // searched by groups; -1 means no consolidation combo exists, and run passes that -1 on
        // unchanged.
        int dimIndex = dimension.getNr();
        int g2bIndex = combo.getIx();
        String[] beatGroups;
        int chIndex = -1;

        Cache cache = d_caches[dimIndex];

        TranslCombo foundCombo;
        for (Iterator i = cache.getCombos().iterator(); i.hasNext();) {
            foundCombo = (TranslCombo) i.next();
            if (foundCombo.getG2bIndex() == g2bIndex) {
                chIndex = foundCombo.getBeatIndex();
                return chIndex;
            }
        }

        // Fallback for an aggregation index that no cached combo carries: resolve by group names
        // instead.
        beatGroups = d_tmpAggrStorage.getComboGroups(dimension, combo.getIx());
        TranslGroup[] beatGroups2 = new TranslGroup[beatGroups.length];

        for (int i = 0; i < beatGroups2.length; i++) {
            beatGroups2[i] = cache.getGroup(beatGroups[i]);
        }

        TranslCombo combo2;
        if ((combo2 = cache.getCombo(beatGroups2)) != null) {
            return combo2.getBeatIndex();
        }
        else
            return -1;
    }

    public int getBeatIndex(Dimension dimension, int g2bIndex) throws BeatException
    {
        // Resolves only through group names, without the index scan of getBeatComboIndex. The
        // cache must already hold a combo for these groups, because the lookup result is
        // dereferenced directly.
        int dimIndex = dimension.getNr();
        String[] beatGroups;

        beatGroups = d_tmpAggrStorage.getComboGroups(dimension, g2bIndex);
        TranslGroup[] beatGroups2 = new TranslGroup[beatGroups.length];

        for (int i = 0; i < beatGroups.length; i++) {
            beatGroups2[i] = d_caches[dimIndex].getGroup(beatGroups[i]);
        }
        return d_caches[dimIndex].getCombo(beatGroups2).getBeatIndex();
    }
    /**
     Used to display the connection data of a database.
     @param message Message to display on the left side.
     @param instance Database instance.
     @param user Database user name.
     @param password Database password.
     @param database Database name.
     @throws BeatException
     */
    private static void logDbaseMessage(String message, String instance, String user, String password, String database)
        throws BeatException
    {
        // The password argument is never printed. The debug line shows a fixed mask instead.
        log(message);
        log(" - Server   : '" + instance + "'");
        log(" - User     : '" + user + "'");
        debuglog (" * Password : '" + "******" + "'");
        log(" - Database : '" + database + "'");
    }
    /**
     Determines the command given on the command line and checks
     the number of arguments for it.
     */
   public static int validateArguments(String [] args)
    {
        // No arguments give NORMAL. Otherwise HELP is the default and later tests override it, so
        // an unknown flag stays HELP. Flags compare case-insensitively.
        int command = NORMAL;
        if(args.length != 0)
        {
            command = HELP;
            if(args[0].equalsIgnoreCase("-debug"))
                command = DBG;
            if(args[0].equalsIgnoreCase("-check"))
                command = CHECK;
            if(args[0].equalsIgnoreCase("-version"))
                command = VERSION;
            if(args[0].equalsIgnoreCase("-setbeatserver") || args[0].equalsIgnoreCase("-setbeat"))
                command = SETBEAT;
            if((args[0].equalsIgnoreCase("-setserverconnection")
                || args[0].equalsIgnoreCase("-setsrvcon")
                || args[0].equalsIgnoreCase("-setsrv"))
            )
              command = SETSRV;
            if(args[0].equalsIgnoreCase("-deleteserverconnection")
                || args[0].equalsIgnoreCase("-delsrvcon")
                || args[0].equalsIgnoreCase("-delsrv"))
              command = DELSRV;
            if(args[0].equalsIgnoreCase("-reregister")
                || args[0].equalsIgnoreCase("-rereg"))
              command = REREG;

        // Unlike the other flags, this one must match exactly, including case.
        if(args[0].equals("-UNINST_ALL_RIGHT_NOW"))
             command = UNINST_ALL_RIGHT_NOW;

        }

        // For HELP the single-command message is replaced by the full usage text.
        String msg = MESSAGE[command];//if command == HELP ...
        if(command == HELP)
            msg = "Valid arguments:\n" + MESSAGE[HELP] + "\n"
                + MESSAGE[VERSION] + "\n"
                + MESSAGE[SETBEAT] + "\n"
                + MESSAGE[SETSRV]  + "\n"
                + MESSAGE[DELSRV]  + "\n"
                + MESSAGE[REREG]  + "\n"
                + MESSAGE[UNINST_ALL_RIGHT_NOW]  + "\n"
                + MESSAGE[CHECK] ;

        //check the amount of arguments required, regardless of them being valid
        if(args.length != ARGS_REQUIRED[command]//how many fixed arguments required
            && args.length != (ARGS_REQUIRED[command] + ARGS_OPTIONAL[command]))//how many optional arguments allowed
        {
            // The count includes the flag and must equal the fixed count or the fixed count plus
            // the optional count. Example: -setsrv host port instance user password is 6
            // (ARGS_REQUIRED[4]), with OS user and password it is 8, and 7 gives ERROR. HELP
            // allows 0 but is only chosen when an argument exists, so it always ends here as ERROR
            // and the usage text is logged.
            command = ERROR;
            log("Call as: java nl.cyrofen.beat.Engine [arguments]\n\n" + msg);
        }

        return command;
    }

    public static void main(String[] theArgs) throws IOException {

        try {
            // t1 marks the start of the whole pass for the execution time logged at the end.
            long t1 = System.currentTimeMillis();
            long t2;
            long t3;

            // Logged before init, so it reaches standard output only.
            log("Start of Consolidation run.");
            //initialization
                init();
            // processCmdLineArgs exits the JVM for every command except NORMAL (no arguments) and
            // -debug, so the consolidation below only runs in those two cases.
            processCmdLineArgs(theArgs);

            if (!(new File(BEAT_INIFILE)).exists()) {
                throw new BeatException("inifile " + BEAT_INIFILE + " does not exist");
            }
            debuglog("Opening ini-file " + BEAT_INIFILE);
            IniProperties.setFilename(BEAT_INIFILE);

            // values describes the consolidation connection. Position 0 is the connection name
            // used by RdbmsFactory and getOracleConnectionInfo, 1 the user, 2 the password and 3
            // the schema.
            String[] values = BeatIniFile.readBeatData();
           //Log beat configuration
            log("Read from [beat] section in " + BEAT_INIFILE + " file:");
            logDbaseMessage("Beat Server",
                            values[0],
                            values[1],
                            values[2],
                            values[3]);


            IniProperties.setFilename(BEAT_INIFILE);
            IniProperties ip = new IniProperties("servers", "");

            // Each property name in [servers] is a registration key. readServerData returns that
            // key's connections as arrays of connection name, user and password.
            Enumeration e = ip.propertyNames();

            String[] beatData;

            //Retrieve aggregation settings from ini file
            String[] aggrData = BeatIniFile.readAggrData();
            log("Read from [aggrdata] section in " + BEAT_INIFILE + " file:");
            log(" - copy_threshold   : " + aggrData[1]);
            log(" - summary_threshold   : " + aggrData[2]);
            log(" - daysdelete : " + aggrData[0]);


            // Offset in milliseconds. It is stored negated and converted to seconds as the
            // consolidation 'offset' property, and each aggregation offset is read back using the
            // same sign convention.
            int beatOffset = BeatIniFile.getTimezoneOffset();

            log("Read from [timezone] section in " + BEAT_INIFILE + " file:");
            log(" - offset   : " + beatOffset + " milliseconds");

            Rdbms beatRdbms = RdbmsFactory.getRdbms(values[0]);
            beatRdbms.openConnection(values[1], values[2]);
             // CLEANING META TABLES
            log("Clearing meta tables ...");
            // Meta tables are cleared before any database is consolidated and filled again only
            // after all servers are processed.
            PostProcessing.clearMetaTables(beatRdbms, values[3]);
            log("Finished clearing meta tables.");

            BeatJDBCStorage beatStor = new BeatJDBCStorage(beatRdbms, values[3]);
            log(
                "Established Beat connection for " + values[0] + "." + values[3] + " as " + values[1]);
                beatStor.setProperty("offset", Util.millisToSecs(-beatOffset));

            //for each aggregation server registered for consolidation in the ini file
            BeatJDBCStorage g2bStor = null;

            while(e.hasMoreElements()) {
                // g2bStor is reset per key and per database, so the error handler only marks a
                // database whose own storage was opened.
                g2bStor = null;

                String key = (String)e.nextElement();
                debuglog("** " + key);

                log("Reading registered connections for " + key);

                List lst = BeatIniFile.readServerData(key);

                log("Registered connections for " + key + ": " + lst.size());

                //for each 'connection' of this server
                for(int i = 0; i < lst.size(); i++) {
                    beatData = (String[])lst.get(i);
                    debuglog("** " + beatData[1]);
                    debuglog("** " + beatData[2]);

                    Rdbms g2bRdbms = null;
                    List dbList    = null;

                   // A connection that cannot be opened or listed is logged, and the loop moves on
                   // to the next connection of the same key.
                   try {
                        //connect to the current registered Aggr.-Server
                        g2bRdbms = RdbmsFactory.getRdbms(beatData[0]);
                        g2bRdbms.openConnection(beatData[1], beatData[2]);
                        log("Starting with consolidation run for "
                            + beatData[0] + " as " + beatData[1]
                        );
                        // retrieve the databases on this connection
                        dbList = g2bRdbms.getAllDatabases();
                    } catch (RdbmsException ee) {

                        log("Error in main: " + ee.getMessage() +
                            ".   Skip server '" + key + "'");
                        continue;
                    }
                     log("Compiling database list successfull");

                // Every database visible on the connection is examined. Non-G2B databases and the
                // TMPAGGRDB working schema are skipped.
                for(int aggrCounter = 0; aggrCounter < dbList.size(); aggrCounter++) {

                        String dummyDb = (String)dbList.get(aggrCounter);
                        g2bStor = null;
                        log(" ");
                        log("Checking database " + beatData[0] + "." + dummyDb);
                        try {
                            if (g2bRdbms.isG2BDatabase(dummyDb) &&
                                    !(dummyDb.equalsIgnoreCase(TMPAGGRDBNAME)))
                                {
                                logDbaseMessage("Database " + dummyDb + " is a G2B database :"
                                                , beatData[0]
                                                , beatData[1]
                                                , beatData[2]
                                                , dummyDb);

                                // Storage over the aggregation connection. Its 'offset' property
                                // holds the aggregation time zone, which is negated and converted
                                // from seconds to milliseconds for this Engine.
                                g2bStor = new BeatJDBCStorage(g2bRdbms, dummyDb);

                                log("Established connection for aggregated database: ");
                                log("-> " + beatData[0] + "." + dummyDb + " as " + beatData[1]);


                                //Get the timezone offset of the aggregation database
                                int g2bOffset = Util.secsToMillis(-g2bStor.getProperty("offset"));
                                log("Aggregation data timezone offset read from database (msecs): "+ g2bOffset);

                                //Test if this database can be consolidated
                                if(isAggrOkToConsolidate(g2bStor)) {
                                    log("Aggregation database is OK to consolidate");
                                    //clean up old events in this beat database
                                    log("Cleaning up old events in consolidation database('" + beatStor.getG2bDBName() +  "') ...");
                                    log(" - Deleting all events older than the past " + aggrData[0]  +  " days.");
                                    // Runs once for each database that is ready for consolidation,
                                    // before its status is set to 2 (busy). aggrData[0] is the
                                    // retention in days.
                                    beatStor.deleteOldEvents(aggrData[0]);
                                    log("Finished cleaning up old events in consolidation database.");

                                    //update aggregation database status to 'busy'
                                    g2bStor.setProperty("status", 2);
                                    log("Aggregation Status set to 'G2B_CONSOLIDATION_BUSY'");

                                    // Host and server come from the ini connection info. When the
                                    // aggregation host differs from the consolidation host
                                    // (compared case-insensitively), the data is reached through
                                    // nicknames in TMPAGGRDB; otherwise the consolidation
                                    // connection reads the aggregation schema directly.
                                    String g2bHost = BeatIniFile.getOracleConnectionInfo(HOST, beatData[0]);
                                    String g2bServer = BeatIniFile.getOracleConnectionInfo(SERVER, beatData[0]);

                                    boolean identical =
                                          BeatIniFile.getOracleConnectionInfo(HOST, values[0])
                                          .equalsIgnoreCase(g2bHost);

                                    String aggrSchema = dummyDb;
                                    if( !identical )
                                       {
                                        //aggregation data on another host: reach it through nicknames in the temporary schema
                                        try{
                                            // Leftovers from an earlier database are emptied
                                            // first. Errors while checking or emptying are
                                            // ignored, and nickname creation goes ahead.
                                            if(beatStor.isSchemaExist(TMPAGGRDBNAME)) {
                                                beatStor.emptySchema(TMPAGGRDBNAME);
                                            }
                                        } catch(BeatException bEx) {
                                        }
                                        CreateNicknamesToRemoteAggrDB(beatRdbms, g2bRdbms,
                                                getDbAlias(g2bHost, g2bServer), dummyDb);
                                        aggrSchema = TMPAGGRDBNAME;
                               }

                    BeatJDBCStorage tmpStor;

                                      // Always opened over the consolidation connection. The
                                      // schema is TMPAGGRDB for a remote host and the aggregation
                                      // schema itself for the same host.
                                      tmpStor = new BeatJDBCStorage(beatRdbms, aggrSchema);

                                      log("Finished checking/updating intermediate aggregation database schema. ");

                                      //Create the dimension and cache objects
                                      Dimension[] dimension = new Dimension[Dimension.getDimensionCount()];
                                      Cache[] cache = new Cache[Dimension.getDimensionCount()];
                                      // Fresh dimensions and caches for each database, so index
                                      // mappings from one aggregation database never carry into
                                      // the next. Dimension i gets number i, which matches the
                                      // array position Engine relies on.
                                      for (int i2 = 0; i2 < Dimension.getDimensionCount(); i2++) {
                                        dimension[i2] = new Dimension(i2, null);
                                        cache[i2] = new Cache(Dimension.getDimensionName(i2));
                                      }

                                              // The loader gets both connections, the schema facts
                                              // are read from, the consolidation schema and the
                                              // aggregation schema name.
                                              BeatDataLoader beatDataLoader = new BeatDataLoader(g2bRdbms, beatRdbms, aggrSchema, values[3], dummyDb);

                            //create engine and run the consolidation for this database

                                              Engine engine = new Engine(tmpStor, beatStor, g2bStor, cache, dimension, beatDataLoader, g2bOffset, beatOffset);
                                              // On failure run sets status 4 itself and throws, so
                                              // status 9 below is only written after a complete
                                              // run.
                                              engine.run(aggrData);

                                              g2bStor.setProperty("status", 9);
                                              log("Aggregation Status set to 'G2B_CONSOLIDATION_DONE'");

                                              //remove the nicknames from the temporary schema
                                              if(!identical)
                                {
                                        log("Cleaning '" + tmpStor.getG2bDBName() + "' after use ...");
                                    // Emptied only for a remote host, because for the same host
                                    // tmpStor points at the aggregation schema itself.
                                    tmpStor.emptySchema(tmpStor.getG2bDBName());
                                        log("Cleaning of '" + tmpStor.getG2bDBName() + "' was successfull !");

                                  }
                             } else {
                               log("Aggregated database is NOT ready for consolidation. Skip ...");
                             }

                       } else {

                                 log("Skipping database " + dummyDb + ": "
                                     + "Not a valid G2B database for user " + beatData[1]);}
                        } catch (BeatException ee) {
                               // Any BeatException for this database marks it failed (status 4) if
                               // its storage was opened and clears TMPAGGRDB if it still holds
                               // objects. Processing then continues with the next database instead
                               // of aborting the pass.
                               if (g2bStor != null) g2bStor.setProperty("status", 4);
                               log("Aggregation Status set to 'G2B_CONSOLIDATION_FAILED'");
                               if( beatStor.isSchemaExist(TMPAGGRDBNAME) &&
                                    !beatStor.isSchemaEmpty(TMPAGGRDBNAME)) {
                                 log("  Schema '" + TMPAGGRDBNAME + "' is NOT empty !");
                         log("  Cleaning '" + TMPAGGRDBNAME + "' ...");
                         beatStor.emptySchema(TMPAGGRDBNAME);
                         log("  Cleaning of '" + TMPAGGRDBNAME + "' was successfull !");
                                }

                                                                                log("An Error occurred during consolidation of " +beatData[0] + "." + dummyDb);
                                                                                log("Skipping database.");
                                                log("Error is: " +ee);

                    }
                   }//for all databases on this server
                   log("All databases checked. Closing connection to " + beatData[0]);
                   try
                     {
                            // Closing errors are only printed, so the remaining connections and
                            // keys are still processed.
                            g2bRdbms.closeConnection();
                     } catch(Exception eEx) {
                       eEx.printStackTrace();
                     }//try-catch
                    debuglog("Connection Closed");

                 } //for all connections of this server
            }//while all registered servers
            log("All registered servers consolidated. ");

            // After all servers, the meta tables and summarized tables are rebuilt once over the
            // consolidation schema, and then the consolidation storage is closed.
            log("Closing connection to Consolidation Server " + values[0]);

                 //update the consolidation dbase meta tables
                 PostProcessing.fillMetaTables(beatRdbms, values[3], true);
                 PostProcessing.createSummarizedTables(beatRdbms, values[3]);


                 beatStor.close();

            t3 = System.currentTimeMillis();
            t2 = t3;

            log("Beat run to " + values[0] + "." + values[3] + " completed");
            // t2 and t3 hold the same end time. The difference from t1 covers the whole pass,
            // post-processing included.
            log("Execution time: " + (t2 - t1) + " millis");
            log("End of Consolidation run.");
            // Exit code 0 for a completed pass. The handlers below use 1 for a BeatException or
            // RdbmsException that escapes the per-database handling, such as a missing ini file or
            // a failed consolidation login.
            System.exit(0);
        } catch (BeatException e) {
            debuglog ("failure: " + e);
            e.printStackTrace();
            log("Error in main: " + e.getMessage());
            s_log.printStackTrace(e);
            log(" ");

            System.exit(1);
        } catch (RdbmsException e) {
            debuglog("RDBMS failure: " + e);
            e.printStackTrace();
            log("Error in main: " + e.getMessage());
            s_log.printStackTrace(e);
            log(" ");

            System.exit(1);
        }
    }

    /*  Creates nicknames in the temporary schema for the tables of a remote aggregation database.    */
    private static void CreateNicknamesToRemoteAggrDB (Rdbms beatRdbms, Rdbms currentAggrRdbms,
                              String serverAilas, String aggrDbName)
        throws BeatException, RdbmsException{

           // An error from CREATE SCHEMA is ignored, so an existing TMPAGGRDB is reused. The
           // federated server name is looked up in Syscat.Serveroptions by a DBNAME option
           // matching the alias case-insensitively. Without a match the method throws before
           // creating any nickname.
           try{
            try{
                  beatRdbms.execute( "CREATE SCHEMA " + TMPAGGRDBNAME + " AUTHORIZATION CEAROOT");
              }catch(RdbmsException rEx) {}
            ResultSet rs = null;
            String SQL = " SELECT servername "
              + "  FROM Syscat.Serveroptions "
              + "WHERE   option = 'DBNAME' AND UPPER(setting) = UPPER('"+ serverAilas
              + "')";
            rs = beatRdbms.getResultSet(SQL);
    //===Get the server name.
            String serverName = "";
            if (rs.next())
              serverName = rs.getString(1);
            else throw new BeatException("Didn't find server definition for alias " + serverAilas);
            beatRdbms.release(rs);

            // The aggregation connection is switched to the database named AggrDB, whose catalog
            // then lists the base tables (Type 'T') of the aggregation schema.
            currentAggrRdbms.changeDatabase("AggrDB");
            rs = currentAggrRdbms.getResultSet("SELECT  TabName "
                   + "FROM SYSCAT.Tables  "
                   + "WHERE  TabSchema = UPPER('" + aggrDbName + "') and Type='T' ");

            // Each table gets a nickname TMPAGGRDB.<table> pointing at server.schema.table. The
            // first failure logs the table and aborts the whole method.
            while (rs.next()) {
              String tabName = rs.getString(1);

              try {
                beatRdbms.execute(
                          "CREATE NICKNAME " + TMPAGGRDBNAME + "." + tabName
                            + " for " + serverName + "." + aggrDbName + "." + tabName);
              }
              catch (RdbmsException ee) {
                log("Error creating nicknames '" + tabName + "' for alias  " + serverAilas);
                throw new BeatException("Error creating nicknames '" + tabName + "' for alias  " + serverAilas);
              }
            }
            currentAggrRdbms.release(rs);

          }catch( SQLException SQLex){
                throw new BeatException("Error into CreateNicknamesToRemoteAggrDB ");
          }
    }

    /**
     * General switching and processing based on number and type of command line arguments.
     * @param aArgs command line arguments
     */
    public static void processCmdLineArgs(String[] aArgs)
    {
        // Every command except NORMAL, DBG and the default case ends the JVM here: 0 on success or
        // help, 1 on ERROR or on any exception in a command.
        switch( Engine.validateArguments(aArgs) )
        {
        case Engine.ERROR:
            System.exit(1);
            break;
        case Engine.HELP:
            System.exit(0);
            break;
        case Engine.SETBEAT:
            try {
                // aArgs[1..6] are host, port, instance, user, password and schema, in the order of
                // the -setbeatserver usage text. A non-numeric port throws here and exits with 1.
                int port = Integer.parseInt(aArgs[2]);
                BeatIniFile.writeBeatData( aArgs[1], port, aArgs[3], aArgs[4], aArgs[5], aArgs[6]);
                System.exit(0);
            } catch(Exception e) {
                Engine.debuglog("Error on set beat connection: " + e.getMessage());
                Engine.log("Error on set beat connection: " + e.getMessage());
                s_log.printStackTrace(e);
                Engine.log(" ");

                System.exit(1);
            }
            break;
        case Engine.SETSRV:
            try {
                // setServerDbConnection writes the ini entry, rolling it back on failure.
                // addInstance then registers the alias on the consolidation server. Only after
                // both is the server name read for the indexer service.
                setServerDbConnection(aArgs);
                addInstance(aArgs);
                String sServer = getServerID(aArgs);
                if (sServer == null)    // Only now add indexer, to prevent having one for a non-valid server name
                {
                    String sMessage1 = "WARNING: Could not find servername! Server added to Consolidation but no indexer could be created. ";
                    Engine.log(sMessage1);
                    System.out.println(sMessage1);
                    Engine.log("Server " + sServer + " added to consolidation and CLM, not to indexing.");
                }
                else
                {
                    String sos = "";
                    String someMessage = "";
                    if ( aArgs.length == ARGS_REQUIRED[SETSRV] + ARGS_OPTIONAL[SETSRV] ) // Optional args present?
                    {
                        // Without a backslash the account is taken as local: 'svcuser' becomes
                        // '.\svcuser', while 'DOMAIN\svcuser' is kept. The real password goes only
                        // into sos for the command, and someMessage carries the masked form for
                        // the log.
                        String sUser = ( aArgs[OSUSER].indexOf("\\") == -1 ) ? ".\\" + aArgs[OSUSER] : aArgs[OSUSER];
                        System.out.println("::USER::" + sUser);
                        sos = " -user " + sUser + " -password " + aArgs[OSPWD];
                        someMessage = " -user " + sUser + " -password " + "*****";
                    }

                    Engine.log("Executing 'InstallIndexerService.bat " + sServer + someMessage + "' ");
                    FileUtils.systemCall("InstallIndexerService.bat " + sServer + sos);
                    Engine.log("Indexer for " + sServer + " was installed succesfully.");
                    Engine.log("Server " + sServer + " added to consolidation, CLM and indexing.");
                } 

                System.exit(0);
            } catch(Exception e) {
                Engine.debuglog("Error on set server connection: " + e.getMessage());
                Engine.log("Error on set server connection: " + e.getMessage());
                s_log.printStackTrace(e);
                Engine.log(" ");

                System.exit(1);
            }
            break;
        case Engine.DELSRV:
            try {
                String[] beatData = BeatIniFile.readBeatData();

                String sServer = getServerID(aArgs);
                // If the server name cannot be read, the instance from the arguments is used in
                // the messages and no indexer is removed. Registry and ini removal still go ahead.
                if (sServer == null) 
                {
                    sServer = aArgs[SERVER];
                
                    String sMessage1 = "WARNING: Could not find servername! Server removed from Consolidation but indexer could not be deleted. ";
                    Engine.log(sMessage1);
                    System.out.println(sMessage1);
                }
                else
                {
                    Engine.log("Removing indexer service for " + sServer);
                    FileUtils.systemCall("RemoveIndexerService.bat " + sServer);
                }

                Engine.log("Removing " + sServer + " from CLM");
                removeInstance(aArgs);
                
                // The port is parsed only after indexer and instance removal, so a bad port leaves
                // those steps done while the ini entry stays.
                int port = Integer.parseInt(aArgs[PORT]);
                Engine.log("Removing " + aArgs[SERVER] + " from consolidation");
                BeatIniFile.deleteServerData(aArgs[HOST], port, aArgs[SERVER], aArgs[USER], aArgs[PWD]);
                System.exit(0);
            } catch(Exception e) {
                Engine.debuglog("Error on delete server connection: " + e.getMessage());
                Engine.log("Error on delete server connection: " + e.getMessage());
                s_log.printStackTrace(e);
                Engine.log(" ");

                System.exit(1);
            }
            break;
        case Engine.DBG:
            // This is the only command that returns to main for a consolidation run, with debug
            // logging switched on.
            Util.setDebug(true);
            break;
        case Engine.CHECK:
            // checkDbConnectionConfiguration catches its own errors, so -check always exits with
            // 0.
            checkDbConnectionConfiguration();
            System.exit(0);
            break;
        case Engine.VERSION:
            System.out.println("Version info:");
            System.out.println(CrmCat.getProperties());
            System.exit(0);
            break;
        case Engine.REREG: //Reregistration to CLM and indexing
            try
            {
                // Only the first connection of each [servers] key is used. serverData is one
                // six-slot array reused for every key, with the HOST, SERVER, USER and PWD slots
                // overwritten each time.
                String[] beatData = BeatIniFile.readBeatData();
                Engine.log("Read from [beat] section in " + BEAT_INIFILE + " file:");
                logDbaseMessage("Beat Server", beatData[0], beatData[1], beatData[2], beatData[3]);

                IniProperties.setFilename(BEAT_INIFILE);
                IniProperties ip = new IniProperties("servers", "");
                Enumeration e = ip.propertyNames();

                String[] beatD;
                String[] serverData = new String[6];
                String sServer = "";

                while (e.hasMoreElements())
                {
                    String key = (String)e.nextElement();
                    debuglog("** " + key);
                    Engine.log("(Re-)adding " + key + " to CLM");
                    List lst = BeatIniFile.readServerData(key);
                    beatD = (String[])lst.get(0);
                    serverData[HOST]=BeatIniFile.getOracleConnectionInfo(HOST, beatD[0]);
                    serverData[SERVER]=BeatIniFile.getOracleConnectionInfo(SERVER, beatD[0]);
                    serverData[USER]=beatD[1];
                    serverData[PWD]=beatD[2];

                    addInstance(serverData);

                    sServer = getServerID(serverData);
                    if (sServer == null)
                    {
                        String alias = serverData[SERVER];
                        String sMessage1 = "WARNING: Could not find servername! Indexer can not be created for " + alias;
                        Engine.log(sMessage1);
                        System.out.println(sMessage1);
                    }
                    else
                    {
                        String sos = "";
                        String someMessage = "";
                        // For -reregister the optional OS account follows the flag directly at
                        // positions 1 and 2, so the full form has 3 arguments. The indexer is
                        // removed and then installed again for every key whose server name can be
                        // read.
                        if ( aArgs.length == ARGS_REQUIRED[REREG] + ARGS_OPTIONAL[REREG] )// Optional args present?
                        {
                            String sUser = ( aArgs[1].indexOf("\\") == -1 ) ? ".\\" + aArgs[1] : aArgs[1];
                            System.out.println("::USER::" + sUser);
                            sos = " -user " + sUser + " -password " + aArgs[2];
                            someMessage = " -user " + sUser + " -password " + "*****";
                        }

                        Engine.log("Running: RemoveIndexerService.bat " + sServer);
                        FileUtils.systemCall("RemoveIndexerService.bat " + sServer);
                        Engine.log("Indexer for " + sServer + " has been removed.");

                        Engine.log("Running: InstallIndexerService.bat " + sServer + someMessage);
                        FileUtils.systemCall("InstallIndexerService.bat " + sServer + sos);
                        Engine.log("Indexer for " + sServer + " was installed succesfully.");
                        Engine.log("Server " + sServer + " added to CLM and indexing.");
                    }
                }
                System.exit(0);
            } catch(Exception eX) {
                Engine.debuglog("Error on set server connection: " + eX.getMessage());
                Engine.log("Error on set server connection: " + eX.getMessage());
                s_log.printStackTrace(eX);
                Engine.log(" ");

                System.exit(1);
            }
            break;

    case Engine.UNINST_ALL_RIGHT_NOW://delete
        try {
            // For every [servers] key, using its first connection, the indexer service is removed
            // when the server name can be read, and then the registry instance is removed. The ini
            // file itself is left unchanged.
            String[] beatData = BeatIniFile.readBeatData();
            Engine.log("Read from [beat] section in " + BEAT_INIFILE + " file:");
            logDbaseMessage("Beat Server", beatData[0], beatData[1], beatData[2], beatData[3]);

            IniProperties.setFilename(BEAT_INIFILE);
            IniProperties ip = new IniProperties("servers", "");
            Enumeration e = ip.propertyNames();

            String[] beatD;
            String[] serverData = new String[6];
            String sServer = "";

            while (e.hasMoreElements()) {
                String key = (String) e.nextElement();
                debuglog("** " + key);
                Engine.log("Removing " + key + " from CLM");
                List lst = BeatIniFile.readServerData(key);
                beatD = (String[]) lst.get(0);
                serverData[HOST] = BeatIniFile.getOracleConnectionInfo(HOST, beatD[0]);
                serverData[SERVER] = BeatIniFile.getOracleConnectionInfo(SERVER, beatD[0]);
                serverData[USER] = beatD[1];
                serverData[PWD] = beatD[2];

                // When the name lookup fails, the instance value from serverData is used in the
                // messages and only the indexer removal is skipped.
                sServer = getServerID(serverData);
                if (sServer == null) {
                  sServer = serverData[SERVER];
                  String sMessage1 =
                      "WARNING: Could not find servername! Indexer can not be removed for " +
                      sServer;
                  Engine.log(sMessage1);
                  System.out.println(sMessage1);
                }
                else {
                  Engine.log("Running: RemoveIndexerService.bat " + sServer);
                  FileUtils.systemCall("RemoveIndexerService.bat " + sServer);
                  Engine.log("Indexer for " + sServer + " has been removed.");
                }
                //also removes server from replications!
                Engine.log("Removing  " + sServer + " from replication");
                removeInstance(serverData);
                Engine.log("Server " + sServer + " removed from CLM");
                System.out.println("Server " + sServer + " removed from CLM");
            }
            System.exit(0);
        }catch (Exception eX) {
          Engine.debuglog("Error on set server connection: " + eX.getMessage());
          Engine.log("Error on set server connection: " + eX.getMessage());
          s_log.printStackTrace(eX);
          Engine.log(" ");
          System.exit(1);
        }
    break;

        default:
        }
    }

    /**
     * Checks that a DB2 catalog entry exists for every connection registered in the
     * [servers] section of the ini file, and adds the missing ones.
     */
    public static void checkDbConnectionConfiguration() {

        // Results are reported per connection. Any exception, including a missing ini file, ends
        // the whole check with a single log line.
        try {
            //Create a db2 catalog object
            DB2Catalog db2CatalogObj = new DB2Catalog( s_log );

            String key = "";

            if (!(new File(BEAT_INIFILE)).exists()) {
                throw new BeatException(
                    "inifile " + BEAT_INIFILE + " does not exist");
            }
            debuglog("Opening ini-file " + BEAT_INIFILE);
            IniProperties.setFilename(BEAT_INIFILE);
            IniProperties ip = new IniProperties("servers", "");
            Enumeration e = ip.propertyNames();

            while(e.hasMoreElements()) {
                key = (String)e.nextElement();
                Engine.log("Reading connection '" + key + "'");
                List lst = BeatIniFile.readServerData(key);
                for(int i = 0; i < lst.size(); i++) {
                    String[] strs = (String[])lst.get(i);
                    //  Get the HOST, PORT and SERVER of the connection
                    String host =   BeatIniFile.getOracleConnectionInfo(Engine.HOST,   strs[0]);
                    // Host, alias and port come from the connection name's ini info.
                    String dbAlias = BeatIniFile.getOracleConnectionInfo(Engine.SERVER, strs[0]);
                    String port =   BeatIniFile.getOracleConnectionInfo(Engine.PORT,   strs[0]);
                    // A missing catalog entry is added. The success line appears only when
                    // addSS2Catalog returns a non-null result.
                    if(!db2CatalogObj.isExistsDB( host, dbAlias )) { //check the existence of the db2 alias
                            Engine.log("No host found in db2 catalog with name '" + host + "'");
                            if (db2CatalogObj.addSS2Catalog(  host, dbAlias, port ) != null)
                               Engine.log("Host  '" + host + "' added to db2 catalog !");
                    }else {
                            Engine.log("Host '" + host + "' already present in db2 catalog." +
                               " OK to use.");
                    }
                }
            }
        } catch( Exception excep ) {
            Engine.log("checkDbConnectionConfiguration()::problem with adding new server to configuration::\n" + excep );
        }
    }

    /**
    * @param db2CatalogObj  db2 catalog object to be able to make the rollback
    * @param prevServerIniPropertie previous [server.db2] entry to restore, or null to remove the added one
    * @param key Registration key
    * @param someIniParam previous [servers] entry, or null if there was none
    * @exception BeatException
    */
  private static void RollBackIniFile(DB2Catalog db2CatalogObj, String prevServerIniPropertie, String key, String someIniParam)throws BeatException{

        // Undoes setServerDbConnection's writes in order: the catalog changes first, then the
        // [server.db2] entry (restored to its earlier text, or its section deleted). Last comes
        // the [servers] entry, set to 'Y' if one existed before and to empty otherwise.
        db2CatalogObj.RollBack();

      if(prevServerIniPropertie != null){
        //restore the previous entry
        BeatIniFile.beatIniFileWriter( "server.db2", key, prevServerIniPropertie);
      }else{
        BeatIniFile.deleteServerTypeSection( key);
      }
      Engine.log("Failure writing connection for server\n" + key);
      if(someIniParam != null) {
        BeatIniFile.beatIniFileWriter( "servers", key, "Y");
      } else {
        BeatIniFile.beatIniFileWriter( "servers", key, "");
      }
  }

    /**
     * Check access to server/database with provided userid and password.
     * Adds the connection to the ini file and makes sure a DB2 catalog entry exists for it.
     * On any error, the ini file is rolled back.
     * @param params Database connection parameters: Hostname, port, server instance, user and password
     * @exception BeatException
     */
    public static void setServerDbConnection(String[] params) throws BeatException {

        // Example: host AGGRSRV01 and instance CIFDB give the key 'AGGRSRV01_CIFDB'. getServerID
        // builds the same key, and it serves as the connection name for RdbmsFactory below.
        String key = params[HOST] + "_" + params[SERVER];

        //to restore the older ini entry when creating the DB2 catalog entry fails
        String prevServerIniPropertie = BeatIniFile.getIniFileProperty(BEAT_INIFILE
                    , "server.db2"
                    , key);

        // Both earlier values are read before writeServerData changes the file, so RollBackIniFile
        // can put them back. null means the entry did not exist.
        String someIniParam = BeatIniFile.getIniFileProperty(BEAT_INIFILE
                            , "servers"
                            , key);

        int port = Integer.parseInt(params[PORT]);

        //Create the servers definition, not checking for successfull DB2 readability YET
        Engine.log("Add connection to configuration file '" + BEAT_INIFILE + "'.");
        // The ini file is written first, and the catalog entry and a test login follow. Either
        // failure calls RollBackIniFile before throwing, returning the file to its earlier
        // entries.
        BeatIniFile.writeServerData( params[HOST], port, params[SERVER], params[USER], params[PWD]);

        //Create a db2 catalog object
        DB2Catalog db2CatalogObj = new DB2Catalog( s_log );

        //check if succesfull registered to db2Catalog
        try {
            // A catalog check that throws is handled the same way as a failed add.
            if(!db2CatalogObj.isExistsDB( params[HOST], params[SERVER] )) { //check the existence of the db2 alias
                Engine.debuglog("No host found in DB2Catalog for '" + params[HOST] + "'");
                db2CatalogObj.addSS2Catalog(  params[HOST], params[SERVER], params[PORT] );
                Engine.log("Host '" + params[HOST] + "' was added into DB2Catalog. ");
            }else {
                Engine.log("Host '" + params[HOST] + "' already present in DB2Catalog. " +
                       "OK to use.");
            }
        } catch (Exception excep) {
            //db2Catalog access failed
            RollBackIniFile(db2CatalogObj, prevServerIniPropertie, key, someIniParam);

            Engine.log("setServerDbConnection()::problem with adding new server to catalog::\n" + excep);
            throw new BeatException("setServerDbConnection()::problem with adding new server to catalog::\n" + excep);
        }

        //check access to database
        Rdbms rdbms;
        try {
            // A successful login with the given user and password is the final check.
            rdbms = RdbmsFactory.getRdbms(key);
            rdbms.openConnection(params[USER], params[PWD]); //should fail when this is not the database
        } catch (RdbmsException e) {
            //database access failed
            RollBackIniFile(db2CatalogObj, prevServerIniPropertie, key, someIniParam);
            throw new BeatException ("Failure writing connection for server\n" + key);
        }
    }

    /**
     Get the global database name of the specified database.
     @param rdbms Database connection.
     @throws BeatException
     @return Global database name.
     */
    public static String getGlobalDatabaseName(Rdbms rdbms)
        throws BeatException
    {
        String globalDbName;
        try {
            // Reads column 1 of the first row from global_name. Driver errors and SQL errors both
            // become BeatException.
            ResultSet rs = rdbms.getResultSet("select global_name from global_name");
            rs.next();
            globalDbName = rs.getString(1);
            rdbms.release(rs);
        } catch(RdbmsException e) {
            throw new BeatException("error getting global database name\n" + e);
        } catch(SQLException e) {
            throw new BeatException("error getting global database name\n" + e);
        }
        return globalDbName;
    }
    /**
     Copy aggregated data to consolodation database.  The first
     step involves a call to the operating system to execute the
     Oracle <exp> utility to extract the aggregated data.  The
     second step involves a call to the operating system to execute
     the <imp> utility to import the extracted data to the
     consolidation database.  After successfully importing the
     extracted data, execution reverts back to the caller.
     @param beatStor Consolidated database storage.
     @param beatData Consolidated database connection information.
     @param g2bData Aggregated database connection information.
     @param dbName Schema of the aggregated data to export.
     @throws BeatException
     */
    public static void copyAggrdbToTmpaggrdb(BeatJDBCStorage beatStor,
                                         String[] beatData,
                                         String[] g2bData,
                                         String dbName)
        throws BeatException
    {
        // Dump file in the working directory, built with a backslash separator to match the
        // cmd.exe commands below.
        String dumpFilePath = "." + "\\" + TMPAGGRDBNAME + ".dmp";

        try {
            log(" ");
            log("Start of copying Aggregation data to local temporary storage ...");

            debuglog("Start of copyAggrdbToTmpaggrdb()");
            //consolidated database connection info
            String beatUser     = beatData[1];
            String beatPassword = beatData[2];
            String beatServer   = beatData[0];

            //aggregated database connection info
            String g2bUser     = g2bData[1];
            String g2bPassword = g2bData[2];
            String g2bServer   = g2bData[0];

            log("  Export from schema '" + dbName +
                      "' (" + g2bUser + "/" + "******" +
                      "@" + g2bServer +
                      ")"
                );

            log("  Import to   schema '" + TMPAGGRDBNAME +
                    "' (" + beatUser + "/" + "******" +
                    "@" + beatServer +
                    ")"
                );

            Runtime rt = Runtime.getRuntime();


            // TMPAGGRDB must already exist and is emptied if it holds anything, so the import
            // always lands in an empty schema.
            if ( !beatStor.isSchemaExist(TMPAGGRDBNAME))
                {
                 log("  ERROR: Schema '" + TMPAGGRDBNAME + "' does NOT exist !");
                 throw new BeatException("Schema "+ TMPAGGRDBNAME +" does NOT exist !");
                }
            if( beatStor.isSchemaEmpty(TMPAGGRDBNAME))
                {
            log("  Schema '" + TMPAGGRDBNAME + "' is empty -> OK");
                    }
            else {
            log("  Schema '" + TMPAGGRDBNAME + "' is NOT empty !");
            log("  Cleaning '" + TMPAGGRDBNAME + "' ...");
                beatStor.emptySchema(TMPAGGRDBNAME);
            log("  Cleaning of '" + TMPAGGRDBNAME + "' was successfull !");
            }

            // Exports only the schema's g2b_% and gem_% tables, without triggers, with
            // consistent=y and direct=y. The password appears only in the command; the debug copy
            // replaces '/password@' with a mask.
            String exportCmd = "cmd.exe /c exp userid=\""
                                + g2bUser + "/" + g2bPassword + "@" + g2bServer + "\""
                                + " file=\"" + dumpFilePath + "\""
                                + " tables=(" + dbName + "." + G2B_PREFIX + "%,"
                                          + dbName + "." + GEM_PREFIX + "%)"
                                + " triggers=n"
                                + " consistent=y direct=y";
            log("  Executing export ....");
            debuglog("  command = " + exportCmd.replace("/" + g2bPassword + "@", "/******@"));

            Process proc = rt.exec(exportCmd);

            // The error stream is read to its end before waitFor, which keeps the child from
            // blocking on a full pipe. Every line is logged.
            BufferedReader stdError =
                new BufferedReader(new InputStreamReader(proc.getErrorStream()));

            String line;
            while ((line = stdError.readLine()) != null) {
                log("  " + line);
                if (line.indexOf("Connected to") > -1)
                    debuglog("Found 'Connected to'");

                // A line containing ORA-01017 aborts at once with the invalid username/password
                // message, without waiting for the exit code.
                if (line.indexOf("ORA-01017") > -1)
                    {
                       log("Found error 'ORA-01017 - invalid username/password'");
                        throw new BeatException("Export failed "
                              + "(ORA-01017 - invalid username/password)");
                    }

            }

            stdError.close();

            debuglog("  waiting till command to finish");
            proc.waitFor();

            // A nonzero exit code fails the copy.
            if(proc.exitValue()!=0)
            {
                log("  Export of schema '" + dbName +
                      "' (" + g2bUser + "/" + "******" +
                      "@" + g2bServer +
                      ") FAILED !"
                    );

                log("  Exit value of export = " + proc.exitValue());

                throw new BeatException("Export failed !");
            }

            debuglog("  Exit value of export = " + proc.exitValue());
            debuglog("  Export of schema '" + dbName +
                      "' (" + g2bUser + "/" + "******" +
                      "@" + g2bServer +
                      ") succeeded !"
                    );
            log("  Export executed successfully.");

                 File expFile = new File(dumpFilePath);
                    // Even after exit code 0, a dump that is missing or has zero length fails the
                    // copy before any import is tried.
                    if( !expFile.exists() || (expFile.length()<=0) )
                    {
                        log("  Export file '" + dumpFilePath + "' NOT found or empty !");
                        throw new BeatException(  "Export file '" + dumpFilePath +
                                                                        "' NOT found or empty !");
                    }
                    debuglog("  Export file '" + dumpFilePath + "' found !");

            // Imports the dump into TMPAGGRDB, mapping owner dbName to TMPAGGRDB, without grants,
            // using the consolidation login.
            String importCmd = "cmd.exe /c imp userid=\""
                                + beatUser + "/" + beatPassword + "@" + beatServer + "\""
                                + " file=\"" + dumpFilePath + "\""
                                + " grants=n"
                                + " fromuser=" + dbName
                                + " touser=" + TMPAGGRDBNAME;

            log("  Executing import ....");
            debuglog("  command = " + importCmd.replace("/" + beatPassword + "@", "/******@"));

            proc = rt.exec(importCmd);

            stdError = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
            while ((line = stdError.readLine()) != null) {
                log("  " + line);
                if (line.indexOf("ORA-01017") > -1)
                {
                       log("Found error 'ORA-01017 - invalid username/password'");
                        throw new BeatException("Import failed "
                              + "(ORA-01017 - invalid username/password)");
                    }
            }
            stdError.close();
            proc.waitFor();

            if(proc.exitValue() != 0)
            {
                log("  Import to schema '" + TMPAGGRDBNAME +
                      "' (" + beatUser + "/" + "******" +
                      "@" + beatServer +
                      ") FAILED !"
                   );

                log("  Exit value of import = " + proc.exitValue());
                throw new BeatException("Import failed !");

            }

            debuglog("  Exit value of import = " + proc.exitValue());
            debuglog("  Import to schema '" + TMPAGGRDBNAME +
                      "' (" + beatUser + "/" + "******" +
                      "@" + beatServer +
                      ") succeeded !"
                    );
            log("  Import executed successfully.");

            // Delete temporarily dump file
            boolean success = (new File(dumpFilePath)).delete();
            // A dump that cannot be deleted is only logged, and the copy still counts as
            // successful.
            if (success)
                debuglog ("  Temporary dump file '" + dumpFilePath + "' deleted successfully.");
            else
                log ("  Could not delete dump file '" + dumpFilePath + "' !");

            debuglog("End of copyAggrdbToTmpaggrdb()");
            log("End of copying Aggregation data to local temporary storage.");

        } catch (Exception e) {

            // Every exception above, including the method's own BeatExceptions, is wrapped again
            // with the method name prepended.
            throw new BeatException("Engine::copyAggrdbToTmpaggrdb()"
                + "::" + e);
        }
    }
    public Date getAggr2BeatTimestamp(Date aTime, //aggregation timestamp
                          int aAggrOffset,//offset in millis
                          int aBeatOffset
    ){
        // With H = Util.hourToMillis(1): aTime 10.5H, aAggrOffset 1H and aBeatOffset 2H give 9.5H,
        // truncated to 9 hours. Adding 2H gives 11H, and truncating again yields 11H. Long
        // division truncates toward zero, so times before the epoch round up rather than down.
        long ltimeMillis = aTime.getTime();
        long lDatemillis = ltimeMillis - aAggrOffset; //remove aggregation offset
        long lHours      = lDatemillis/Util.hourToMillis(1);
        //truncate to whole hours, then apply the consolidation offset
        Date dshifth = new Date( Util.hourToMillis(lHours) );
        lDatemillis = dshifth.getTime() + aBeatOffset;
        long lBeatHours = (lDatemillis)/Util.hourToMillis(1);
        return new Date( Util.hourToMillis(lBeatHours) );//truncated to whole hours again
    }

    private static String getDbAlias(String host, String serverNameOrInstance)throws BeatException{
        // Any catalog error becomes a BeatException. The alias found here identifies the server in
        // addInstance and removeInstance and names the server in nickname setup.
        String dbAlias = "";
        try{
            DB2Catalog db2CatalogObj = new DB2Catalog( s_log );
            dbAlias = db2CatalogObj.FindDbAlias(host, serverNameOrInstance);
        }catch(Exception ee){
            throw new BeatException("Engine::getDbAlias error get alias");
        }

        return dbAlias;
    }

    private static void addInstance(String[] serverData)
        throws BeatException, RdbmsException {

        // Opens a new connection to the consolidation server, runs CLMDB.DataSync_AddInstance with
        // alias, user and password, then releases the call and closes the connection. The log
        // shows only the alias.
        String[] values = BeatIniFile.readBeatData();

        List params = new Vector();

        String dbAlias = getDbAlias(serverData[HOST], serverData[SERVER]);
        params.add(dbAlias);//instance names are not unique, the db2 alias is used as identifier

        params.add(serverData[USER]);
        params.add(serverData[PWD]);

        Rdbms rdbms = RdbmsFactory.getRdbms(values[0]);
        rdbms.setLogSink(Engine.s_log);
        rdbms.openConnection(values[1], values[2]);

        Engine.log("Starting CLMDB.DataSync_AddInstance('"
                        + params.get(0) + "',****,****)");
        rdbms.execute("CLMDB.DataSync_AddInstance", params);
        rdbms.release("CLMDB.DataSync_AddInstance");
        rdbms.closeConnection();

        Engine.log("DataSync_AddInstance finished successfully");
    }

    private static void removeInstance(String[] serverData)
        throws BeatException, RdbmsException {

        // Same connection pattern as addInstance but passes only the alias. It runs after indexer
        // removal in -delsrv and in the uninstall command.
        String[] values = BeatIniFile.readBeatData();

        List params = new Vector();
        String dbAlias = getDbAlias(serverData[HOST], serverData[SERVER]);
        params.add(dbAlias);//instance names are not unique, the db2 alias is used as identifier

        Rdbms rdbms = RdbmsFactory.getRdbms(values[0]);
        rdbms.setLogSink(Engine.s_log);
        rdbms.openConnection(values[1], values[2]);

        rdbms.execute("CLMDB.DataSync_RemoveInstance", params);
        rdbms.release("CLMDB.DataSync_RemoveInstance");
        rdbms.closeConnection();
    }


    private static String getServerID(String[] serverData)
    {
        // Logs in to the aggregation server itself under the HOST_SERVER key, switches to the LMDB
        // database and reads servername from the first rep_server row. Connection and SQL errors
        // yield null, which callers treat as no indexer possible.
        String sServer = "";
        String serverKey = "";

        try
        {    
            serverKey = serverData[HOST] + '_' + serverData[SERVER];
            Rdbms rdbms = RdbmsFactory.getRdbms( serverKey );
            rdbms.openConnection(serverData[USER], serverData[PWD]);
            rdbms.changeDatabase("LMDB");
            ResultSet rs = rdbms.getResultSet("select servername from rep_server");
            // On an empty rep_server table there is no current row, so getString throws
            // SQLException and the method also returns null.
            rs.next();

            sServer = rs.getString( 1 );
            
            rdbms.release(rs);
            rdbms.closeConnection();
        }
        catch( RdbmsException we )
        {
            sServer = null;
            Engine.log("Unable to get server name: " + we.getMessage());
        }
        catch( SQLException se )
        {
            sServer = null;
            Engine.log("Unable to execute SQL query: " + se.getMessage());            
        }
        
        return sServer;
    }
}
