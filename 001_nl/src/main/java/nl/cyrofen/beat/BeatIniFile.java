/*
 * Reads and writes ../ini/beat.ini, which holds the repository connection, per-server connect
 * strings, aggregation thresholds and the consolidation timezone. Connect strings live in the
 * server.db2 section as 'host,port,instance' under the name host_instance. A server counts as in
 * use when it is the beat section's server or has a non-empty entry in the servers section. Each
 * write goes through beatIniFileWriter, which reloads the whole file, sets one value and rewrites
 * it. Because of that, later reads through getIniFileProperty see earlier writes. User names and
 * passwords come from a CredentialRetriever rather than from the ini file.
 */
package nl.cyrofen.beat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import nl.cyrofen.beatutil.Util;
import nl.cyrofen.cea.encryption.CryptException;
import nl.cyrofen.cea.encryption.Encrypter;
import nl.cyrofen.gem2beat.BeatException;
import nl.cyrofen.rdbms.Rdbms;
import nl.cyrofen.rdbms.RdbmsException;
import nl.cyrofen.rdbms.RdbmsFactory;
import nl.cyrofen.util.IniProperties;
import nl.cyrofen.util.crmio.CredentialRetriever;
import nl.cyrofen.util.inifile.IniException;
import nl.cyrofen.util.inifile.IniFile;

/**
 *
 * Reads from and writes to the BEAT ini file ../ini/beat.ini
 **/


public class BeatIniFile {

	// Section:
	protected final static String STR_BEAT_SECTION = "beat";
	/**
	 * Section names inside beat.ini.
	 */
	protected final static String STR_SERVERS_SECTION = "servers";
	protected final static String STR_SERVERTYPE_SECTION = "server.db2";
	protected final static String STR_AGGRDATA_SECTION = "aggrdata";
	protected final static String STR_TIMEZONE_SECTION = "timezone";
	

  // Key connection info in beat section
  protected final static String STR_BEAT_KEY = "key";
  protected final static String STR_BEAT_SERVER = "server";
  protected final static String STR_BEAT_USER = "user";
  protected final static String STR_BEAT_PASSWORD = "pwd";
  protected final static String STR_BEAT_DATABASE = "dbase";

  // key data aggr data section
  protected final static String STR_DAYS_DELETE = "daysdelete";
  protected final static String STR_COPY_THRESHOLD = "copy_threshold";
  protected final static String STR_SUMM_THRESHOLD = "summary_threshold";
  /**
   * Fallbacks used by readAggrData when a value is missing or not an integer.
   */
  static final int DAYS_DELETE_DEF = 7;
  static final int COPY_THRESHOLD_DEF = 1000000;
  static final int SUMM_THRESHOLD_DEF = -1;

  protected final static String STR_TZ_OFFSET = "offset";
  protected final static String STR_TZ_NAME = "name";

  // Nr. of parameters for a beat connection:
  public final static int INT_NROF_BEATSECTION_PARAMS = 4;
  // Array indexes for beat connection parameters:
  public final static int INT_BEAT_SERVER = 0, INT_BEAT_USER = 1, INT_BEAT_PASSWORD = 2, INT_BEAT_DATABASE = 3;

  // nr of aggr data parameters
  public final static int INT_NROF_AGGRSECTION_PARAMS = 3;
  /**
   * Positions in the array returned by readAggrData.
   */
  public final static int INT_BEAT_DAYSDELETE =0, INT_COPY_THRESHOLD= 1, INT_SUMM_THRESHOLD = 2;

  public final static int INT_NROF_TZSECTION_PARAMS =2;
  public final static int INT_TZ_OFFSET =0, INT_TZ_NAME=1;

  // Options for getOracleConnectionInfo (tokens of a connect string):
  public final static int INT_ORA_NR_ARGS = 3;
  /**
   * Option values for getOracleConnectionInfo, matching the first, second and third token of a
   * connect string; any other value makes it throw.
   */
  public final static int INT_ORA_SERVER = 1, INT_ORA_PORT = 2, INT_ORA_INSTANCE = 3;

