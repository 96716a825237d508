/*
 * Creates Rdbms instances by server name from ini configuration. The servertypes list maps each
 * type to an "implementation class, JDBC driver class" value; init loads it once, registers each
 * driver it can load and logs the result. getRdbms looks the name up in each type's server.<type>
 * list, instantiates the first matching type's implementation class and hands it the details
 * through setConnectInfo. An instance given to forceRdbms bypasses all of this, and setLogSink
 * replaces the log that new instances receive.
 */
package nl.cyrofen.rdbms;

import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Set;

import nl.cyrofen.cea.logging.LogSink;
import nl.cyrofen.cea.logging.NullLogger;
import nl.cyrofen.util.IniProperties;

public class RdbmsFactory
{
	/**
	 * Passed to IniProperties with each ini name.
	 */
	private static final String STR_CLASS = "nl.cyrofen.rdbms.RdbmsFactory";

	/**
	 * Loaded on the first init call and shared by every later lookup; keys are type names.
	 */
	protected static IniProperties s_ipServerTypes = null;



	/**
	 * Trimmed text before the first comma, e.g. "a.B, c.D" gives a.B. Null input or no comma gives
	 * null, not the whole string.
	 */
	protected final static String getFirst (String str) {
		String strResult = null;
		if (str != null) {
			int iSep = str.indexOf (',');
			if (iSep >= 0) {
				strResult = str.substring (0, iSep).trim ();
			}
		}
		return strResult;
	}

	/**
	 * Trimmed text after the first comma, e.g. "a.B, c.D" gives c.D and "a,b,c" gives b,c. Null
	 * input or no comma gives null.
	 */
	protected final static String getSecond (String str) {
		String strResult = null;
		if (str != null) {
			int iSep = str.indexOf (',');
			if (iSep >= 0) {
				strResult = str.substring (iSep + 1, str.length ()).trim ();
			}
		}
		return strResult;
	}

	/**
	 * Does its work only while s_ipServerTypes is null. A driver class that cannot be found is
	 * logged as not loaded and skipped. A failure to instantiate, access or register a driver
	 * throws RdbmsException, and so does an empty type list.
	 */
	protected final static void init (String strClass) throws RdbmsException {
		if (s_ipServerTypes == null) {
			try {
				s_ipServerTypes = new IniProperties ("servertypes", strClass);
				Enumeration eTypes = s_ipServerTypes.keys ();
				while (eTypes.hasMoreElements ()) {
					String strType  = (String) eTypes.nextElement ();
					String strValue = s_ipServerTypes.getProperty (strType);
					if (strValue != null) {
						strValue = strValue.trim ();
						String strDriver = getSecond (strValue);
						Driver d = null;
						try {
							if (strDriver != null) {
								d = (Driver) Class.forName (strDriver).newInstance ();
							}
							if (d != null) {
								DriverManager.registerDriver (d);
							}
						} catch (ClassNotFoundException exCNF) { d = null; }
						s_log.warning (new StringBuffer ()
										.append (" type: ")
										.append (strType)
										.append (" driver: ")
										.append (strDriver)
										.append (" ")
										.append (d == null ?
												"not " :
												new StringBuffer ()
												.append ("v")
												.append (d.getMajorVersion ())
												.append (".")
												.append (d.getMinorVersion ())
												.append (" ")
												.toString ())
										.append ("loaded")
										.toString ());
					}
				}
			} catch (InstantiationException ex) {
				throw new RdbmsException (new StringBuffer ()
											.append ("Driver could not be Instantiated: ")
											.append (ex)
											.toString ());
			} catch (IllegalAccessException ex) {
				throw new RdbmsException (new StringBuffer ()
											.append ("Class '")
											.append (strClass)
											.append ("' or its nullary constructor ")
											.append ("is not accessible:\n")
											.append (ex)
											.toString ());
			} catch (SQLException ex) {
				throw new RdbmsException (new StringBuffer ()
											.append ("SQL exception occurred: ")
											.append (ex)
											.toString ());
			}
			if (s_ipServerTypes == null) {
				throw new RdbmsException ("unable to read list of server types");
			}
			if (s_ipServerTypes.size () == 0) {
				throw new RdbmsException ("empty list of server types");
			}
		}
	}

