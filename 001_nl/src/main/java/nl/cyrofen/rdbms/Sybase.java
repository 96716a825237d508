package nl.cyrofen.rdbms;

import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Calendar;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Sybase support; several SQL-building methods return null for this database type.
 */
public class Sybase extends AbstractRdbms implements Rdbms {

	//--------------------------------------------------------------------------
	// constants
	//--------------------------------------------------------------------------

	// jdbc prefix to connect to sybase server
	private final static String JDBC_PREFIX = "jdbc:sybase:Tds:";

	// string representaion of sql function isnull
	private final static String SQL_ISNULL = "isnull";

	// string representaion of sql function convert to cast a date from
	// a given format
	private final static String SQL_TODATE = "convert";

	// string representaion of sql concatenation
	private final static String SQL_CONCAT = "+";

	// string representation of script statement separator
	private final static String SQL_TERMINATOR = "go";

	//--------------------------------------------------------------------------
	// member variables
	//--------------------------------------------------------------------------

	// server address
	protected String d_strServerAddress = null;

	// server port
	protected String d_strServerPort = null;

	//--------------------------------------------------------------------------
	// member functions
	//--------------------------------------------------------------------------

	// checks if d_connection has been set
	protected void checkConnection() throws RdbmsException {
		if (d_connection == null) {
			throw new RdbmsException("Connection not established yet");
		}
	}

	/**
	 * Sets connection information.
	 * 
	 * @param strServerName
	 * @param strServerType
	 * @param strServerDetails - Sybase specific: <host_address>,<port>
	 * @throws RdbmsException
	 */
	public void setConnectInfo(String strServerName, String strServerType,
			String strServerDetails) throws RdbmsException {
		super.setNameType(strServerName, strServerType);

		// Both comma and colon separate host and port, so "host,5000" and "host:5000" are read the
		// same; any further tokens are ignored.
		StringTokenizer stDetails = new StringTokenizer(strServerDetails,
				",:");
		if (stDetails.hasMoreTokens()) {
			d_strServerAddress = stDetails.nextToken().trim();
		}
		if (stDetails.hasMoreTokens()) {
			d_strServerPort = stDetails.nextToken().trim();
		}

		// All missing parts are collected into one message before a single exception is thrown.
		String strErr = null;

		// The server name and type are already stored before this check, even when an exception
		// follows.
		if (isNullOrEmpty(d_strServerAddress)) {
			strErr = addMessage(strErr, "no server address");
		}
		if (isNullOrEmpty(d_strServerPort)) {
			strErr = addMessage(strErr, "no server port");
		}
		if (strErr != null) {
		    throw new RdbmsException(strErr);
		}
	}

	// builds the jdbc url from server address and port
	protected String getConnectionString() {
		return JDBC_PREFIX + d_strServerAddress + ":" + d_strServerPort;
	}

	public void changeDatabase(Connection conn, String strDatabase)
			throws RdbmsException {
		if (isNullOrEmpty(strDatabase)) {
			throw new RdbmsException("incorrect database : " + strDatabase);
		}
		try {
			conn.setCatalog(strDatabase);
		} catch (SQLException exSql) {
			throw new RdbmsException(
					exceptionText("unable to establish connection: ", exSql));
		}

	}

	/**
	 * Returns string representation of script statement terminator
	 * 
	 * @return String
	 */
	public String getTerminator() {
		return SQL_TERMINATOR;
	}

	/**
	 * Returns string representation of sql function isnull()
	 * 
	 * @return String
	 */
	final public String isNull() {
		return SQL_ISNULL;
	}

	/**
	 * Returns string representation to cast a date from a given format
	 * 
	 * @param calendar -
	 *            The date to convert
	 * @return String
	 */
	final public String toDate(Calendar calendar) {
		// Fields are not zero-padded, e.g. 2005/3/7 9:5:0; milliseconds are dropped.
		String timestamp = 
			calendar.get(Calendar.YEAR) + "/" + 
			(calendar.get(Calendar.MONTH) + 1) + "/" + 
			calendar.get(Calendar.DAY_OF_MONTH) + " " + 
			calendar.get(Calendar.HOUR_OF_DAY) + ":" + 
			calendar.get(Calendar.MINUTE) + ":" +
			calendar.get(Calendar.SECOND);

		// Style 111 in convert reads the date as year/month/day.
		return SQL_TODATE + "(datetime,'" + timestamp + "',111)";
	}