  // Keystore holding the secret key:
  private final static String KEYSTORE = "../bin/beat.dat";
  /**
   * Alias and keystore under which setKey stores the generated secret key.
   */
  private final static String ALIAS = "nl.cyrofen.beat.read";
  private final static String PHRASE = "<keystore-passphrase>";
  

  /**
   *
   * @param msg String
   */
  public static  void log(String msg) {
    // Every message goes both to the engine log and, with a timestamp, to standard output.
    Engine.s_log.message(msg);
    Date dt = new Date();
    System.out.println(dt.toString() + "::BeatIniFile::" + msg);
  }

/**
 *
 * @param msg String
 */
public static void debuglog(String msg){
  // Writes only while Util.debugging() is true.
  if(Util.debugging()){
	log(msg);
  }
}
  /**
   * writes a key, value pair to ../ini/beat.ini
   * @param section String
   * @param key String
   * @param value String
   * @throws BeatException
   */

  public synchronized  static void beatIniFileWriter(String section, String key, String value) throws BeatException {
    // Any I/O or ini parse failure is logged and rethrown as a BeatException.
    String failureStr = "Failure accessing inifile ../ini/beat.ini";
    try {
      // The file is read completely before the FileOutputStream below truncates it, so the whole
      // file is rewritten with one value changed. Writing an empty value is how other methods
      // clear an entry.
      IniFile iniFile = new IniFile(new FileInputStream(new File("../ini/beat.ini")));
			iniFile.setValue(section,key,value);
      PrintWriter out = new PrintWriter(new FileOutputStream(new File("../ini/beat.ini")));
      iniFile.write(out);
      out.close();
    }
    catch (IOException e) {
      log(failureStr + "\n" + e);
      throw new BeatException(failureStr + "\n" + e);
    }
    catch (IniException e) {
      log(failureStr + "\n" + e);
      throw new BeatException(failureStr + "\n" + e);
    }
  }

  /** Reads a single value from an ini file
  * @throws BeatException
   */
	static synchronized String getIniFileProperty(String filename, String section, String key ) throws BeatException{

    IniFile iniFile = null;
		String result = null;
    String errorStr = "Failure accessing inifile "+ filename;
    try {
      // A fresh stream on each call means values written moments earlier are seen. Callers treat a
      // null result as an absent key.
      iniFile = new IniFile(new FileInputStream(new File(filename)));
	  result = iniFile.getValue(section, key);
    }
    catch (IOException e) {
      log(errorStr + "\n" + e);
      throw new BeatException(errorStr + "\n" + e);
    }
    catch (IniException e) {
      log(errorStr + filename + "\n" + e);
      throw new BeatException(errorStr + "\n" + e);
    }
	return result;
  }


/**
 *
 * @throws BeatException
 */
	static boolean isServerUsed(String filename, String connectionName) throws BeatException{

		  // Example: if the beat server is 'db1_ORCL', or servers holds 'db1_ORCL=Y', then
		  // 'db1_ORCL' is in use. Once deleteServerData writes '' there and it is not the beat
		  // server, it is not.
		  return connectionName.equals(getIniFileProperty( filename, STR_BEAT_SECTION, STR_BEAT_SERVER))||
		  (( getIniFileProperty( filename, STR_SERVERS_SECTION, connectionName)!=null)&&
			  !(getIniFileProperty( filename, STR_SERVERS_SECTION, connectionName).equals("")));
		   
		  			
	}

