package nl.cyrofen.cea.gensub.realtime;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import nl.cyrofen.cea.chunk.ChunkHeader;
import nl.cyrofen.cea.chunk.ObjValItem;
import nl.cyrofen.cea.connection.Connection;
import nl.cyrofen.cea.connection.ExternalAdapterConnection;
import nl.cyrofen.cea.connection.Reply;
import nl.cyrofen.cea.connection.Request;
import nl.cyrofen.cea.connection.RequestListener;
import nl.cyrofen.cea.esa.Esa;
import nl.cyrofen.cea.gensub.SubMapper;
import nl.cyrofen.cea.gensub.alerter.Alerter;
import nl.cyrofen.cea.gensub.database.DatabaseIF;
import nl.cyrofen.cea.gensub.database.JdbcDatabaseImpl;
import nl.cyrofen.cea.gensub.generating.gemdbstate.GemDbStateService;
import nl.cyrofen.cea.gensub.generating.gemdbstate.MultiEventAnalyzer;
import nl.cyrofen.cea.gensub.generating.model.EventAnalyzer;
import nl.cyrofen.cea.gensub.generating.model.GensubIniPlatforms;
import nl.cyrofen.cea.gensub.matching.Reservoir;
import nl.cyrofen.cea.gensub.matching.listeners.Bouncer;
import nl.cyrofen.cea.gensub.scanning.ScanningService;
import nl.cyrofen.cea.gensub.scanning.ScanningServiceImpl;
import nl.cyrofen.cea.groupmapper.GroupMapper;
import nl.cyrofen.cea.logging.BinLogger;
import nl.cyrofen.cea.logging.CrmLogger;
import nl.cyrofen.cea.logging.LogSink;
import nl.cyrofen.cea.logging.SimpleLogger;
import nl.cyrofen.cea.syscommands.ServerTools;
import nl.cyrofen.util.FileUtils;
import nl.cyrofen.util.IniProperties;
import nl.cyrofen.util.MainCallException;
import nl.cyrofen.util.crmio.LocalDatabase;
import nl.cyrofen.util.inifile.GensubContext;

/**
 * Maps log items received over an external adapter connection in real time.
 */
public class RealtimeMapper extends SubMapper implements RequestListener {

    /**
     * The single request command this mapper answers; getCommands returns this array itself, so
     * writes to it change what is registered.
     */
    static int[] s_commands = { 30001 };

    static final ObjValItem EMPTY = new ObjValItem();

    /** Scanning services per log type. */
    Map d_scannings = new HashMap();

    /**
     * Holds every reservoir handed to a scanning service; it is also the lock object that
     * serialises mapping with the bouncing thread.
     */
    Collection d_reservoirs = new HashSet();

    public SubMapper d_submapper;

    private String d_server;
    
    private String d_user;
    
    private String d_passwd;
    
    private String d_eprise;

    /**
     * Instantiates a new realtime mapper.
     * 
     * @param server the server
     * @param gemdbname the gemdbname
     * @param username the username
     * @param password the password
     * @param eprisedb the eprisedb
     * @param log the log
     */
    public RealtimeMapper(String server, String gemdbname, String username, String password, String eprisedb, LogSink log) {
        super(gemdbname, new ArrayList(),
                log, true,
                new GemDbStateService(gemdbname), new JdbcDatabaseImpl(server, gemdbname, username, password), new HashMap());

        d_server = server;
        d_user = username;
        d_passwd = password;
        d_eprise = eprisedb;
        setDaemonMode(true);
    }

    /*
     * (non-Javadoc)
     * 
     * @see nl.cyrofen.cea.gensub.SubMapper#getCommands()
     */
    public int[] getCommands() {
        return s_commands;
    }

    /*
     * (non-Javadoc)
     * 
     * @see nl.cyrofen.cea.connection.RequestListener#requestReceived(nl.cyrofen.cea.connection.Request, nl.cyrofen.cea.connection.Reply)
     */
    public void requestReceived(Request r, Reply reply) {
        // The empty reply is set before mapping, so the sender is answered even when mapping the
        // item fails.
        reply.setReply(0, EMPTY);

        mapLogItem(getLogItem(r), getLogType(r));
    }

    /**
     * Shut down.
     */
    public void shutDown() {
        // Clearing the flag alone is not enough, since the bouncer may be asleep for up to a
        // minute; the interrupt wakes it at once.
        d_bouncing = false;
        d_bouncer.interrupt();
        Bouncer.getInstance().clear();
        
        // clear reservoir
        Iterator i = d_reservoirs.iterator();

        while (i.hasNext()) {
            Reservoir res = (Reservoir) i.next();
            try {
                // Each reservoir is finished on its own, so one failure is logged and does not
                // stop the others from finishing.
                res.finish();
            } catch (Exception e) {
                d_log.printStackTrace(e);
            }
        }
    }
    