	public java.util.List getAllDatabases() throws RdbmsException {
		checkConnection();
		try	{
			DatabaseMetaData metadata = d_connection.getMetaData();
			ResultSet catalogs = metadata.getCatalogs();
			java.util.List vCatnames = new Vector();
			while (catalogs.next()) {
				vCatnames.add(catalogs.getString(1));
			}
			return vCatnames;
		} catch (SQLException e) {
			throw new RdbmsException("Error getting all databases: " + e.toString());
		}
	}	

	protected final boolean isTable(DatabaseMetaData dbmd, String strDatabase, String strTable)
			throws SQLException
	{
		// A match of the table name in any schema or of any table type counts as a table; the
		// result set is closed after the check.
		ResultSet rs = dbmd.getTables(strDatabase, null, strTable, null);
		boolean bIsTable;
		try {
			bIsTable = rs.next();
		} finally {
			rs.close();
		}

	return bIsTable;
	}

	public ResultSet getResultSet(String strQuery, java.util.List vInParams)
			throws RdbmsException {

		checkConnection();

		String strStatement = null;
		ResultSet rsResult = null;

		try {
			// if no params are supplied a statement can be used
			if (vInParams == null) {
				return getResultSet(strQuery);
			}
			else {
				// A null or empty parameter list falls back to a plain statement without
				// parameters.
				if (vInParams.size() == 0) {
					return getResultSet(strQuery);
				}
			}
			// A query containing "?" is treated as a prepared statement; otherwise the query is
			// built into a stored procedure call whose first placeholder receives an integer
			// return value.
			if (strQuery.indexOf("?") >= 0) {
				rsResult = handlePreparedStatement (strQuery, vInParams);
			}
			else {
				// call as stored procedure with an integer return value
				strStatement = "{ ? = call " + buildQuery(strQuery, vInParams) + "}";
				CallableStatement call = d_connection.prepareCall(strStatement);
				call.registerOutParameter(1, Types.INTEGER);
				rsResult = call.executeQuery();
			}
			return rsResult;
		} catch (SQLException e) {
			throw new RdbmsException("Error executing SQL-query :\n" + strQuery
					+ "\n" + e.toString());
		}
	}

	// array parameters are not supported for this database type
	public Array handleArrayParam(InParam inParam) {
		return null;
	}

	// functions below are returning sql code pieces for sybase

	public String sqlDateTo (String strDay, String strPart) {
		return "datepart(" + strPart + "," + strDay + ")";
	}
	public String sqlDateToDay(String strDay) {
		return sqlDateTo(strDay, "dd");
	}

	public String sqlDateToWeekDay(String strDay) {
		return sqlDateTo(strDay, "dw");
	}

	public String sqlDateToWeek(String strDay) {
		return sqlDateTo(strDay, "wk");
	}

	public String sqlDateToMonth(String strDay) {
		return sqlDateTo(strDay, "mm");
	}

	public String sqlDateToYear(String strDay) {
		return sqlDateTo(strDay, "yy");
	}

	public String sqlDateToHour(String strDay) {
		return sqlDateTo(strDay, "hh");
	}

	public String sqlDateDifferenceDays(String strDay1, String strDay2) {
		return "datediff(dd," + strDay1 + "," + strDay2 + ")";
	}

	public String toChar(String strValue) {
		return "convert(varchar," + strValue + ")";
	}

	public String getConcatenate() {
		return SQL_CONCAT;
	}

	public String getDays(int numb) {
		return null;
	}

	public void changeLanguage(String lang, Rdbms rdbms) {
		
	}

	public String toDateHourMin(String strDay) {
		return null;
	}

	public String sqlMonthsBetween(String strDay1, String strDay2) {
		return null;
	}

	public String sqlSysdate() {
		return null;
	}

	public String sqlDateToChar(String strDay) {
		return null;
	}

	public String sqlDateToHourMin(String strDay1) {
		return null;
	}

	public String sqlDateToWeekDayName(String strDay) {
		return null;
	}

	public String sqlDateToWeekDayNameHourMin(String strDay) {
		return null;
	}

	public String sqlMonthsBeforeSysdate(String strDay1) {
		return null;
	}

	public String sqlTruncDate(String strDay1, String format) {
        return null;
	}

	public String decode1970(String column) {
		return null;
	}

	public String getJoin() {
		return null;
	}

	WildString createWildString() {
		return new WildString.Sybase();
	}

	/**
	 * Logging is not available here, so the statement is executed directly after a warning.
	 */
	public boolean logExecute(String strSql) throws RdbmsException {
		d_log.warning("No logging implemented for this database type");
        return execute(strSql);
	}
	public boolean logExecute(String strSql, List vParams) throws RdbmsException {
    	d_log.warning("No logging implemented for this database type");
        return execute(strSql, vParams);
	}

    public void changeScope(String scopedUser) {
    }

}