  /**
   * writes connectstring to ../ini/beat.ini after checking it against an existing one
   * @param host String
   * @param port int
   * @param instance String
   * @param user String
   * @param pwd String
   * @throws BeatException
   */
   private synchronized static void writeConnectInfoAndValidate(String host, int port, String instance, String user, String pwd, String dbase)
  throws BeatException {
		String file = "../ini/beat.ini";

	    Engine.s_log.message("Testing inifile " + file);
	    if (!new File(file).exists()) {
	      throw new BeatException("inifile " + file + " does not exist");
	    }
	    IniProperties.setFilename(file);
			int nrOfParams = -1;
	    // Host 'db1', port 1521 and instance 'ORCL' give the name 'db1_ORCL' and the connect
	    // string 'db1,1521,ORCL'.
	    String connectionName = host+"_"+instance;
	    String connectString = host+","+port+","+instance;
			String current_connectstring = getIniFileProperty( file, STR_SERVERTYPE_SECTION, connectionName);

			  // Only an existing, non-empty entry is checked. Such an entry must have exactly
			  // three comma-separated tokens.
			  if (current_connectstring != null && current_connectstring.length() > 0) {
		        // find conflicts:
		        StringTokenizer  tok = new StringTokenizer(current_connectstring, ",");
		        nrOfParams = tok.countTokens();
		        if (nrOfParams != 3) {
		          // should not happen, only when it is very imperfectly edited
	            throw new BeatException(
						"Current connectstring "+ current_connectstring
		             + " does not have correct number of tokens. No changes made.");
						}
						// The host token is skipped; host and instance are already fixed by the
						// connection name, so only the port can differ.
						tok.nextToken();
				int int_existing_port = Integer.parseInt(tok.nextToken());
				// A different port is refused only while the server is in use; an unused entry is
				// overwritten after a warning.
				if (isServerUsed(file, connectionName)){
					if( port != int_existing_port ){
						throw new BeatException("Connection in use. Connectstring "
		        +connectString+" conflicts with current connectstring "+
						 current_connectstring+". No changes made.");
					}
				} else {
					Engine.s_log.warning("Connection "+ connectionName+" already exists but not in use.");
				}
			  }
		   
		  beatIniFileWriter( STR_SERVERTYPE_SECTION, connectionName, connectString);
	}

	/**
	 * Clears the entry by writing an empty value. getOracleConnectionInfo and
	 * writeConnectInfoAndValidate both treat an empty entry as having no connect string.
	 */
	public synchronized static void deleteServerTypeSection(String connectionName) throws BeatException{
		beatIniFileWriter( STR_SERVERTYPE_SECTION, connectionName, "");
	}
  /**
   * @throws BeatException
	 */
  public static void setKey() throws BeatException {
    // The key is generated only while beat.key reads 'unset'. After storing it, the property
    // becomes 'set', so later calls just log. A missing property is an error.
    String file = "../ini/beat.ini";
    String failureStr = "Failure storing secret key.";

    try {
      log("Generating secret key for consolidation");
      if (!new File(file).exists()) {
          throw new BeatException("inifile " + file + " does not exist");
      }
      IniProperties.setFilename(file);
	    log("Reading " + STR_BEAT_SECTION + "." + STR_BEAT_KEY+ " property.");
	    IniProperties props = new IniProperties( STR_BEAT_SECTION,"");
	    String keyString = props.getProperty(STR_BEAT_KEY);
	    if (keyString == null) {
	      throw new BeatException("Error Reading "+STR_BEAT_SECTION+"." + STR_BEAT_KEY+ " property.");
	    } else if (keyString.equals("unset")) {
	          log("Key not generated yet. Generating now.");
	          Encrypter enc = new Encrypter(true);
	          if (enc == null) {
	            throw new BeatException("Error initializing encryption.");
	          } else {
	            // The new key goes into the keystore under ALIAS before the ini file is marked.
	            enc.storeKey(PHRASE, ALIAS, KEYSTORE);
	            log(
	                "Key successfully generated. Updating "+file);
	            beatIniFileWriter( STR_BEAT_SECTION,STR_BEAT_KEY,"set");
	            log("Key set.");
	          }
	    }else{
        log("Key already generated.");
	    }
    } catch (CryptException e) {
      log(failureStr + "\n" + e);
      throw new BeatException(failureStr + "\n" + e);
    }
  }

