/*
 * Thread that opens its own Oracle connection, obtains a session-unique DBMS_PIPE name (or falls
 * back to "plsql_" plus the catalog), and passes that name to context_package.set_pipename. It
 * then loops on receive_message with a one-second timeout, unpacking each message and logging the
 * trimmed text. The loop ends on goDown, a non-zero, non-timeout return code, or an SQL error. The
 * connection is closed in the finally block once run ends. The pipe name is fixed in the
 * constructor, so start must follow construction.
 */
package nl.cyrofen.rdbms;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Properties;

import nl.cyrofen.cea.logging.LogSink;
import nl.cyrofen.cea.logging.NullLogger;

import oracle.jdbc.driver.OracleDriver;

/**
 * Thread that reads messages from an Oracle DBMS pipe
 * and forwards them to the log.
 */
public class OraPipe extends Thread{
    int piperet;
    boolean cont = true;
    Connection conn = null;
    LogSink log = new NullLogger();
    String pipeName = null;
    String defaultPipeName="";
    
    /** opens its own database connection and determines the pipe name */
    public OraPipe(String connstr, Properties ip, LogSink _log){
        log = _log;
        try {
            DriverManager.registerDriver(new OracleDriver());
            // Credentials are read from the "user" and "password" keys of the given Properties.
            conn = DriverManager.getConnection(connstr,(String)ip.get("user"), (String)ip.get("password"));
            defaultPipeName = "plsql_"+conn.getCatalog();
            
        } catch (SQLException err) {
            // On failure only a warning is logged and conn stays null.
            log.warning("Could not generate new connection");
        }
        
        piperet=0;
        pipeName=getPipeName();
    }
    
    /** retrieves a unique session pipe name, falling back to the default name */
    public String getPipeName() {
        // The name is fetched once and cached; later calls return the same value.
        if (pipeName==null) {
            CallableStatement stmtPipeName = null;
            try {
                String getPipeName = "begin ? := DBMS_PIPE.UNIQUE_SESSION_NAME; end;";
                stmtPipeName = conn.prepareCall(getPipeName);
                stmtPipeName.registerOutParameter(1, Types.CHAR);
                stmtPipeName.execute();
                pipeName = stmtPipeName.getString(1);
            } catch (SQLException err) {
                pipeName = defaultPipeName;
                log.warning("Could not retrieve unique pipename. Defaulting to "+pipeName);
            }
        }
        return pipeName;
    }
    
    /** method that can be called to terminate this thread */
    public void goDown() {
        // Takes effect only after the current receive returns, which the one-second timeout limits
        // to about a second.
        cont = false;
    }
    
    /** reads from the pipe
     */
    public void run() {
        
        String zip = "";
        
        try {
            // The second argument is a one-second timeout, so the loop rechecks cont at least that
            // often; DBMS_PIPE returns 0 for a message and 1 for a timeout.
            String getFromPipe = "begin ? := dbms_pipe.receive_message('"+pipeName+"',1); end;";
            CallableStatement pipeListen = conn.prepareCall(getFromPipe);
            pipeListen.registerOutParameter(1, Types.INTEGER);
            
            String getZip = "begin dbms_pipe.unpack_message(?); end;";
            CallableStatement pipeGetZip = conn.prepareCall(getZip);
            // The out value is fetched as CHAR, which can be blank-padded; hence the trim before
            // logging.
            pipeGetZip.registerOutParameter(1, Types.CHAR);
            
            String setName = "begin context_package.set_pipename('"+pipeName+"'); end;";
            CallableStatement setPipeName = conn.prepareCall(setName);
            
            // The pipe name is passed once, before listening starts.
            setPipeName.execute();
            
            while (cont) {
                try {
                    pipeListen.execute();
                    piperet = pipeListen.getInt(1);
                    switch (piperet) {
                        case 0:    // success, just print it
                            pipeGetZip.execute();
                            zip = pipeGetZip.getString(1);
                            zip = zip.trim();
                            log.message(zip);
                            break;
                        case 1:   // time out, just loop
                            break;
                        default:   // error occured
                            System.out.println("Oracle piping error occured");
                            // Any other return code stops the loop.
                            cont = false;
                    }
                } catch (SQLException sqlEx) {
                    // A read error stops the loop, after which the connection is closed.
                    log.error(AbstractRdbms.exceptionText("error reading pipe " + pipeName + ":\n", sqlEx));
                    cont = false;
                }
            }
        } catch (SQLException sqlEx) {
            log.error(AbstractRdbms.exceptionText("error reading pipe " + pipeName + ":\n", sqlEx));
        } finally {
            try{
                // Runs on every exit path, including setup failure, so the thread's own connection
                // is not left open.
                if ( conn != null )
                    conn.close();
            }catch(SQLException sqlEx){
                System.out.println("could not close connection");
            }
        }
    }
    
}
