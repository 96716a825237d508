package nl.cyrofen.rdbms;

import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Rdbms implementation that builds DB2-specific SQL fragments and JDBC behaviour on top of
 * AbstractRdbms.
 */
public class Db2 extends AbstractRdbms implements Rdbms
{
    /** JDBC prefix */
    public static final String JDBC_PREFIX="jdbc:db2:";
    /** JDBC type */
    public static final int JDBC_TYPE=4;

    /** SQL function returning the first non-null expression, as specific return value of
     * {@link nl.cyrofen.rdbms.Rdbms#isNull()}
     */
    private static final String SQL_ISNULL="COALESCE";

    /** SQL statement terminator */
    private static final String SQL_TERMINATOR="!";

    /** SQL string representing current timestamp (is database specific) */
    private static final String SQL_CURR_TIMESTAMP="current timestamp";

    /**
     * The order follows the default locale's first day of the week, so getDays(0) is "Mon" or
     * "Sun" depending on where the program runs.
     */
    private static String DAYSARR[];
    static
    {
        if(new GregorianCalendar().getFirstDayOfWeek()==GregorianCalendar.MONDAY)
        {
            DAYSARR=new String[]{ "Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"};
        }
        else
        {
            DAYSARR=new String[]{ "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
        }
    }        

    /** SQL string to use to concatenate two strings */
    private static final String SQL_CONCAT="||";

    /** Interval types for TIMESTAMPDIFF */
    private static final int IV_FRACTION=1;
    /**
     * Interval codes passed to TIMESTAMPDIFF. Only IV_SECOND is used in this class.
     */
    private static final int IV_SECOND=2;
    private static final int IV_MINUTE=4;
    private static final int IV_HOUR=8;
    private static final int IV_DAY=16;
    private static final int IV_WEEK=32;
    private static final int IV_MONTH=64;
    private static final int IV_QUARTER=128;
    private static final int IV_YEAR=256;

    /** Seconds per day */
    private static final int IV_DIV=86400;

    /** Placeholder for the database when none is set */
    protected static final String STR_DEFAULT_DATABASE="&&DATABASE.";

    /** Default prefixes for T-Cim tables */
    protected static final String[][] STR_DB2_PREFIXES={
			    											{ "gem","gem_" },
														    { "epr","" },
														    { "g2b","g2b_" },
															{ "evc","evc_" },
															{ "ead","" },
            												{ "sec","s" }
			    										   };
    
    
    /** Server address */
    String d_strServerAddress=null;

    /** Server port */
    String d_strServerPort=null;
    
    /** Server instance */
    String d_strServerInstance=null;
    
    /** Set DB2-version specific connection parameters */
    public void setConnectInfo(String a_strDatabase, String a_strServerType, String a_strInfo) throws RdbmsException
    {
    	super.setNameType(a_strDatabase, a_strServerType);
    	
        // a_strInfo is "address,port,instance", for example "dbhost,50000,SAMPLE". Extra tokens
        // are ignored, and missing ones are collected into one exception.
        StringTokenizer l_tknizer=new StringTokenizer(a_strInfo, ",");
        if(l_tknizer.hasMoreTokens())
            d_strServerAddress=l_tknizer.nextToken().trim();
        if(l_tknizer.hasMoreTokens())
            d_strServerPort=l_tknizer.nextToken().trim();
        if(l_tknizer.hasMoreTokens())
            d_strServerInstance=l_tknizer.nextToken().trim();

        String strMessage=null;

        if(isNullOrEmpty(d_strServerAddress))
            strMessage=addMessage(strMessage, "no server address");
        if(isNullOrEmpty(d_strServerPort))
            strMessage=addMessage(strMessage, "no server port");
        if(isNullOrEmpty(d_strServerInstance))
            strMessage=addMessage(strMessage, "no server instance");
        if(null!=strMessage)
            throw new RdbmsException(strMessage);
    }

    /**
     * Method overriding. Return connection string for database
     *
     * @return Connection string
     */
    protected String getConnectionString()
    {
        String strUrl="//"+d_strServerAddress+":"+d_strServerPort+"/"+d_strServerInstance;
        return JDBC_PREFIX+strUrl;
    }

    /** Check input parameters for validity */
    protected void setUserInfo(String a_strUsername, String a_strPassword) throws RdbmsException
    {
        d_strUsername=a_strUsername;
        d_strPassword=a_strPassword;
        String strMessage=null;
        // A missing username is only a warning, because the connection then falls back to the OS
        // account. A null password with a username is also only a warning.
        if(isNullOrEmpty(d_strUsername))
            strMessage=addMessage(strMessage, "no username provided; using current OS-account");
        else
        {
            if(null==d_strPassword)
                strMessage=addMessage(strMessage, "no password provided");
        }
        if(null!=strMessage)
            d_log.warning(strMessage);
    }

    /**
     * Method overriding. Read table prefix from database
     *
     * @param a_strName the name of the database
     *
     * @exception nl.cyrofen.rdbms.RdbmsException
     */
    protected void readPrefix(String a_strName) throws RdbmsException
    {
        
        // The prefixes are fixed, so the database name is not used here. The shared s_pPrefix is
        // overwritten on every call.
        for(int iIndex=0; iIndex<STR_DB2_PREFIXES.length; iIndex++)
            s_pPrefix.setProperty(STR_DB2_PREFIXES[iIndex][0], STR_DB2_PREFIXES[iIndex][1]);
    }

	/**
	 * Method overriding. Returns SQL statement separator
	 *
	 * @return SQL statement separator
	 */
    public String getTerminator()
    {
        return Db2.SQL_TERMINATOR;
    }

    public final String isNull()
    {
        return SQL_ISNULL;
    }

    /** Method overriding. Returns database-specific date 
     * 
     * @param a_calendar the date to convert
     * @return String Date value in database-specific character format
     */
    public final String toDate(Calendar a_calendar)
    {
    	// Pads each field with zeros to the DB2 timestamp text yyyy-mm-dd-hh.mm.ss. Calendar.MONTH
    	// starts at 0, hence the +1. Example: 2008-02-28-20.30.51.
    	String l_strDate=getString(a_calendar.get(Calendar.YEAR),4)+"-"+
    					 getString((a_calendar.get(Calendar.MONTH)+1),2)+"-"+
    					 getString(a_calendar.get(Calendar.DAY_OF_MONTH),2)+"-"+
    					 getString(a_calendar.get(Calendar.HOUR_OF_DAY),2)+"."+
    					 getString(a_calendar.get(Calendar.MINUTE),2)+"."+
    					 getString(a_calendar.get(Calendar.SECOND),2);
        return "TIMESTAMP('"+l_strDate+"')";
    }
    
    
	/**
	 * Left-pads the number with zeros to a_iSize digits: (7,2) gives "07". Longer numbers are
	 * returned unchanged, and a negative number is padded in front of its minus sign.
	 */
	private String getString(int a_iPart, int a_iSize)
    {
		String l_strPart=String.valueOf(a_iPart);
		int    l_iMax=a_iSize-l_strPart.length();
			for (int iIndex=l_iMax;iIndex>0;iIndex--)
		    {
			l_strPart = "0"+l_strPart;
		}
    	return l_strPart;
    }
    
    public final String toDate(String a_string)
    {
    	return "DATE("+a_string+")";
    }

    /** Method overriding. Convert a sql-date column to a TimeHourMin */
    public String toDateHourMin(String a_toDate)
    {
        return sqlDateToHourMin(a_toDate);
    }	
    
    /**
     * Method Overriding. Change current database
     *
     * @param a_connection the connection
     * @param a_strName the name of the database
     * @exception nl.cyrofen.rdbms.RdbmsException
     */
    public void changeDatabase(Connection a_connection, String a_strDatabase) throws RdbmsException
    {
        // The database name is put into SET SCHEMA without quoting, and empty names are rejected.
        if(isNullOrEmpty(a_strDatabase))
            throw new RdbmsException("incorrect database : "+a_strDatabase);

        Statement l_statement=null;
        try
        {
            l_statement=a_connection.createStatement();
            String l_strDB="SET SCHEMA="+a_strDatabase;
            l_statement.executeUpdate(l_strDB);
            // The current database is recorded only after SET SCHEMA succeeds.
            d_strDatabase=a_strDatabase;
        }
        catch(SQLException s)
        {
            throw new RdbmsException(exceptionText("unable to establish connection: ", s));
        }
        // If the statement throws, the exception leaves before this point, so the statement is
        // closed only on the success path.
        try{if(null!=l_statement) l_statement.close();}
        catch(SQLException s) { try {l_statement.close();} catch(SQLException s1) {d_log.message("Statement already closed");} d_log.printStackTrace(s);}
        l_statement=null;
    }  	
    
    /** Method Overriding. Get list of all databases 
     * @return List of all databases
     * @exception nl.cyrofen.rdbms.RdbmsException
     */
    public List getAllDatabases() throws RdbmsException
    {
        checkConnection();
        ResultSet set=null;
        try
        {
            DatabaseMetaData l_metadata=d_connection.getMetaData();
            set=l_metadata.getSchemas();
            List vec=new Vector();
            while(set.next())
            {
                vec.add(set.getString(1));
            }
            set.close();
            return vec;
        }
        catch(SQLException s)
        {
            try{if(set!=null) set.close();} catch(SQLException t) {d_log.warning("ResultSet could not be closed correctly");}
            set=null;
            throw new RdbmsException("unable to determine databases: "+s);
        }
    }

    /**
     * Method overriding. Return true if table with A_TABLENAME exist in the database A_SCHEMANAME, other way false
     * @param metadata the database metadata
     * @param schemaName the name of the schema
     * @param tableName teh name of the table
     * @return true if table with A_TABLENAME exist in the database A_SCHEMANAME, other way false
     * @exception java.sql.SQLException
     */
    protected final boolean isTable(DatabaseMetaData a_metadata, String schemaName, String tableName) throws SQLException
    {
        ResultSet rs=null;
        int a=0;

       try
       {
            // DB2 catalog names are stored in upper case, so both patterns are upper-cased. Null
            // schemaName or tableName throws a NullPointerException.
            rs=a_metadata.getTables((String)null, schemaName.toUpperCase(), tableName.toUpperCase(), null);
            boolean bExists=rs.next();
            rs.close();
            return bExists;
        }
        catch(SQLException e)
        {
            try{rs.close();}
            catch(SQLException s) {d_log.message("Statement already closed");}
            throw e;
        }
    }

    /**
     * Method overriding. Returns an array
     * @param a_param the parameter
     * @return an array
     * @exception RdbmsException if an error occures.
     */
    public Array handleArrayParam(InParam a_param) throws RdbmsException
    {

        // This method always throws, because array is never assigned.
        Array array=null;

        if(array==null)
        {
            String l_strMsg="DB2 JDBC does not support preparedstatement.setArray";
            d_log.error(l_strMsg);
            throw new RdbmsException(l_strMsg);
        }

        return array;
    }

    /**
     * Method overriding. Allows to pass varchar collection as IN-parameter
     *
     * @param sqlquery the query string
     * @param vector the vector
     * @return ResultSet of the stored procedure call
     *
     * @exception nl.cyrofen.rdbms.RdbmsException
     */
    public ResultSet getResultSet(String a_sqlquery, List a_inList) throws RdbmsException
    {
        checkConnection();

        CallableStatement sqlcall = null;
        ResultSet rs=null;
        try
        {
            String call;
            // A plain query with no list and no trailing ")" runs as a normal SELECT. Otherwise
            // the query is run as a prepared statement if it holds "?", or as a stored procedure
            // call.
            if(a_inList==null && a_sqlquery.endsWith(")")==false)
            {
                rs=getResultSet(a_sqlquery);
            }
            else
            {
                if(a_sqlquery.indexOf("?")>=0)
                {
                    rs = handlePreparedStatement(a_sqlquery,a_inList);
                }
                else
                {
                    // A procedure name without a schema is qualified with the current database.
                    if(a_sqlquery.indexOf('.')<0)
                    {
                        a_sqlquery=getCurrentDatabase()+"."+a_sqlquery;
                    }

                    if(a_inList==null)
                    {
                        call = "call " + a_sqlquery;
                    }
                    else
                    {
                        call = "call "+ buildQuery(a_sqlquery,a_inList);
                    }
                    sqlcall = d_connection.prepareCall(call);
                    sqlcall.execute();
                    rs=sqlcall.getResultSet();
                }

            }
        }
        catch(SQLException s)
        {
            // On success the CallableStatement stays open, because the returned ResultSet depends
            // on it.
            try{if(sqlcall!=null) sqlcall.close();}
            catch(SQLException t) {d_log.message("Statement already closed");}
            sqlcall=null;
            RdbmsException rdbmsEx=new RdbmsException("Error executing SQL-query:\n"+a_sqlquery + "\n" + s.toString());
            rdbmsEx.initCause(s);
            throw rdbmsEx;
        }
        return rs;
    }

    /**
     * Method overriding. Return table prefix for table A_STRTABLE of set identifier A_STRNAME
     * @param a_strName set identifier (database identifier) of current tool
     * @return table prefix for table A_STRTABLE
     */
    public String getDatabaseTablePrefix(String a_strName) throws RdbmsException
    {
        if(d_strDatabase==null)
        {
            // Without a database, this gives "&&DATABASE.." plus the prefix, with two dots,
            // because the placeholder already ends in ".".
            return STR_DEFAULT_DATABASE+"."+super.getTablePrefix(a_strName);
        }
        return d_strDatabase+"."+super.getTablePrefix(a_strName);
    }

    /**
     * Method overriding. Return table prefix for table A_STRTABLE of set identifier A_STRNAME
     * @param a_strName set identifier (database identifier) of current tool
     * @return table prefix for table A_STRTABLE
     */
    public String getIndexPrefix(String a_strName) throws RdbmsException
    {
    	return getDatabaseTablePrefix(a_strName);
    }
        
    /**
     * Method overriding. Extracts the A_STRINTERVAL part from Database-date
     *
     * @param a_strDate the date as string
     * @return the requested portion of date as a string
     */
    public String sqlDateTo(String a_strDate, String a_strInterval)
    {
        // The date is put inside quotes, so a_strDate must be literal date text, not a column
        // name. Example: TRIM(CHAR(HOUR('...'))).
        return "TRIM(CHAR("+a_strInterval+"('"+a_strDate+"')))";
    }   

    /**
     * Method overriding. Converts a sql-date column to char
     *
     * @param a_strDate the date as string
     * @return the date as char
     */
    public String sqlDateToChar(String a_strDate)
    {
        return "TRIM(CHAR('"+a_strDate+"'))";
    }

    /**
     * Method overriding. Converts a sql-date column to a TimeHourMin
     * @param a_strDate the date as string
     * @return Time 22:45
     */
    public String sqlDateToHourMin(String a_strDate)
    {
        // Gives SQL for "HH:MI". The parts are not zero-padded, so 9:05 comes out as "9:5".
        return sqlDateToHour(a_strDate)+"||':'||"+sqlDateTo(a_strDate, "MINUTE");
    }

    /**
     * Method overriding. Converts a sql-date column to a WeekDay 
     * @param a_strDate the date as string
     * @return day of the week, for example: 1
     */
    public String sqlDateToWeekDay(String a_strDate)
    {
    	return sqlDateTo(a_strDate,"DAYOFWEEK");
    }

    /** Method overriding. Converts date to week name 
     * @param a_strDate the date as string
     * @return the week name, for example: Mon
     */
    public String sqlDateToWeekDayName(String a_strDate)
    {
        // Keeps the first three letters of the day name, for example "Mon".
        return "SUBSTR("+sqlDateTo(a_strDate, "DAYNAME")+",1,3)";
    }

    /** Method overriding. Converts date to week name 
     * @param a_strDate the date as string
     * @return the week name, for example: Mon
     */
    public String sqlDateToWeekDayNameHourMin(String a_strDate)
    {
        return sqlDateToWeekDayName(a_strDate)+"||'/'||"+sqlDateToHourMin(a_strDate);
    }    
    	
    /**
     * Method overriding. Converts a sql-date column to a DAY
     *
     * @param a_strDate the date as string
     * @return day of the month, for example: 1
     */
    public String sqlDateToDay(String a_strDate)
    {
    	return sqlDateTo(a_strDate,"DAY");    	    
    }

    /**
     * Method overriding. Converts a sql-date column to a week (IW)
     *
     * @param a_strDate the date as string
     * @return week number of the year, for example: 1
     */
    public String sqlDateToWeek(String a_strDate)
    {
        return sqlDateTo(a_strDate,"WEEK_ISO");
    }

    /**
     * 	Method overriding. Converts a sql-date column to a month
     *
     * @param a_strDate the date as string
     * @return month
     */
    public String sqlDateToMonth(String a_strDate)
    {
        return sqlDateTo(a_strDate, "MONTH");
    }

    /**
     * Method overriding. Converts a sql-date column to a month
     *
     * @param a_strDate the date as string
     * @return month
     */
    public String sqlDateToMonthNum(String a_strDate)
    {
        // Unlike sqlDateToMonth, the argument here is not quoted, so it may be a column
        // expression.
        return "MONTH("+a_strDate+")";
    }

    /**
     * Method overriding. Converts a sql-date column to a year
     *
     * @param a_strDate the date as string
     * @return year 2003
     */
    public String sqlDateToYear(String a_strDate)
    {
        return sqlDateTo(a_strDate, "YEAR");
    }

    /**
     * Method overriding. Converts a sql-date column to a year
     *
     * @param a_strDate the date as string
     * @return year 2003
     */
    public String sqlDateToYearNum(String a_strDate)
    {
        return "YEAR("+a_strDate+")";
    }    
    
    
    /**
     * Method overriding. Converts a sql-date column to a HOUR
     *
     * @param a_strDate the date as string
     * @return Hour 03
     */
    public String sqlDateToHour(String a_strDate)
    {
    	return sqlDateTo(a_strDate,"HOUR");
    }

    /** Method overriding. Select month name from date 
     * @param a_strDate the date as string
     * @return the month names
     */
    public String getMonthName(String a_strDate)
    {
        return "MONTHNAME("+a_strDate+")";
    }
    
    /**
     * Method overriding. Returns the Differnce in days between two sql-date columns. a_strEnd - a_strFrom
     *
     * @param a_strFrom the start date
     * @param a_strEnd the end date
     * @return diference in days
     */
    public String sqlDateDifferenceDays(String a_strFrom, String a_strEnd)
    {
        // Subtracting two timestamps gives a DB2 duration. Code 2 asks TIMESTAMPDIFF for seconds,
        // and dividing by 86400 gives fractional days: 43200 s gives 0.5.
        return "DOUBLE(TIMESTAMPDIFF( "+IV_SECOND+",CHAR(TIMESTAMP('"+a_strEnd+"') - TIMESTAMP('"+a_strFrom+"'))))/"+IV_DIV;
    }

    /** Method overriding. Gets amount of months between A_STRDATE and sysdate */
    public String sqlMonthsBeforeSysdate(String a_strDate)
    {
    	// Days divided by 31 give rough months, not calendar months.
    	return  "DOUBLE(TIMESTAMPDIFF( "+IV_SECOND+",CHAR("+SQL_CURR_TIMESTAMP+" - TIMESTAMP('"+a_strDate+"'))))/"+IV_DIV+"/31";
    }
    
    /** Method overriding. Returns current date */
    public String sqlSysdate()
    {
        return SQL_CURR_TIMESTAMP;
    }

    /**
     * Method overriding. Converts given number to char
     *
     * @param str
     *            the number to convert to char
     * @return the String with converted number
     */
    public String toChar(String str)
    {
        return new StringBuffer().append("trim(char(").append(str).append("))").toString();
    }

    /**
     * Method overriding. Converts given datetime to char
     *
     * @param a_strDate
     *            the date to convert to char
     * @return the String with converted date
     */
    public String toCharDate(String a_strDate)
    {
        return new StringBuffer().append("TO_CHAR(").append(a_strDate).append(", 'YYYY-MM-DD HH24:MI:SS')").toString();
    }    
    
    /**
     * Method overriding. Returns string used to concatenate in SQL
     *
     * @return
     */
    public String getConcatenate()
    {
        return SQL_CONCAT;
    }

   /**
    * Method overriding. Returns the abbreviated name of day DAYS
    *
    * @return
    */
    public String getDays(int days)
    {
        // days is an index from 0 to 6 into the locale-dependent order. Any other value throws
        // ArrayIndexOutOfBoundsException.
        return DAYSARR[days];
    }

    /** Method overriding. Changes the current session language 
     * @param a_strValue the language to change in
     * @param a_rdbms the rdbms to convert the language
     */
    public void changeLanguage(String a_strValue, Rdbms a_rdbms)
    {
        d_log.error("Session-language changing not supported in DB2");
    }    

    /**
     * Method overriding. Returns months between the daes entered
     *
     * @param a_strFrom
     * @param a_strTo
     * @return number of months
     */
    public String sqlMonthsBetween(String a_strFrom, String a_strTo)
    {
        /** 31 days here as as an indication */
        return sqlDateDifferenceDays(a_strTo, a_strFrom) + "/31";
    }
    
    /** truncate timestamps, e.g. to day */
	public String sqlTruncDate(String a_strValue, String a_strFormat)
	{
		d_log.error("timestamp truncation is not supported in DB2");
		// Returns an empty string, so a caller that embeds it gets SQL with no truncation.
		return "";
	}

	/** Replaces a null date by 1.1.1970 */
	public String decode1970(String a_strDate)
	{
		// Replaces null with 1970-01-01 00:00:00. The 14-digit form is yyyyMMddHHmmss.
		return "case when "+a_strDate+" is null then timestamp('19700101000000') "+" else "+a_strDate+" end";
	}

	/**
	 * Method overriding. Create struture for outer joins.
	 */
	public String getJoin()
	{
		d_log.error("Outer Joins not suppported yet by Rdbms.Db2");
		return "";
	}
	
	/** Method overriding. Creates a connection to specified database 
	 * @param a_strName the name of the database
	 * @param a_strServerType the connection type
	 */
	public void openConnection(String a_strName, String a_strServerType) throws RdbmsException
	{
	    super.openConnection(a_strName, a_strServerType);
	}
	
	/**
	 * Method overriding. Close current connection
	 *
	 * @exception nl.cyrofen.rdbms.RdbmsException
	 */

    public void closeConnection() throws RdbmsException
    {
        if(null==d_connection) throw new RdbmsException("connection already closed");
        try
        {
            // Holdability is reset before the close. The field is cleared before close(), so a
            // failing close still leaves the object looking closed.
            setResultSetHoldability(false);

            Connection connection=d_connection;
            d_connection=null;
            connection.close();
        }
        catch(SQLException s)
        {
            throw new RdbmsException(exceptionText("unable to close connection: ", s));
        }
    }	
    
    /**
     * Method overriding. Create a Database specific WildString
     * @see nl.cyrofen.rdbms.WildString.Db2
     * @return New WildString
     */
    WildString createWildString()
    {
        return new nl.cyrofen.rdbms.WildString.Db2();
    }
    
    /**
     * Method overriding. Executes A_STRSQL; no logging is implemented for DB2
     *
     * @param a_strSql the query
     * @exception nl.cyrofen.rdbms.RdbmsException
     */
    public boolean logExecute(String a_strSql, List p_vector) throws RdbmsException
    {
    	d_log.warning("No logging implemented for this database type");
        return execute(a_strSql);
    }

    /** logexecute without in list */
    public boolean logExecute(String a_strSql) throws RdbmsException
    {
        return logExecute(a_strSql, null);
    }
    
    /** Method overriding. Not available for Db2 
     * @param a_strScope the scope
     */
    public void changeScope(String a_strScope)
    {
        d_log.error("changeScope not supported in DB2");
    }
    
    /** Method overriding. Returns the dual table to query this database */
    public String getDummyTable()
    {
    	return "sysibm.sysdummy1";
    }
    
    /** Method Overriding. Indicates if OWNER is the owner of the T-Cim tables
     * @param owner the databse owner
     * @return true if OWNER is the owner, else false
     * @exception nl.cyrofen.rdbms.RdbmsException
     * 
     */
    public boolean isUserTcimOwner(String owner) throws RdbmsException
    {
        // The owner is upper-cased and has its quotes doubled before it goes into the literal. A
        // null owner throws a NullPointerException.
        return isUserTcimOwner(owner, "SELECT 1 FROM "+this.getDummyTable()+" WHERE upper(public.getowner()) = '"+owner.toUpperCase().replaceAll("'", "''")+"'");
    }
    
    /** Runs QUERY and tells whether it returns a row, i.e. whether OWNER owns the T-Cim tables. */
    private boolean isUserTcimOwner(String owner, String query) throws RdbmsException
    {
        ResultSet rs = getResultSet(query);
        try
        {
            return rs.next();
        }
        catch(SQLException e)
        {
            throw new RdbmsException("Error determining the owner " + owner + " : " + e);
        }
        finally
        {
            release(rs);
        }
    }

    /** Gets the schema of the publics privileges. */
    public String getPublicSchema()
    {
    	return "PUBLIC.";
    }
    
    /** Method overriding. Return position of substring exist on the string 
     * @param string 
     * @param search the substring to search in the string
     */
    public String getSqlSubstringPosition(String string, String search)
    {
       return "LOCATE("+search+", "+string+")";
    }

    /** Gets name of session temporary table from the table and sufix
     * @param tableName the origin table name
     * @param tableSufix the sufix text
     * @return Return temporary table name 
     */
    public String getTempTableName(String tableName, String tableSufix)
    {
    	// Declared temporary tables in DB2 live in the SESSION schema.
    	return "SESSION."+tableName+"_"+tableSufix;
    }
    
    /**
     * Method overriding. Returns rows count query part for fetch CNT row of query
     */
    public String getSqlRowsCount(int CNT)
    {
        // Gives " FETCH FIRST n ROWS ONLY" with a leading space, so it can be appended right after
        // a query.
        java.lang.StringBuffer res = new java.lang.StringBuffer(" FETCH FIRST ");
        res.append(CNT);
        res.append(" ROWS ONLY");
        return res.toString();
    }    

    /** Method overriding. Transforms database-specific string-value to time 
     * @param value the value to transform
     * @return String with transformed value
     */
    public String toTime(String value)
    {
        java.lang.StringBuffer res=new java.lang.StringBuffer("TIME(");
        res.append(value).append(")");
        return res.toString();
    }
    
    /** Method overriding. Checks if A_MESSAGE contains text indicating tablespace is in checkpending 
     * @param a_strMessage the message to check
     * @return true if database indicates tablespace is in checkpending, other way false
     */
    public boolean isCheckPendingError(String a_strMessage)
    {
    	if(a_strMessage==null) return false;
        // Matches only this exact text of the DB2 SQLCODE and SQLSTATE. A null message returns
        // false.
        return (a_strMessage.indexOf("SQLCODE: -668, SQLSTATE: 57016") >= 0);
    }
}