	/**
	 * Types are tried in the order of s_ipServerTypes.keys(), and the first type whose list holds
	 * the name ends the loop. Errors from instantiation or setConnectInfo propagate at once
	 * instead of trying the next type. If no list holds the name, the message lists every known
	 * server name.
	 */
	public static Rdbms getRdbms (String strServerName)
            throws RdbmsException
	{

		// A forced instance is returned for any name, even null, and init is skipped.
		if (s_forcedRdbms != null)
			return s_forcedRdbms;

		if (strServerName == null) {
			throw new RdbmsException (new StringBuffer ()
										.append ("no name of desired server given: ")
										.append (strServerName)
										.toString ());
		}
		init (STR_CLASS );

		Rdbms rdbms = null;

		// find name of desired server type
		Enumeration eTypes = s_ipServerTypes.keys ();
		while (eTypes.hasMoreElements () && (rdbms == null)) {
			String strType  = (String) eTypes.nextElement ();
			String strValue = s_ipServerTypes.getProperty (strType);

			// find server in list
			IniProperties ipServers = getServerNames (strType);

			// Case is ignored for the name lookup, set through a static method of IniProperties
			// rather than on ipServers.
			IniProperties.setIgnoreCase (true);
			String strServerDetails = ipServers.getProperty (strServerName);
			if (strServerDetails != null) {
				if (strValue != null) {
					strValue = strValue.trim ();
					strServerDetails = strServerDetails.trim ();

					// instantiate rdbms
					String strRdbmsClass = getFirst (strValue);
					try {
						rdbms = (Rdbms) Class.forName (strRdbmsClass).newInstance ();
                                                // The log sink is set before setConnectInfo, whose
                                                // validation errors are rethrown unchanged.
                                                rdbms.setLogSink (s_log);
						rdbms.setConnectInfo (strServerName, strType, strServerDetails);
					} catch (RdbmsException exRdbms) {
						throw exRdbms;
					} catch (InstantiationException ex) {
						throw new RdbmsException (new StringBuffer ()
													.append ("Unable to instanciate Driver ")
													.append (strRdbmsClass)
													.append (" for ")
													.append (strServerName)
													.append ("(")
													.append (strType)
													.append (") : ")
													.append (ex)
													.toString ());
					} catch (IllegalAccessException ex) {
						throw new RdbmsException (new StringBuffer ()
													.append ("Class '")
													.append (strRdbmsClass)
													.append ("' or its nullary constructor ")
													.append ("is not accessible:\n")
													.append (ex)
													.toString ());
					} catch (ClassNotFoundException ex) {
						throw new RdbmsException (new StringBuffer ()
													.append ("No class '")
													.append (strRdbmsClass)
													.append ("' found for ")
													.append (strServerName)
													.append ("(")
													.append (strType)
													.append (") : ")
													.append (ex)
													.toString ());
					}
				}
			}
		}
		if (rdbms == null) {
			throw new RdbmsException (new StringBuffer ()
										.append ("no specification of server ")
										.append (strServerName)
										.append (" in ")
										.append (getServerNames ())
										.toString ());
		}
		return rdbms;
	}

	/**
	 * Reads the list named server.<type>, e.g. server.oracle for type oracle; a new IniProperties
	 * is built on each call.
	 */
	protected final static IniProperties getServerNames (String strType) {
		return new IniProperties (new StringBuffer ()
										.append ("server")
										.append (".")
										.append (strType)
										.toString (),
								  STR_CLASS);
	}

	/**
	 * Merges every type's server list. A name defined under several types is logged and the later
	 * entry overwrites the earlier one, so the returned set holds each name once.
	 */
	public final static Set getServerNames ()
		throws RdbmsException
	{
		Properties pAll = null;
		try {
			// read lists of all server names per type
			init (STR_CLASS);
			pAll = new Properties ();
			Enumeration eTypes = s_ipServerTypes.keys ();
			while (eTypes.hasMoreElements ()) {
				String strType = (String) eTypes.nextElement ();
				Properties pServers = getServerNames (strType);
				Enumeration eServers = pServers.keys ();
				while (eServers.hasMoreElements ()) {
					String strServerName    = (String) eServers.nextElement ();
					String strServerDetails = new StringBuffer ()
													.append (strType)
													.append (pServers.getProperty (strServerName))
													.toString ();
					if (pAll.containsKey (strServerName)) {
						s_log.warning (new StringBuffer ()
														.append (" server ")
														.append (strServerName)
														.append (" already defined ( ")
														.append (strServerName)
														.append (" / ")
														.append (pAll.getProperty (strServerName))
														.append (" )")
														.toString ());
					}
					pAll.put (strServerName, strServerDetails);
				}
			}
		} catch (RdbmsException exRdbms) { throw exRdbms; }
		return pAll.keySet ();
	}
        
        /**
         * Defaults to a NullLogger. setLogSink ignores null and otherwise stores the local sink
         * derived from the given one.
         */
        protected static LogSink s_log = new NullLogger();
        public static void setLogSink (LogSink ls)
        {
            if (ls != null) {
                s_log = ls.getLocalLogSink (CrmCat.getProperties());
            }            
        }
        
        /**
         * Package-visible. Once set, getRdbms returns this instance on every call until it is set
         * back to null.
         */
        static Rdbms s_forcedRdbms = null;
        public static void forceRdbms (Rdbms rdbms)
        {
            s_forcedRdbms = rdbms;
        }
}
