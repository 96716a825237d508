/*
 * Oracle implementation of the Rdbms operations. It turns a comma-separated address, port and
 * instance into a thin-driver JDBC URL. It returns Oracle SQL fragments (nvl, to_date, to_char
 * masks, months_between, trunc, DECODE, the (+) join marker, ||) as strings for callers to splice
 * into queries. It also runs schema switches, metadata lookups, collection parameters and function
 * calls that return cursors. setConnectInfo must run before getConnectionString or openConnection,
 * because both build on the three fields it fills. The connection, current schema, prefix table
 * and log are inherited fields shared by these methods.
 */
package nl.cyrofen.rdbms;

import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import oracle.jdbc.driver.OracleConnection;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;

public class Oracle extends AbstractRdbms
    implements Rdbms
{

	/**
	 * Start of every URL built by getConnectionString; address, port and instance follow,
	 * separated by colons.
	 */
	public static final String JDBC_PREFIX = "jdbc:oracle:thin:@";

    private static final String SQL_ISNULL   =  "nvl";
    private static final String SQL_TODATE   =  "to_date";
	private static final String SQL_TERMINATOR = "/";
	/**
	 * Used by toDate for to_date and by sqlDateToChar for to_char, so dates go in and come out
	 * with one mask.
	 */
	private static final String SQL_DATEMASK2 = "YYYY-MM-DD HH24:MI:SS";
	private static final String SQL_SYSDATE= "sysdate";

	/**
	 * Indexed by getDays, with 0 for Monday through 6 for Sunday.
	 */
	private static final String DAYSARR[]={"Mon","Tue","Wed","Thu","Fri","Sat","Sun"};
	private static final String SQL_CONCAT = "||";

	private static final String SQL_JOIN = "(+)";

	/**
	 * Placeholder schema used by the prefix getters while changeDatabase has not set one. Its own
	 * trailing period is kept, so the table form reads &&DATABASE.. before the prefix.
	 */
	protected static final String STR_DEFAULT_DATABASE = "&&DATABASE.";

	/**
	 * Filled by setConnectInfo from the first three comma-separated tokens; null until then.
	 */
	String d_strServerAddress = null;
    String d_strServerPort = null;
    String d_strServerInstance = null;

	public Oracle ()
	{

	}

	/**
	 * Pairs of prefix key and table-name prefix, copied into s_pPrefix by readPrefix. The keys epr
	 * and ead map to an empty prefix.
	 */
	protected static final String[][] STR_ORACLE_PREFIXES = {
		{ STR_GEM,    STR_GEM + "_" },
		{ STR_EPR,    "" },
		{ STR_G2B,    STR_G2B + "_" },
		{ STR_EVC,    STR_EVC + "_" },
		{ STR_EADMIN, "" },
        { STR_SECURE, "s" }
	};

	/**
	 * Splits the details on commas and trims each token. For example, "dbhost, 1500 ,inst" gives
	 * address dbhost, port 1500 and instance inst, and tokens past the third are ignored. Each
	 * missing piece is passed through addMessage, so one RdbmsException names every gap; an empty
	 * string reports all three.
	 */
	public void setConnectInfo (String strServerName, String strServerType, String strServerDetails)
		throws RdbmsException
	{
		super.setNameType (strServerName,strServerType);
		StringTokenizer stDetails = new StringTokenizer (strServerDetails, ",");
		if (stDetails.hasMoreTokens ())
			d_strServerAddress = stDetails.nextToken ().trim ();
		if (stDetails.hasMoreTokens ())
			d_strServerPort = stDetails.nextToken ().trim ();
		if (stDetails.hasMoreTokens ())
			d_strServerInstance = stDetails.nextToken ().trim ();

		String strErr = null;
		if (isNullOrEmpty (d_strServerAddress))
			strErr = addMessage (strErr, "no server address");
		if (isNullOrEmpty (d_strServerPort))
			strErr = addMessage (strErr, "no server port");
		if (isNullOrEmpty (d_strServerInstance))
			strErr = addMessage (strErr, "no server instance");
		if (strErr != null) {
			throw new RdbmsException (strErr);
		}
	}

	protected String getConnectionString ()
	{
		return new StringBuffer ()
			.append (JDBC_PREFIX)
                    .append (d_strServerAddress)
                    .append (":")
                    .append (d_strServerPort)
                    .append (":")
                    .append (d_strServerInstance)
                    .toString ();
	}

	/**
	 * strType is ignored; every call writes the same fixed pairs over the same keys.
	 */
	protected void readPrefix (String strType)
		throws RdbmsException
	{
		for (int i = 0; i < STR_ORACLE_PREFIXES.length; i++)
			s_pPrefix.setProperty (STR_ORACLE_PREFIXES[i][0],
			STR_ORACLE_PREFIXES[i][1]
			);
	}

	public String getTerminator() {
		return SQL_TERMINATOR;
	}

	public final String isNull () {
		return SQL_ISNULL;
	}

	/**
	 * Calendar.MONTH is zero-based, so one is added. Fields are not zero-padded: month index 2,
	 * day 5 at 9:07:02 produces to_date('<year>/3/5 9:7:2','YYYY-MM-DD HH24:MI:SS').
	 */
	public final String toDate (Calendar calendar) {

		String timestamp = new StringBuffer ()
			.append(calendar.get(Calendar.YEAR))
				.append ("/")
				.append(calendar.get(Calendar.MONTH) + 1)
				.append ("/")
				.append(calendar.get(Calendar.DAY_OF_MONTH))
				.append (" ")
				.append(calendar.get(Calendar.HOUR_OF_DAY))
				.append (":")
				.append(calendar.get(Calendar.MINUTE))
				.append (":")
				.append(calendar.get(Calendar.SECOND))
				.toString ();

		return new StringBuffer ()
				.append (SQL_TODATE)
				.append ("('")
				.append (timestamp)
				.append ("','")
				.append (SQL_DATEMASK2)
				.append ("')")
				.toString ();
	}

	/**
	 * The argument goes in unquoted, so it must already be a SQL string expression, e.g. '08:30'
	 * gives to_date('08:30','hh24:mi').
	 */
	public String toDateHourMin (String calendar)
	{
		return new StringBuffer ()
				.append (SQL_TODATE)
				.append ("(")
				.append (calendar)
				.append(",'")
				.append ("hh24:mi")
				.append ("')")
				.toString ();

	}

	/**
	 * Rejects a null or empty name before using the connection. The name is appended unquoted to
	 * ALTER SESSION SET CURRENT_SCHEMA. d_strDatabase changes only after that statement succeeds,
	 * so a failure leaves the recorded schema as it was.
	 */
	public void changeDatabase (Connection conn, String strDatabase)
		throws RdbmsException
	{
		if(isNullOrEmpty (strDatabase))
			throw new RdbmsException (new StringBuffer ()
										.append ("incorrect database")
										.append (" : ")
										.append (strDatabase)
										.toString ());
		Statement stmt = null;
		try {
			stmt = conn.createStatement ();
			stmt.executeUpdate (new StringBuffer ()
										.append ("ALTER SESSION SET CURRENT_SCHEMA")
										.append ("=")
										.append (strDatabase)
										.toString ());
			d_strDatabase = strDatabase;
		} catch (SQLException exSql) {
			throw new RdbmsException (exceptionText ("unable to establish connection: ", exSql));
		}
		// A failure to close is logged, not thrown, so the schema change still stands.
		try { if(stmt != null) stmt.close (); }
	   	catch (SQLException exSqlClose) { 
			try{
				stmt.close();
			}catch(SQLException e){
				d_log.message("Statement already closed");
			}
			d_log.printStackTrace (exSqlClose);
		}
		stmt = null;
	}

	/**
	 * Needs an open connection and reads schema names from column 1 of getSchemas; no schemas
	 * gives an empty list. On SQLException the result set is closed if it can be, and the error
	 * becomes an RdbmsException.
	 */
	public List getAllDatabases ()
		throws RdbmsException
	{
		checkConnection ();
		ResultSet schemas = null;
		try {
			DatabaseMetaData metadata = d_connection.getMetaData ();
			schemas = metadata.getSchemas ();
			List vSchemas = new Vector ();
			while (schemas.next ())
				vSchemas.add (schemas.getString (1));
			schemas.close ();
			return vSchemas;
		}
		catch (SQLException e) {
			try{
				if (schemas != null)
					schemas.close();
			}catch(SQLException err){
				d_log.warning("ResultSet could not be closed correctly");
			}
			throw new RdbmsException (new StringBuffer ()
										.append ("unable to determine databases: ")
										.append (e)
										.toString ());
		}
	}

	/**
	 * Both names must be non-null and are upper-cased, because Oracle stores unquoted identifiers
	 * in upper case. Null catalog and type filters match any catalog and table type.
	 */
	protected final boolean isTable (DatabaseMetaData dbmd, String strDatabase, String strTable)
		throws SQLException
	{
		ResultSet rs = null;
		boolean b = false;
		try {
			rs = dbmd.getTables (null, strDatabase.toUpperCase (), strTable.toUpperCase (), null);
			b = rs.next ();
			rs.close ();
			return b;
		}
		catch (SQLException e) { 
			try{
				if (rs != null)
					rs.close();
			}catch(SQLException err){
				d_log.message("Statement already closed");
			}
			throw e;
		}
	}


	/**
	 * The element source is chosen in order: getValue, which must be a List, then getIntArray,
	 * then getStrArray. If all three are null, an RdbmsException is thrown. Any SQLException from
	 * the descriptor lookup or from ARRAY construction is also wrapped as an RdbmsException.
	 */
	public Array handleArrayParam (InParam inParam) throws RdbmsException
	{

	    ARRAY arrParm = null;

        try {
            ArrayDescriptor comboixDesc = ArrayDescriptor.createDescriptor (inParam.getDescriptor(), d_connection);

            Object oParameter = inParam.getValue();
            int[] intArray = inParam.getIntArray();
            String[] strArray = inParam.getStrArray();

            if (oParameter != null)
            {
     	        arrParm = new ARRAY (comboixDesc, d_connection, ((List) oParameter).toArray ());
            }
            else
            {
                if (intArray != null)
  		            arrParm = new ARRAY (comboixDesc, d_connection, intArray );
                else if (strArray != null)
    	          	arrParm = new ARRAY (comboixDesc, d_connection, strArray );
                else
                    throw new RdbmsException ("handleArrayParam::null-objects encountered ");
            }

        }
        catch (SQLException e)
        {
            throw new RdbmsException (new StringBuffer ()
									.append ("Descriptor does not name known array type: ")
									.append (e)
									.toString ()	);
        }
        return arrParm;
	}

	/**
	 * Null params go to the one-argument getResultSet. A query with a ? anywhere goes to
	 * handlePreparedStatement. Anything else is wrapped by buildQuery into a { ? = call ...}
	 * escape. Any SQLException closes the call and is rethrown with the query text and the
	 * original cause.
	 */
	public ResultSet getResultSet(String strQuery, List vInParams)
		throws RdbmsException
	{
		checkConnection ();
        ResultSet rsResult = null;

        CallableStatement call = null;
		try {
			if(vInParams == null) {
      			return getResultSet(strQuery);
        	}
         	if(strQuery.indexOf("?") >= 0) {
         	    rsResult = handlePreparedStatement(strQuery,vInParams);
         	} else {
         		String strStatement = new StringBuffer()
									.append("{ ? = call ")
									.append(buildQuery (strQuery, vInParams))
									.append("}")
									.toString();
				call = d_connection.prepareCall (strStatement);
				// Parameter 1 is the function's return value, which getObject(1) then reads as a
				// ResultSet.
				call.registerOutParameter (1, -10);
				call.execute ();
				// The call stays open, because closing it would close the returned cursor.
				rsResult = (ResultSet)call.getObject (1);
			}
		 	return rsResult;
		}

		catch (SQLException e) {
			try{
				if (call != null)
					call.close ();
			}catch(SQLException err){
				d_log.message("Statement already closed");
			}
			throw (RdbmsException)(new RdbmsException (
									 new StringBuffer ()
									 .append ("Error executing SQL-query:")
									 .append ("\n")
									 .append (strQuery)
									 .append ("\n")
									 .append (e.toString ())
									 .toString ()))
				.initCause (e);

		}
	}






	/**
	 * Joins schema and table prefix with a dot, e.g. schema sales gives sales. followed by
	 * getTablePrefix(prefixType).
	 */
	public String getDatabaseTablePrefix (String prefixType) throws RdbmsException {

		if(d_strDatabase == null)
			return new StringBuffer()
							.append( STR_DEFAULT_DATABASE)
							.append( "." ).append( super.getTablePrefix( prefixType ) )
							.toString();
		else
			return new StringBuffer()
							.append( d_strDatabase )
							.append( "." ).append( super.getTablePrefix( prefixType ) )
							.toString();
	}

	/**
	 * Same choice as getDatabaseTablePrefix, but joined with an underscore, e.g. sales_ followed
	 * by the constraint prefix.
	 */
	public String getDatabaseConstraintPrefix( String prefixType )
	    throws RdbmsException
	{
		if(d_strDatabase == null)
			return new StringBuffer()
							.append( STR_DEFAULT_DATABASE ).append( "_" )
							.append( super.getConstraintPrefix( prefixType ))
							.toString();

		else
			return new StringBuffer()
							.append( d_strDatabase ).append( "_" )
							.append( super.getConstraintPrefix( prefixType ))
							.toString();
	}

	/**
	 * Shared by the sqlDateTo* methods, with both arguments inserted as they are:
	 * sqlDateToWeek("d") gives to_char(d,'IW').
	 */
	protected String sqlDateTo (String strDay, String strPart)
	{
		return new StringBuffer ()
								.append ("to_char(")
								.append (strDay)
								.append (",'")
								.append (strPart)
								.append ("')")
								.toString ();
	}

	public String sqlDateToChar (String strDay)
	{
		return sqlDateTo (strDay, SQL_DATEMASK2);
	}

	public String sqlDateToHourMin (String strDay)
	{
		return sqlDateTo (strDay, "hh24:mi");
	}

	public String sqlDateToWeekDay (String strDay)
	{
		// Oracle's D day number depends on the session's territory setting.
		return sqlDateTo (strDay, "D");
	}

	public String sqlDateToWeekDayName (String strDay)
	{
		return sqlDateTo (strDay, "Dy");
	}

	public String sqlDateToWeekDayNameHourMin (String strDay)
	{
		return sqlDateTo (strDay, "Dy/hh24:mi");
	}

	public String sqlDateToDay (String strDay)
	{
		return sqlDateTo (strDay, "DD");
	}

	public String sqlDateToWeek (String strDay) {
		// IW is the ISO week number, 1 to 53.
		return sqlDateTo (strDay, "IW");
	}

	public String sqlDateToMonth (String strDay)
	{
		return sqlDateTo (strDay, "MM");
	}

	public String sqlDateToYear (String strDay)
	{
		return sqlDateTo (strDay, "YYYY");
	}

	public String sqlDateToHour (String strDay)
	{
		return sqlDateTo (strDay, "HH24");
	}

	/**
	 * Subtracting Oracle dates yields days, fractions included, so the result is positive when
	 * strDay2 is later.
	 */
	public String sqlDateDifferenceDays (String strDay1, String strDay2)
	{
		return new StringBuffer ()
				.append ("(")
				.append (strDay2)
				.append ("-")
				.append (strDay1)
				.append (")")
				.toString ();
	}

	public String sqlMonthsBeforeSysdate (String strDay1)
	{
		return new StringBuffer ()
				.append ("months_between(sysdate,")
				.append (strDay1)
				.append (")")
				.toString ();
	}

	public String sqlSysdate ()
	{
		return SQL_SYSDATE;
	}

	public String toChar (String str)
	{
		return new StringBuffer ()
							.append ("to_char(")
							.append (str)
							.append (")")
							.toString ();
	}

	public String getConcatenate ()
	{
		return SQL_CONCAT;
	}

	/**
	 * An index outside 0 to 6 throws ArrayIndexOutOfBoundsException.
	 */
	public String getDays (int numb)
	{
		return DAYSARR[numb];
	}

	/**
	 * Maps Rdbms language keys to Oracle NLS_LANGUAGE values; only STR_LAN_AMERICAN is mapped.
	 */
	private static final Map LAN = new Hashtable ();
	static  {
		LAN.put (Rdbms.STR_LAN_AMERICAN, "AMERICAN");
	}


	/**
	 * The statement runs through the given rdbms, so the change applies to that object's session;
	 * a failure is only logged.
	 */
	public void changeLanguage (String lang, Rdbms rdbms)
	{
		try {
			rdbms.execute (new StringBuffer ()
						.append ("alter session set nls_language = '")
						.append ((String)LAN.get (lang))
						.append ("'")
						.toString ());
		} catch (RdbmsException exSql) {
			d_log.printStackTrace (exSql);
		}
	}

	public String sqlMonthsBetween (String strDay1, String strDay2)
	{
		return new StringBuffer ()
									.append ("months_between(")
									.append (strDay1)
									.append (",")
									.append (strDay2)
									.append (")")
									.toString ();

	}

	public String sqlTruncDate (String strDay1, String format)
	{
		return new StringBuffer ()
								.append ("trunc(")
								.append (strDay1)
								.append (",'")
								.append (format)
								.append ("')")
								.toString ();
	}

	/**
	 * A null column becomes 1 January 1970 and any other value passes through unchanged.
	 */
	public String decode1970(String column)
	{
		return	new StringBuffer ()
								  .append ("DECODE(")
								  .append (column)
								  .append (",NULL,TO_DATE('01.01.1970','dd.mm.yyyy'),")
								  .append (column)
								  .append (")")
								  .toString ()	;

	}

	/**
	 * Oracle's old-style outer-join marker, written after the optional side's column in a WHERE
	 * clause.
	 */
	public String getJoin()
	{
		return SQL_JOIN;
	}

	/**
	 * Opens through the superclass, then sets a prefetch of 100 rows per round trip. The cast
	 * requires an Oracle driver connection. A prefetch failure is rethrown with only the driver's
	 * message.
	 */
	public void openConnection (String user, String password)
		throws RdbmsException
	{

        final int iDefaultRowPrefetch = 100;

		super.openConnection(user, password);

        try {
            ((OracleConnection)d_connection).setDefaultRowPrefetch (iDefaultRowPrefetch);
        } catch (SQLException e) {
			throw new RdbmsException (e.getMessage());
        }

	}

	WildString createWildString()
	{
		return new WildString.Oracle();
	}

    /**
     * dit is de implementatie voor Oracle met behulp van
     * context_package en OraPipe
     */
    public boolean logExecute (String strSql, List vParams)
        throws RdbmsException
    {
        // The pipe uses this instance's URL and connection properties. Its name is sent to
        // context_package before the pipe starts and before strSql runs. The finally block stops
        // and joins the pipe even when execute throws. An interrupt during join is printed, not
        // rethrown.
        OraPipe pipe = new OraPipe (getConnectionString (), getConnectionProperties (),d_log);
        boolean bOk = false;
        try {
            execute    (new StringBuffer()
                            .append ("begin context_package.set_pipename('")
                            .append (pipe.getPipeName ())
                            .append ("' ); end;")
                            .toString ());
            pipe.start ();
            bOk = execute (strSql, vParams);
        } finally {
            try {
                pipe.goDown ();
                pipe.join ();
            } catch (InterruptedException e) {
                System.out.println (new StringBuffer().append ("Error closing pipe::").append (e).toString());
            }
        }
        return bOk;
    }

    public boolean logExecute (String strSql)
        throws RdbmsException
    {
        return logExecute (strSql,null);
    }
    /**
     *
     *@param scopedUser user or proxy user that needs to be
     *                  active
     * this implementation does nothing
     *
     */
    public void changeScope(String scopedUser){}

}