	/**
	 * Proves the credentials by opening a connection, switching to dbase when one is given, and
	 * closing it; any RdbmsException becomes a BeatException.
	 */
	private static void validateConnection(String connectionName, String user, String pwd, String dbase) throws BeatException{
		log("Testing connection for " + connectionName);
    try {
      Rdbms dbConn = RdbmsFactory.getRdbms(connectionName);
      dbConn.openConnection(user, pwd);
	    if( dbase != null){
	      dbConn.changeDatabase(dbase);
	    }
      dbConn.closeConnection();
      log("Connection data for :" + connectionName + " OK");
    }
    catch (RdbmsException e) {
      log("Invalid connection : "+ connectionName + "." + dbase + ":"+ user);
      throw new BeatException("Invalid connection : "+ connectionName + "." + dbase + ":"+ user);
    }
	}

  private static void validateConnection(
      String connectionName, String user, String pwd) throws BeatException{
	  // Same check without switching database.
	  validateConnection( connectionName, user, pwd, null);
	}


  public static synchronized void writeBeatData(String host, int port, String instance, String user, String pwd, String dbase)
   throws BeatException {
	// Saves the current beat server's connect string and any existing entry under the new name, so
	// both can be restored if the new connection cannot be opened.
	String []connectData = readBeatData();
	String old_connectstring = getIniFileProperty( "../ini/beat.ini", STR_SERVERTYPE_SECTION, connectData[INT_BEAT_SERVER]);
	String new_connectionName = host + "_" + instance;
	String prev_new_connectstring = getIniFileProperty( "../ini/beat.ini", STR_SERVERTYPE_SECTION, new_connectionName);

  // Writes the new connect string, or throws on a port conflict before anything else changes.
  writeConnectInfoAndValidate(host, port, instance, user, pwd, dbase);
   //  test for consolidation schema
    try{
			(RdbmsFactory.getRdbms( new_connectionName)).openConnection(user,pwd);
		}catch (RdbmsException e){
			  // Rollback: the new name gets its earlier string back, or is cleared if it had none.
			  // The old beat server's entry is restored too, which matters when it shares the new
			  // host_instance name and was just overwritten.
			  if(prev_new_connectstring != null)
			      beatIniFileWriter(STR_SERVERTYPE_SECTION,new_connectionName,prev_new_connectstring);
			  else
			      deleteServerTypeSection(new_connectionName);
				if(old_connectstring != null)
			      beatIniFileWriter(STR_SERVERTYPE_SECTION,connectData[INT_BEAT_SERVER],old_connectstring);
				throw new BeatException("Failure writing connection for server\n" + new_connectionName);
			}
			// consolidation data valid: write to beat section
			beatIniFileWriter( STR_BEAT_SECTION, STR_BEAT_SERVER, new_connectionName);
			beatIniFileWriter( STR_BEAT_SECTION, STR_BEAT_DATABASE, dbase);
			log("Storing connection " + new_connectionName +"."+ dbase);

}

  /**
   * Reads [Beat] section of ini file ini/beat.ini = repository database
   * @return String[4] = server, user, password, database
   */
  public static String[] readBeatData() throws BeatException {
    // Server and database come from the beat section; user and password come from the
    // CredentialRetriever at ../../Server/run.
    String[] params = new String[INT_NROF_BEATSECTION_PARAMS];
		String iniFile = "../ini/beat.ini";

    log("Reading [" + STR_BEAT_SECTION + "] section from ../ini/beat.ini");
    // The file name is static state in IniProperties, so it is set before each IniProperties is
    // built.
    IniProperties.setFilename(iniFile);
    IniProperties props = new IniProperties(STR_BEAT_SECTION, "");
    CredentialRetriever connInfo = new CredentialRetriever("../../Server/run");
		params[INT_BEAT_SERVER] = props.getProperty(STR_BEAT_SERVER);
    params[INT_BEAT_USER] = connInfo.getUser();
    params[INT_BEAT_PASSWORD] = connInfo.getPassword();
    params[INT_BEAT_DATABASE] = props.getProperty(STR_BEAT_DATABASE);
    return params;
  }

