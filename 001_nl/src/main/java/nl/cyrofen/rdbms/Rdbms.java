/*
 * Contract for a database backend. It covers connection setup and lifecycle, schema listing and
 * switching, plain, parameterized and batched execution, and transactions. It also covers table
 * and constraint prefixes, and builders that return vendor SQL fragments as strings for callers to
 * embed in queries. RdbmsFactory calls setLogSink and then setConnectInfo on each new
 * implementation, before any connection is opened.
 */
package nl.cyrofen.rdbms;

import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import nl.cyrofen.cea.logging.LogSink;

public interface Rdbms
{
	/**
	 * Database-kind codes from getDatabaseType. The non-zero values are distinct powers of two, so
	 * they can be combined and tested as bit flags.
	 */
	public static final int DBTYPE_NONE  = 0;
	public static final int DBTYPE_EPR   = 1;
	public static final int DBTYPE_GEM   = 2;
	public static final int DBTYPE_G2B   = 4;
	public static final int DBTYPE_BEAT  = 8;
	public static final int DBTYPE_EADMIN = 16;

	/**
	 * Keys for getTablePrefix, getConstraintPrefix and their database-qualified forms; Oracle maps
	 * each to a table-name prefix.
	 */
	public static final String STR_EPR = "epr";
	public static final String STR_GEM = "gem";
	public static final String STR_EVC = "evc";
	public static final String STR_G2B = "g2b";
	public static final String STR_EADMIN = "ead";
    public static final String STR_SECURE = "sec";

	/**
	 * All six prefix keys; Oracle's prefix table lists the same keys in the same order.
	 */
	public static final String PREFIXES[] = {STR_GEM,STR_EPR, STR_G2B,STR_EVC,STR_EADMIN,STR_SECURE};

	/**
	 * Language key for changeLanguage, which Oracle translates to the NLS value AMERICAN.
	 */
	public static final String STR_LAN_AMERICAN = "american";

	public Connection		getConnection ();
	public String			getServerType ();
	public String			getTerminator ();
	public String			isNull ();
	/**
	 * Each overload renders a date value as a SQL expression for the target database.
	 */
	public String			toDate (Calendar calendar);
	public String			toDate (Date date);
	public String			toDate (Timestamp timestamp);
	public void			openConnection (String user, String password)
							throws RdbmsException;
	public void			closeConnection ()
							throws RdbmsException;
	public List			getAllDatabases ()
							throws RdbmsException;
	public boolean			isGemDatabase (String strDatabase)
							throws RdbmsException;
	public boolean			isG2BDatabase (String strDatabase)
							 throws RdbmsException;
	public int			getDatabaseType (String strDatabase)
							throws RdbmsException;
	public Array			handleArrayParam (InParam inParam)
							throws RdbmsException;
	public boolean			execute (String strSql)
							throws RdbmsException;
	/**
	 * Runs a statement as execute does; Oracle's version wraps the call in a database pipe set up
	 * through context_package.
	 */
	public boolean			logExecute (String strSql)
							throws RdbmsException;
	public boolean			execute (String strSql, List vParams)
							throws RdbmsException;
	public boolean 			logExecute(String strSql, List vParams)
							throws RdbmsException;
	public ResultSet		getResultSet (String strQuery)
							throws RdbmsException;
	public ResultSet		getResultSet (String strQuery, List vInParams)
							throws RdbmsException;
	public void 			release(ResultSet rs)
							throws RdbmsException;
	public void 			release(String strQuery)
							throws RdbmsException;
	public String		  	getTablePrefix (String prefixType)
							throws RdbmsException;
        public String               	getDatabaseTablePrefix (String prefixType)
							throws RdbmsException;
	public String			getConstraintPrefix (String prefixType)
							throws RdbmsException;
        public String                   getDatabaseConstraintPrefix (String prefixType)
							throws RdbmsException;
	/**
	 * strServerDetails is the raw entry from the server list; Oracle expects address, port and
	 * instance separated by commas.
	 */
	public void			setConnectInfo (String strServerName,
							String strServerType,
							String strServerDetails)
							throws RdbmsException;
	/**
	 * Oracle also has an overload taking an explicit Connection.
	 */
	public void			changeDatabase (String strDatabase)
							throws RdbmsException;
	public String			getCurrentDatabase ();
	public void			setLogSink (LogSink logSink);


/*=====================================================================
	various sql statements
-----------------------------------------------------------------------*/
	public String sqlDateToDay (String strDay);
	/**
	 * Each builder takes a SQL date expression and returns one that extracts a part, e.g. Oracle
	 * turns sqlDateToMonth("d") into to_char(d,'MM').
	 */
	public String sqlDateToWeekDay (String strDay);
	public String sqlDateToWeek (String strDay);
	public String sqlDateToMonth (String strDay);
	public String sqlDateToYear (String strDay);
	public String sqlDateToHour (String strDay);
	/**
	 * Oracle returns (strDay2-strDay1), which is positive when strDay2 is later.
	 */
	public String sqlDateDifferenceDays (String strDay1, String strDay2);
	public String sqlDateToChar (String strDay);
	public String toChar (String str);
	public String toDateHourMin (String strDay);
	public String sqlDateToHourMin (String strDay);
	public String sqlDateToWeekDayName (String strDay);
	public String sqlDateToWeekDayNameHourMin (String strDay);
	public String sqlMonthsBeforeSysdate (String strDay1);
	public String sqlMonthsBetween (String strDay1, String strDay2);
	public String sqlTruncDate (String strDay1, String format);
	public String sqlSysdate ();
	/**
	 * Oracle maps 0 to Mon through 6 to Sun.
	 */
	public String getDays(int numb);
	public String getConcatenate();
	public void   setAutoCommit (boolean bAutoCommit)
							throws RdbmsException;
	public boolean getAutoCommit() throws RdbmsException;
	public void setResultSetHoldability(boolean hold) throws RdbmsException;
	public String getPublicSchema();
	public void commitQuery();
	public String getDatabaseUrl();
	/**
	 * The language change is executed on the rdbms argument, not necessarily on the receiver.
	 */
	public void changeLanguage(String lang,Rdbms rdbms);
    public boolean isAvailableG2b (String strServer);
	public boolean isFilledG2b (String strServer);
	public boolean isFilledEAdmin (String strServer);
	public int			        getDBStatus (String strDatabase); 
    public int getGemdbStatus (String strDatabase, String strRegEntity);
    public List getGemdbsOfEprise (String strDatabase); 
    public void commitTransaction() throws RdbmsException;
	public void rollbackTransaction() throws RdbmsException;
	public java.sql.PreparedStatement getPreparedStatement (String strQuery) throws RdbmsException;
	public String decode1970(String column);
	/**
	 * Outer-join marker for WHERE clauses; Oracle returns (+).
	 */
	public String getJoin();
	public void addBatch(String strQuery, List vParams) throws RdbmsException;
	public void executeBatch(String strQuery) throws RdbmsException;
	public String createStringLiteral(String strLiteral);
	public String getStringCompare(String strColumn);
	public String getWildcardEscapeCharacter();

    /**
     *
     *@param strDatabase database name
     *@return true if the given database is an EPRISE database
     *
     */

    public boolean isEpriseDb (String strDatabase) throws RdbmsException;

    /**
     *
     *@param scopedUser user or proxy user that needs to be
     *                  active
     */

    public void changeScope(String scopedUser);

}