    /**
     * Gets the log item.
     * 
     * @param r the request
     * 
     * @return the log item
     */
    private String getLogItem(Request r) {
        // The first value is the log line itself; a request with no values fails here before
        // mapping starts.
        return r.getValue().get(0).getString();
    }
    
    /**
     * Gets the log type, "SNMP" when the request carries none.
     * 
     * @param r the request
     * 
     * @return the log type
     */
    private String getLogType(Request r) {
        // A second value, when present, selects the log type; otherwise "SNMP" is used.
        if (r.getValue().size() > 1) {
            return r.getValue().get(1).getString();
        }

        return "SNMP";
    }
    
    /**
     * Map log item.
     * 
     * @param logitem the logitem
     * @param logtype the logtype
     */
    public void mapLogItem(String logitem, String logtype) {
        try {
            // Use lock on reservoirs to prevent that
            // the scannings map is queried by another thread
            // at a time when it is still under construction.
            synchronized (d_reservoirs) {
                // A scanning service is built only on the first item of each log type and then
                // reused for every later item of that type.
                if (!d_scannings.containsKey(logtype)) {
                    d_log.message("logtype = " + logtype);
                    
                    ChunkHeader ch = new ChunkHeader("Realtime", logtype, new Date(), new Date(), "Realtime");
                    
                    // select the correct groupfile
                    selectGML(ch);
                    
                    ScanningService scanning = new ScanningServiceImpl();
                    
                    // The reservoir is recorded so shutDown can finish it later; a set keeps a
                    // reservoir that is reused from being finished twice.
                    d_reservoirs.add(d_reservoir);

                    // add reservoir to scanning
                    d_reservoir.setChunkHeader(ch);
                    scanning.setLogSink(d_log);
                    scanning.setChunk(ch);
                    scanning.addReservoir(d_reservoir);
                    
                    // start scanning
                    scanning.init();

                    // The service is stored only after init returns, so a type whose setup throws
                    // is built again on its next item.
                    d_scannings.put(logtype, scanning);
                }

                ScanningServiceImpl myscanning = (ScanningServiceImpl) d_scannings.get(logtype);
                myscanning.scanLogItem(logitem);
            }

        } catch (Exception e) {
            // Any failure is logged and swallowed, so one bad item never ends the connection.
            d_log.printStackTrace(e);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see nl.cyrofen.cea.gensub.SubMapper#clearGemDb()
     */
    public int clearGemDb() {
        // The trailing 0 is passed as the last argument to the clean tool; a non-zero result makes
        // startUp abort.
        return FileUtils.systemCall(ServerTools.getGEMCLN() + " " + d_server + " " + d_user + " " + d_passwd + " " + d_databasename + " " + d_eprise + " " + 0);
    }

    /*
     * (non-Javadoc)
     * 
     * @see nl.cyrofen.cea.gensub.SubMapper#postProcess()
     */
    public int postProcess() {
        return FileUtils.systemCall(ServerTools.getGEMPST() + " " + d_server + " " + d_user + " " + d_passwd + " " + d_databasename + " " + d_eprise);
    }

    /**
     * Start up.
     */
    public void startUp() {
        // Clearing, post-processing, grouping, analyzer setup and bouncing run in this order; each
        // step needs the database state the previous one leaves.
        if (clearGemDb() != 0) {
            // Exit code 52 marks a failed start on either of the first two steps.
            throw new MainCallException("STATUS: Clearing failed for " + d_databasename + ".",
                    52);
        }

        // do the preprocessing
        if (postProcess() != 0) {
            throw new MainCallException("STATUS: Preprocessing failed for " + d_databasename + ".",
                    52);
        }

        // build groups
        DatabaseIF dbinterface = getDatabase();
        GroupMapper gm = new GroupMapper(dbinterface, d_databasename, GensubIniPlatforms.groupingNames(), "rtmap.groups", "99999999999999", "0",
                null,
                d_log);
        gm.work();

        // define used policy files and cleanup
        EventAnalyzer analyzer = new MultiEventAnalyzer(new EventAnalyzer[] {
                new Esa(d_databasename + File.separator + "policy.pcy", d_databasename + File.separator + "groups.sig", d_log, dbinterface, d_state),
                new Alerter(".." + File.separator + "config" + File.separator + "alert.ini", d_log) });

        initialize(analyzer);

        // start bouncing
        d_bouncer.setDaemon(true);
        // Marked daemon so the bouncer never keeps the process alive once the connection threads
        // stop.
        d_bouncer.start();
    }

    /**
     * Make connection.
     * 
     * @param rtmapper the rtmapper
     * @param connectstring the connectstring
     * @param agentid the agentid
     * @param log the log
     * 
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public static void makeConnection(RealtimeMapper rtmapper, String connectstring, String agentid, LogSink log) throws IOException {
        Socket socket = null;
        // A connect string starting with "A" dials out to host and port; any other prefix listens
        // on the port and blocks until one peer connects.
        if (connectstring.startsWith("A")) {
            socket = new Socket(ExternalAdapterConnection.getHostFrom(connectstring), ExternalAdapterConnection.getPortFrom(connectstring));
        } else {
            ServerSocket server = new ServerSocket(ExternalAdapterConnection.getPortFrom(connectstring));
            socket = server.accept();
        }

        Connection conn = new ExternalAdapterConnection();
        conn.setLog(log);

        // make sure we can get the database
        rtmapper.startUp();

        // add this class to the connection as requestlistener
        conn.addRequestListener(rtmapper);
        conn.setAgent(ObjValItem.objIdCreate(agentid));
        conn.setAdapter(ExternalAdapterConnection.getIdFrom(connectstring));
        conn.open(socket);
    }

    /**
     * The method starts either a S, A or I connection.
     * 
     * setting up a A connection as follows:
     * 
     * "A 42303:host.example:3002 myfile.log <id-agent> dbhost.example realtimedb someuser xxx"
     * 
     * an S connection as follows:
     * 
     * "S 42303:0 myfile.log <id-agent> dbhost.example realtimedb someuser xxx"
     * 
     * and an I connection as follows:
     * 
     * "I 42303:host.example:3002 myfile.log <id-agent> dbhost.example realtimedb someuser xxx"
     * 
     * @param args the args
     */
    public static void main(String[] args) {
        String connectstring = args[0];
        String logfilename = args[1];
        String agentid = args[2];
        String dbserver = args[3];
        String database = args[4];
        String username = args[5];
        String password = args[6];
        String eprisedb = args[7];

        // Starts as a stderr logger so failures still show up if the binary log file cannot be
        // created.
        LogSink log = new SimpleLogger(System.err);

        try {
            log = new CrmLogger(new BinLogger(new File(logfilename), 1000, 10), CrmCat.getProperties());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        try {
            // user dependent searchpath
            IniProperties.setFilename("gensub.ini");
    
            GensubIniPlatforms.setFiles(new File(GensubContext.getWorkingFolder() + "gensub.ini"), new File(GensubContext.getWorkingFolder() + "../config/mappers"));
            // The literal "+hidden+" means the real user name and password come from the local
            // "blrec" store instead of the command line.
            if (password.equals("+hidden+")) {
                LocalDatabase blrec = new LocalDatabase("blrec");
                ObjValItem key = new ObjValItem();
                key.add(new ObjValItem("Enterprise Database Server Data"));
                username = (String) blrec.get(key).get(0).get(1).getValue();
                password = (String) blrec.get(key).get(0).get(2).getValue();
            }

            // make realtime mapper
            RealtimeMapper rtmapper = new RealtimeMapper(dbserver, database, username, password, eprisedb, log);
    
            makeConnection(rtmapper, connectstring, agentid, log);
        } catch (Exception ex) {
            log.printStackTrace(ex);
        }
    }

    /** Whether the bouncing thread keeps running. */
    private boolean d_bouncing = true;

    /** The bounce thread. */
    private Thread d_bouncer = new Thread(new BouncingThread());

    private static final int MINUTE = 60 * 1000; // 1 min

    /**
     * Bouncing thread, bounces once every minute.
     */
    private class BouncingThread implements Runnable {
        
        /*
         * (non-Javadoc)
         * 
         * @see java.lang.Runnable#run()
         */
        public void run() {
            try {
                while (d_bouncing) {
                    // Use lock on reservoirs to prevent that
                    // the Bouncer singleton is queried by another thread
                    // at a time when it is still under construction.
                    synchronized (d_reservoirs) {
                        Bouncer.getInstance().bounce();
                    }
                    // Sleeping outside the lock lets mapping go on while the bouncer waits.
                    Thread.sleep(MINUTE);
                }
                // Reached only when the flag is cleared without an interrupt; an interrupt skips
                // this clear, which shutDown then does.
                Bouncer.getInstance().clear();
            } catch (InterruptedException ie) {
                d_bouncing = false;
            }
        }
    }

}