    // Read an integer property from the supplied IniProperties obj and the supplied property name,
    // falling back to the default value when it cannot be parsed
    protected static int getIntProperty( IniProperties props, String propName, int defaultVal ) {

       // A missing value (null) and a non-numeric one both raise NumberFormatException and fall
       // back to the default; for example, copy_threshold=abc gives 1000000.
       String propQualifiedName = IniProperties.getFilename() + "." + propName;
       String strVal = null;
       int retval = -1;
       try {
          strVal = props.getProperty( propName );
          Util.debug("Read property '" + propQualifiedName + "' : " + strVal );
          retval = new Integer( strVal ).intValue();
          log( "Read property '" + propQualifiedName+"' : " + retval );
       } catch ( NumberFormatException e) {
          log( "Could not read property '" + propQualifiedName+"', defaulting to "+defaultVal );
          retval = defaultVal;
       }
       return retval;
    }




  /**
   * Reads [aggrdata] section of ini file ini/beat.ini = days to delete, copy and summary thresholds
   * @return String[3] = daysdelete, copy threshold, summary threshold
   */
  public static String[] readAggrData() throws BeatException {
   // Values are filled in a different order than their indexes, but each index fixes its position:
   // daysdelete 0, copy 1, summary 2. Any failure is rethrown as a BeatException.
   String[] params = new String[INT_NROF_AGGRSECTION_PARAMS];
		try {
			String iniFile = "../ini/beat.ini";
			log("Reading [" + STR_AGGRDATA_SECTION + "] section from ../ini/beat.ini");
			IniProperties.setFilename(iniFile);
			IniProperties props = new IniProperties(STR_AGGRDATA_SECTION, "");
			params[INT_COPY_THRESHOLD] = String.valueOf(getIntProperty(props, STR_COPY_THRESHOLD, COPY_THRESHOLD_DEF));
			params[INT_SUMM_THRESHOLD] = String.valueOf(getIntProperty(props, STR_SUMM_THRESHOLD, SUMM_THRESHOLD_DEF));
			params[INT_BEAT_DAYSDELETE] = String.valueOf(getIntProperty(props, STR_DAYS_DELETE, DAYS_DELETE_DEF));
	  }
	  catch (Exception imfe) {
		  log("Failure reading consolidation connection");
		  throw new BeatException(imfe.getMessage());
	  }
    return params;
	}

	
  /**
   *
   * @param host String
   * @param port int
   * @param instance String
   * @param user String
   * @param pwd String
	 * @throws BeatException
   */
  public static synchronized  void writeServerData(String host, int port, String instance, String user, String pwd)
	throws BeatException {
	// The connect string is written first, and only then is the server marked 'Y' in servers. A
	// port conflict therefore leaves the servers section unchanged.
	writeConnectInfoAndValidate( host, port, instance,  user,  pwd, null);
  String connectionName = host + "_" + instance;
	beatIniFileWriter( STR_SERVERS_SECTION, connectionName, "Y");
  }

  /**
   *Reads userids and passwords for a connection
   */
  public synchronized static List readServerData(String server ) throws BeatException {

    // Always a single entry of server, user and password; the credentials come from the same
    // retriever whatever the server.
    List serverData = new ArrayList();
    CredentialRetriever connInfo = new CredentialRetriever("../../Server/run");
    String[] srv_and_credentials = new String[3];
      srv_and_credentials[0] = server;
      srv_and_credentials[1] = connInfo.getUser();
      srv_and_credentials[2] = connInfo.getPassword();
     serverData.add( srv_and_credentials );
   return serverData;
  }


	public synchronized static void deleteServerData(String host, int port, String instance, String user, String pwd)
	throws BeatException {
    String connectionName = host + "_" + instance;

    log("Testing inifile " + "../ini/beat.ini");
    if (!new File("../ini/beat.ini").exists()) {
      throw new BeatException("inifile " + "../ini/beat.ini" + " does not exist");
    }

    IniProperties.setFilename( "../ini/beat.ini");
    // Credentials are checked before anything is written, so a failed check leaves the file
    // unchanged.
    validateConnection( connectionName, user, pwd);

	IniProperties.setFilename( "../ini/beat.ini");
	beatIniFileWriter( STR_SERVERS_SECTION, connectionName, "");
	// The connect string is cleared only when the server is not also the beat server.
	if( !isServerUsed( "../ini/beat.ini", connectionName)){
		deleteServerTypeSection( connectionName);
	}
   }

   /**
    * Returns one token of a stored connect string; for example, 'db1,1521,ORCL' with option 2
    * returns '1521'. A missing or empty entry throws.
    */
   public synchronized static String getOracleConnectionInfo(int option, String connectionName)
   throws BeatException{

	   String result ="";
		debuglog("Testing inifile " + "../ini/beat.ini");
		if (!new File("../ini/beat.ini").exists()) {
		  throw new BeatException("inifile " + "../ini/beat.ini" + " does not exist");
		}
		IniProperties.setFilename("../ini/beat.ini");
		String old_connectstring = getIniFileProperty( "../ini/beat.ini", STR_SERVERTYPE_SECTION, connectionName);

		if (old_connectstring != null && old_connectstring.length() > 0 ) {
		    // find conflicts:
		    StringTokenizer  tok = new StringTokenizer(old_connectstring, ",");
		    int nrOfParams = tok.countTokens();
			debuglog("  Found " + nrOfParams + " in connect string '" + old_connectstring);
		    if (nrOfParams != 3) {
		      throw new BeatException( "Connectstring "+ old_connectstring + " does not have the correct number of tokens.");
		      }
			String old_host = tok.nextToken();
			String old_port = tok.nextToken();
			String old_instance = tok.nextToken();

			switch (option){
				case INT_ORA_SERVER:
					result = old_host;
					break;
				case INT_ORA_PORT:
					result = old_port;
					break;
				case INT_ORA_INSTANCE:
					result = old_instance;
					break;
				default:
					throw new BeatException( "getOracleConnectionInfo():: invalid option '" + option + "'");
			}

		}
		else {
		     log("No connect string found for '"  + connectionName +"' in file " + "../ini/beat.ini" );
			 throw new BeatException( "getOracleConnectionInfo():: No connect string found for '"
			 													+ connectionName 	+"' in file " + "../ini/beat.ini" );
		}
	   return result;
   }

   public synchronized static int getTimezoneOffset()
   	throws BeatException {
 	    int result = 0;
		
		log("Reading [" + STR_TIMEZONE_SECTION + "] section from ../ini/beat.ini");
    	IniProperties.setFilename("../ini/beat.ini");
	    IniProperties props = new IniProperties( STR_TIMEZONE_SECTION , "");
    	String offsetString = props.getProperty( STR_TZ_OFFSET );
		String tzName = props.getProperty( STR_TZ_NAME );

		if( offsetString == null || offsetString.equals("") ){
		     throw new BeatException( "getTimezoneOffset()::No timezone offset found in file " + "../ini/beat.ini" );
		}
		// Removes a leading '+' only; without one, the optional pattern matches empty text at the
		// start and nothing changes.
		offsetString = offsetString.replaceFirst("[+]?", ""); // Replace the + if present
		try{
			int hour = 0, minute = 0;

			// Splits on h/H/m/M: '05h30' gives hour 5 and minute 30, and '3' gives hour 3 only.
			StringTokenizer offsetSt 	= new StringTokenizer( offsetString, "hHmM");
			hour = Integer.parseInt( offsetSt.nextToken() );
			if( offsetSt.hasMoreTokens() ){
				minute = Integer.parseInt( offsetSt.nextToken() );
			}
			// Only the hour token carries a '-', so the minutes are negated separately; '-5h30'
			// gives -5 hours plus -30 minutes.
			result = Util.hourToMillis( hour ) + Util.minuteToMillis( offsetString.startsWith("-") ? -minute : minute );
		}catch( NumberFormatException nfe ){
			throw new BeatException( "getTimezoneOffset()::Invalid value '"
			+ offsetString + "' for property " + STR_TIMEZONE_SECTION + "." + STR_TZ_OFFSET
			+ " in file" + "../ini/beat.ini" );
		}
		log( "Consolidation Timezone :  '" + tzName + "', " + offsetString + " (" + result + " ms)" );
    return result;
   }

}
