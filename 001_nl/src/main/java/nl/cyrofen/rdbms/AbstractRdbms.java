package nl.cyrofen.rdbms;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

import nl.cyrofen.cea.logging.LogSink;
import nl.cyrofen.cea.logging.NullLogger;
import nl.cyrofen.util.IniProperties;

/**
 * Abstract Rdbms-Class. Provides all rdbms-common functionality
 * 
 */
abstract public class AbstractRdbms
    implements Rdbms
{

    /**
     * Class name of the list returned by Arrays.asList, used to recognise that list in
     * setParameters.
     */
    private final static String ARRAYLIST_CLASS = "class java.util.Arrays$ArrayList";

    /**
     * Base name of the connection property files; the server-specific file appends "." and the
     * type.
     */
    private final static String STR_CONN_PROPS = "conn";

    /**
     * AbstractRdbms Constructor.
     * 
     */
    public AbstractRdbms()
    {
        super();
    }

    /**
     * <p>
     * Returns the Connection
     * </p>
     * 
     */
    protected Connection d_connection = null;

    /**
     * <p>
     * Prepare a statement on the current connection.
     * </p>
     * 
     * @param sqlStr SQL-String to prepare.
     * 
     * @exception RdbmsException If the statement can't be prepared.
     * 
     * @return The prepared statement.
     */
    public PreparedStatement getPreparedStatement( String sqlStr )
        throws RdbmsException
    {
        try
        {
            return d_connection.prepareStatement( sqlStr );
        }
        catch( SQLException e )
        {
            throw new RdbmsException( "Can't prepare statement, reason: " + e );
        }
    }

    public Connection getConnection()
    {
        return d_connection;
    }

    /**
     * <p>
     * Called to commit a Transaction. Should be called after Statements were
     * executed with execute(String) and isAutocommit is false.
     * </p>
     * 
     * @exception RdbmsException If an error occurs.
     */
    public void commitTransaction()
        throws RdbmsException
    {
        try
        {
            d_connection.commit();
        }
        catch( SQLException exCommit )
        {
            throw new RdbmsException( "Error while commit transaction" );
        }
    }

    /**
     * <p>
     * Called to rollback a Transaction. Should be called after Statements were
     * executed with execute(String) and isAutocommit is false.
     * </p>
     * 
     * @exception RdbmsException If an error occurs.
     */
    public void rollbackTransaction()
        throws RdbmsException
    {
        try
        {
            d_connection.rollback();
        }
        catch( SQLException exCommit )
        {
            throw new RdbmsException( "Error while rollback transaction" );
        }
    }

    private String d_strServerType = null;

    public String getServerType()
    {
        // setNameType must have run first, since the stored type is dereferenced.
        return d_strServerType.toLowerCase();
    }

    /**
     * Both null and "" count as empty; a string of spaces does not.
     */
    protected static final boolean isNullOrEmpty( final String strValue )
    {
        return strValue == null
               ? true
               : strValue.length() == 0;
    }

    /**
     * Messages are joined with ", ": addMessage(null, "a") gives "a", then addMessage("a", "b")
     * gives "a, b".
     */
    protected static final String addMessage( String strErr
                                                    , final String strText )
    {
        return strErr == null
               ? strText
               : strErr + ", " + strText;
    }

    /**
     * Doubles single quotes so the value can be placed inside an SQL string literal.
     */
    private static String escapeQuotes( final String strValue )
    {
        return strValue == null
               ? null
               : strValue.replace( "'", "''" );
    }

    /**
     * Returns the given database/catalog name if it is a plain identifier
     * (letters, digits, '_' and the driver's extra name characters).
     */
    private String checkedIdentifier( final String strName )
        throws RdbmsException
    {
        checkConnection();

        if( isNullOrEmpty( strName ) )
        {
            throw new RdbmsException( "invalid database name '" + strName + "'" );
        }

        String strExtra;
        try
        {
            // getExtraNameCharacters gives the characters the driver allows in unquoted names
            // besides letters, digits and '_'. A null answer means none.
            strExtra = d_connection.getMetaData().getExtraNameCharacters();
        }
        catch( SQLException exSql )
        {
            throw new RdbmsException( exceptionText( "unable to read identifier characters: "
                                                            , exSql ) );
        }
        if( strExtra == null )
        {
            strExtra = "";
        }

        for( int i = 0; i < strName.length(); i++ )
        {
            char c = strName.charAt( i );
            // Character.isLetterOrDigit also accepts non-ASCII letters and digits. Any other
            // character rejects the whole name.
            if( !Character.isLetterOrDigit( c ) && c != '_'
                    && strExtra.indexOf( c ) < 0 )
            {
                throw new RdbmsException( "invalid database name '" + strName + "'" );
            }
        }
        return strName;
    }

    /**
     * This method is called prior to all operations and checks whether the
     * connection was successfully established and not cancelled yet.
     * 
     * @exception RdbmsException If the connection was not established yet or
     *        has already been closed.
     */
    protected void checkConnection()
        throws RdbmsException
    {
        if( d_connection == null )
        {
            throw new RdbmsException( "Connection not established yet" );
        }

        try
        {
            if( d_connection.isClosed() )
            {
                throw new RdbmsException( "Connection has already been closed" );
            }
        }
        catch( SQLException exSql )
        {
            throw new RdbmsException( "Unable to verify Connection: " + exSql );
        }
    }

    /**
     * <p>
     * Set the Servername and Servertype and create properties with prefixes
     * associated with given server. This method checks if all required
     * parameters are provided.
     * </p>
     * 
     * @param strServerName Name of the RDBMS-Server.
     * @param strServerType Type of the RDBMS-Server.
     * 
     * @exception RdbmsException If either or both parameters that are required
     *        for connection are missing. This exception always lists all
     *        missing parameters at once.
     */
    protected void setNameType( final String strServerName
                                      , final String strServerType )
        throws RdbmsException
    {

        // The values are stored before validation, so rejected values remain in the fields.
        d_strServerName = strServerName;
        d_strServerType = strServerType;

        String strErr = null;

        // check parameters
        if( isNullOrEmpty( d_strServerName ) )
        {
            strErr = addMessage( strErr
                                 , "no server name provided" );
        }
        if( isNullOrEmpty( d_strServerType ) )
        {
            strErr = addMessage( strErr
                                 , "no server type provided" );
        }

        if( strErr != null )
        {
            throw new RdbmsException( strErr );
        }

        // Prefixes are read only when both name and type are present.
        readPrefix( d_strServerType );

    }

    /**
     * Private variables holding the user's name, password and server name
     */

    protected String d_strUsername = null;

    protected String d_strPassword = null;

    private String d_strServerName = null;

    /**
     * <p>
     * Read the prefix for queries to the specified server type. If the prefix
     * is not defined an RdbmsException is thrown as the prefix is an essential
     * part of every query.
     * </p>
     * 
     * @param strType The type of RDBMS.
     * 
     * @exception RdbmsException If the prefix is not defined.
     */
    protected void readPrefix( final String strType )
        throws RdbmsException
    {
        // s_pPrefix is static, so reading prefixes for one server type replaces them for every
        // instance in the JVM.
        s_pPrefix = new IniProperties( "prefix." + strType
                                            , getClass() );

        String strErr = null;

        // All missing prefixes are gathered into one message before throwing, for example "no
        // prefix for 'epr', no prefix for 'g2b'".
        for( int i = 0; i < PREFIXES.length; ++i )
        {
            if( s_pPrefix.getProperty( PREFIXES[ i ] ) == null )
            {
                strErr = addMessage( strErr
                                     , "no prefix for '" + PREFIXES[ i ]
                                             + "'" );
            }
        }

        if( strErr != null )
        {
            throw new RdbmsException( "prefix settings on " + strType
                                            + " incomplete: " + strErr );
        }

    }

    /**
     * Prefix settings read for the current server type.
     */
    protected static Properties s_pPrefix = new Properties();

    /**
     * <p>
     * Returns the Table-Prefix for a given type. If the type is unknown or undefined
     * an RdbmsException is thrown. E.g. when the property file did not contain the
     * express configuration
     * </p>
     * 
     * @param prefixType Type of the prefix, see Rdbms.PREFIX_* 
     * 
     * @return Prefix of the specified type
     * 
     * @exception RdbmsException Thrown on unknown prefix or when type is undefined.
     */
    public String getTablePrefix( String prefixType ) throws RdbmsException
    {
        // A key present with an empty value is valid and yields no prefix. Only a missing key
        // throws.
        String prefix = s_pPrefix.getProperty( prefixType );

        if( prefix == null )
        {
            throw new RdbmsException( "Unknown prefix type '" + prefixType + "' specified" );
        }

        //  a special (and default) prefix is ""
        if( prefix.equals( "" ) )
        {
            return "";
        }

        return prefix;
    }

    /**
     * <p>
     * Return the prefix of the given type for use in SQL-queries. Currently
     * the same as getTablePrefix().
     * </p>
     *  
     * @param prefixType Type of the prefix, see Rdbms.PREFIX_* 
     * 
     * @return Prefix of the specified type.
     * 
     * @throws RdbmsException When an unknown or no prefixtype is specified.
     */
    public String getDatabaseTablePrefix( String prefixType ) throws RdbmsException
    {
        return getTablePrefix( prefixType );
    }

    /**
     * <p>
     * Return the constraint-prefix of the given type. Currently the same as
     * the table prefix.
     * </p>
     *  
     * @param prefixType Type of the prefix, see Rdbms.PREFIX_* 
     * 
     * @return Prefix for constraints of the given type.
     * 
     * @throws RdbmsException When an unknown or no prefixtype is specified.
     */
    public String getConstraintPrefix( String prefixType ) throws RdbmsException
    {
        return getTablePrefix( prefixType );
    }

    /**
     * <p>
     * Return the constraintprefix of the given type. 
     * You should use this one in usual SQL Queries.
     * </p> 
     * 
     * @param prefixType Type of the prefix, see Rdbms.PREFIX_* 
     * 
     * @return Prefix for constraints of the given type.
     * 
     * @throws RdbmsException When an unknown or no prefixtype is specified.
     */
    public String getDatabaseConstraintPrefix( String prefixType ) throws RdbmsException
    {
        return getConstraintPrefix( prefixType );
    }

    /**
     * <p>
     * Stores the specified username and password. An empty or missing
     * username or a missing password causes an exception.
     * </p>
     * 
     * @param strUsername Specified username.
     * @param strPassword Specified password.
     * 
     * @exception RdbmsException If the username and/or password are not
     *        specified.
     */
    protected void setUserInfo( final String strUsername
                                    , final String strPassword )
        throws RdbmsException
    {

        // The values are stored before checking. An empty password is accepted; only a null
        // password is rejected.
        d_strUsername = strUsername;
        d_strPassword = strPassword;

        String strErr = null;

        if( isNullOrEmpty( d_strUsername ) )
        {
            strErr = addMessage( strErr
                                 , "no username provided" );
        }

        if( null == d_strPassword )
        {
            strErr = addMessage( strErr
                                 , "no password provided" );
        }

        if( strErr != null )
        {
            throw new RdbmsException( strErr );
        }
    }

    /**
     * <p>
     * Logon to the RDBMS Server. Server name and server type must have been
     * set by the derived class before.
     * </p>
     * 
     * @param strUsername Username for login.
     * @param strPassword Password for login.
     * 
     * @exception RdbmsException If there already is a connection established.
     */
    public void openConnection( final String strUsername
                                      , final String strPassword )
        throws RdbmsException
    {

        // A second open without closeConnection is refused, even if the earlier connection has
        // since been closed by the driver.
        if( d_connection != null )
        {
            throw new RdbmsException( "Connection already established" );
        }

        // User info must be set before building the properties, since getConnectionProperties
        // copies these fields.
        setUserInfo( strUsername
                        , strPassword );

        // connect to service provider
        String strConnect = getConnectionString();
        Properties pConnect = getConnectionProperties();

        try
        {
            d_connection = DriverManager.getConnection( strConnect
                                                        , pConnect );
        }
        catch( SQLException exSql )
        {
            throw new RdbmsException( exceptionText( "RDBMS error ("
                                                            + strConnect + ")"
                                                            , exSql ) );
        }
    }

    /**
     * <p>
     * Returns the connection properties, which are stored in a properties file
     * in the following form: conn.[serverType].[property]
     * </p>
     * <p>
     * Additionally the properties for [serverType] are taken as base. The
     * username and password must be specified as properties "user" and
     * "password" respectively. This method is able to add an additional server
     * specific name to the server name for server-specific property files.
     * </p>
     * 
     * @return Properties for connection.
     */
    protected Properties getConnectionProperties()
    {

        return getConnectionProperties( d_strServerType );
    }

    /**
     * <p>
     * Returns the connection properties, which are stored in a properties file
     * in the following form: conn.[serverType].[property]
     * </p>
     * <p>
     * Additionally the properties for [serverType] are taken as base. The
     * username and password must be specified as properties "user" and
     * "password" respectively. This method is able to add an additional server
     * specific name to the server name for server-specific property files.
     * </p>
     * 
     * @param strName Additional server name.
     * 
     * @return Properties for connection.
     */
    protected Properties getConnectionProperties( final String strName )
    {
        // read general part of file
        IniProperties ip = new IniProperties( STR_CONN_PROPS
                                                   , getClass() );

        if( strName != null )
        {
            // add additional entries depending on specified name
            IniProperties ip2 = new IniProperties( STR_CONN_PROPS + "."
                                                            + strName
                                                            , getClass() );
            // Entries from the server-specific file override entries of the same name from the
            // general file.
            ip.putAll( ip2 );
        }

        // user and password are always set last, so file entries with those names never apply.
        ip.put( "user"
                , d_strUsername );
        ip.put( "password"
                , d_strPassword );

        return ip;
    }

    /**
     * <p>
     * Returns the connection string used to open the connection.
     * </p>
     * 
     * @return Connection string.
     */
    protected abstract String getConnectionString();

    /**
     * <p>
     * Execute a statement without expecting a result.
     * </p>
     * 
     * @param strSql SQL-String for execution.
     * 
     * @exception RdbmsException If an error occurs.
     */
    public boolean execute( final String strSql )
        throws RdbmsException
    {

        boolean bOk = false;

        checkConnection();

        Statement st = null;

        try
        {
            st = d_connection.createStatement();
            // The result is true when the first result is a ResultSet and false for update counts
            // or no result.
            bOk = st.execute( strSql );
            st.close();
            return bOk;
        }
        catch( SQLException exSql )
        {
            closeStatementWithoutException( st );

            throw new RdbmsException( exceptionText( "unable to execute sql:\n"
                                                            + strSql
                                                            , exSql ) );
        }

    }

    private static void closeStatementWithoutException( Statement st )
    {
        if( st == null )
        {
            return;
        }
        try
        {
            st.close();
        }
        catch( SQLException e )
        {
            System.out.println( "Statement already closed" );
        }
    }

    /**
     * <p>
     * Execute a prepared statement without expecting a result.
     * </p>
     * 
     * @param strSql SQL-String for execution. All paramers are '?'
     * @param vParams A set of parameters to be inserted into the statement.
     * 
     * @exception RdbmsException If an error occurs.
     * 
     * @return Whether a ResultSet is availabe, true for SELECTs, DDL
     * 
     * @throws RdbmsException If an error occurs
     */
    public boolean execute( final String strSql , List vParams )
        throws RdbmsException
    {

        boolean bOk = false;

        if( vParams == null )
        {
            return execute( strSql );
        }

        // The branch depends only on whether the text contains '?'. Without one, the text is taken
        // as a procedure name and the values are inlined. For example, "proc" with [1, "a"] runs
        // "{ call proc(1,'a')}".
        if( strSql.indexOf( "?" ) < 0 )
        {
            String strStatement = "";
            CallableStatement call = null;
            try
            {
                strStatement = "{ call " + buildQuery( strSql, vParams ) + "}";
                call = d_connection.prepareCall( strStatement );

                bOk = call.execute();
                call.close();
            }
            catch( SQLException exSql )
            {
                closeStatementWithoutException( call );

                throw new RdbmsException( exceptionText( "unable to execute sql: \n"
                                                                + strStatement
                                                                , exSql ) );
            }
        }
        else
        {
            checkConnection();
            try
            {
                // The prepared statement comes from the shared cache and is not closed after
                // execution.
                PreparedStatement prepStmt = getStatement( strSql );
                prepStmt = setParameters( prepStmt
                                                , vParams );

                bOk = prepStmt.execute( );
            }
            catch( SQLException exSql )
            {
                throw new RdbmsException( exceptionText( "unable to execute sql: "
                                                                , exSql ) );
            }
        }

        return bOk;

    }

    /**
     * <p>
     * To add a statement with the respective parameters to the batch
     * </p>
     * 
     * @param strSql The statement which has to be added to the batch.
     * @param vParams The respective parameters of the statement.
     * 
     * @exception RdbmsException If an error occurs.
     */
    public void addBatch( final String strSql
                              , List vParams )
        throws RdbmsException
    {

        checkConnection();

        try
        {
            PreparedStatement prepStmt = getStatement( strSql );
            prepStmt = setParameters( prepStmt
                                            , vParams );
            prepStmt.addBatch( );
        }
        catch( SQLException exSql )
        {
            throw new RdbmsException( exceptionText( "unable to add Batch: "
                                                            , exSql ) );

        }

    }

    /**
     * Method executeBatch.
     * 
     * @param strSql
     */
    public void executeBatch( final String strSql )
        throws RdbmsException
    {

        checkConnection();

        try
        {

            // The batch runs on the cached statement for this text, so earlier addBatch calls must
            // have used the same text after trimming.
            PreparedStatement prepStmt = getStatement( strSql );

            prepStmt.executeBatch( );
        }
        catch( SQLException exSql )
        {
            throw new RdbmsException( exceptionText( "unable to execute sql: "
                                                            , exSql ) );
        }

    }

    /**
     * <p>
     * Execute a statement and return ResultSet.
     * </p>
     * 
     * @param strQuery SQL-String for execution.
     * 
     * @exception RdbmsException If an error occurs.
     * 
     * @return ResultSet found.
     */
    public ResultSet getResultSet( final String strQuery )
        throws RdbmsException
    {
        checkConnection();

        ResultSet rset = null;
        Statement stmt = null;

        try
        {
            stmt = d_connection.createStatement();
            rset = stmt.executeQuery( strQuery );
            return rset;
        }
        catch( SQLException e )
        {
            throw new RdbmsException( "Error executing SQL-query:\n" + strQuery
                                              + "\n" + e.toString(), e );
        }
    }
 
    /**
     * Builds a plain (unprepared) call string by appending the positional
     * parameters as a literal list "(p1,p2,...)" to the given name.
     *
     * @param strSql The statement or procedure name.
     * @param vParams The positional parameters
     * @return Statement with the parameter list appended
     */
    final protected String buildQuery(final String strSql, List vParams)
            throws RdbmsException
    {
        StringBuffer sbQuery = new StringBuffer(strSql);

        // An empty list leaves the name unchanged with no parentheses, for example "{ call proc}".
        if (!(vParams.isEmpty()))
        {
            Object oParameter = null;
            String delimitor = "(";
            // insert parameters
            for (int i = 0; i < vParams.size(); i++)
            {
                oParameter = vParams.get(i);
                if (oParameter == null)
                {
                    sbQuery.append(delimitor + "NULL");
                }
                else if (oParameter instanceof java.lang.String)
                {
                    // Single quotes are doubled so the value stays one literal: it's becomes
                    // 'it''s'.
                    sbQuery.append(delimitor + "'" + escapeQuotes((String) oParameter) + "'");
                }
                else if (oParameter instanceof java.lang.Integer)
                {
                    // Only Integer is inlined as a number. Long, Double and other numeric types
                    // fall through to the exception below.
                    sbQuery.append(delimitor + oParameter.toString());
                }
                else if (oParameter instanceof java.util.Calendar
                        || oParameter instanceof java.util.GregorianCalendar)
                {
                    sbQuery.append(delimitor
                            + toDate((Calendar) oParameter));
                }
                else if (oParameter instanceof java.sql.Timestamp)
                {
                	// s_calendar is static and shared by all instances, so every setTime/read
                	// sequence on it is done under its lock.
                	synchronized( s_calendar )
                    {
	                    Timestamp ts = (Timestamp) oParameter;  
	                    s_calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
	                    s_calendar.setTime(ts);  
	                    // Any nonzero nanosecond part moves the value to the next whole second.
	                    // For example, 12:00:00.4 is written as 12:00:01.
	                    if (ts.getNanos() > 0)
	                    {
	                        // round fractional seconds up to the next second
	                        s_calendar.add(Calendar.SECOND, 1);
	                    }
	
	                    sbQuery.append(delimitor+ toDate(s_calendar));
                    }
                }
                else if (oParameter instanceof java.util.Date)
                {
                	synchronized( s_calendar )
                    {
	                    // The calendar is set to UTC, as in toDate(Date), so the result does not
	                    // depend on earlier calls.
	                    s_calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
	                    s_calendar.setTime((Date) oParameter);
	                    sbQuery.append(delimitor + toDate(s_calendar));
                    }
                }
                else
                {
                    throw new RdbmsException(
                            "Invalid parameter Class '"
                                    + oParameter.getClass().getName() + "' for "
                                    + oParameter.toString());
                }
                delimitor = ",";
            }
            sbQuery.append(")");
        }
        return sbQuery.toString();
    }

    /**
     * <p>
     * Stores all prepared statements that are available
     * </p>
     */
    private Map d_hPrepStmt = Collections.synchronizedMap( new HashMap() );

    /**
     * <p>
     * Get a prepared statement.
     * </p>
     * 
     * @param strStatement The statment for which we want to get a
     *        preparedStatement.
     * 
     * @exception RdbmsException If an error occurs.
     * 
     * @return preparedStatement The prepared statement.
     */
    private PreparedStatement getStatement( final String strStatement )
        throws RdbmsException
    {

        // The cache is keyed by the trimmed text, so "SELECT 1" and " SELECT 1 " share one
        // prepared statement. Parameters set on it by one caller stay on the shared object until
        // the next setParameters.
        String strQuery = strStatement.trim();
        PreparedStatement prepStmt = null;
        try
        {
            // containsKey can be true while the stored value is null, because release(String)
            // parks a null under the key before removing it. Such an entry is reported as an
            // error, not prepared again.
            if( d_hPrepStmt.containsKey( strQuery ) )
            {
                prepStmt = (PreparedStatement) d_hPrepStmt.get( strQuery );
                if( prepStmt == null )
                {
                    throw new RdbmsException( "error retreiving statement "
                                                      + strQuery );
                }
            }
            else
            {
                prepStmt = d_connection.prepareStatement( strQuery );
                if( prepStmt == null )
                {
                    throw new RdbmsException( "error storing statement "
                                                      + strQuery );
                }

                // We map the statement string to our prepared statement
                d_hPrepStmt.put( strQuery
                                 , prepStmt );
            }

            return prepStmt;
        }
        catch( SQLException sqlEx )
        {
            throw new RdbmsException( exceptionText( "error getting prepared statement:\n"
                                                            , sqlEx ) );
        }
    }

    /**
     * <p>
     * We add the parameters to the statement, POSITIONAL we add the Integer or
     * String by replacing the '?'
     * </p>
     * 
     * @param prepStmt The prepared Statement where we have to set the
     *        parameters.
     * @param vParams The positional parameters.
     * 
     * @exception RdbmsException If an error occurs.
     * 
     * @return prepStmt The completed prepared statement with parameters.
     */
    private PreparedStatement setParameters( PreparedStatement prepStmt
                                                   , List vParams )
        throws RdbmsException
    {
        Object oParameter = null;

        try
        {
            // insert parameters
            for( int i = 0; i < vParams.size(); i++ )
            {
                oParameter = vParams.get( i );

                // A null InParam is bound with its SQL type; a type without a
                // JDBC mapping (Types.OTHER) is rejected.
                if( oParameter instanceof InParam )
                {
                    InParam inParam = (InParam) oParameter;
                    if( inParam.isNull() )
                    {
                        // A null InParam is bound as a typed SQL NULL from its declared type; its
                        // value is not read.
                        int sqlType = inParam.getSQLType( inParam.getType() );
                        if( sqlType != Types.OTHER )
                        {
                            prepStmt.setNull( i + 1
                                              , sqlType );
                            // skip processing of this item
                            continue;
                        }
                        else
                        {
                            //  shouldn't get to this case
                            throw new RdbmsException(
                                    "Invalid parameter Class '"
                                            + inParam.getType().getClass().getName() + "' for "
                                            + inParam.getType().toString());
                        }
                    }
                    else if( ((Integer)inParam.getType()).intValue() == Types.ARRAY){
                        oParameter = handleArrayParam( inParam );
                    }
                    else
                    {
                        oParameter = inParam.getValue();
                    }
                }
                // Parameter indexes are 1-based in JDBC, so list element i fills placeholder i +
                // 1. A plain null is bound as SQL NULL, as buildQuery writes it.
                if( oParameter == null )
                {
                    prepStmt.setNull( i + 1
                                      , Types.NULL );
                }
                else if( oParameter instanceof java.lang.String )
                {
                    prepStmt.setString( i + 1
                                        , (String) oParameter );
                }
                else if( oParameter instanceof java.lang.Integer )
                {
                    prepStmt.setInt(i + 1, ((Integer) oParameter).intValue());
                }
                else if( oParameter instanceof java.sql.Date )
                {
                    // java.sql.Date is tested before java.util.Date because it is a subclass.
                    // Otherwise it would be bound as a timestamp.
                    prepStmt.setDate(i + 1, ((java.sql.Date) oParameter));
                }
                else if( oParameter instanceof java.util.Date )
                {
                    // Plain java.util.Date and Timestamp values are bound as timestamps carrying
                    // the same millisecond value.
                    prepStmt.setTimestamp(i + 1, new Timestamp(((java.util.Date) oParameter).getTime()));
                }
                else if( oParameter instanceof java.util.Calendar 
                         || oParameter instanceof java.util.GregorianCalendar )
                {
                    Calendar calParameter = (java.util.Calendar) oParameter;
                    // Passing the calendar lets the driver build the timestamp in that calendar's
                    // time zone.
                    prepStmt.setTimestamp(
                        i + 1
                        , new Timestamp( calParameter.getTime().getTime() )
                        , calParameter );
                }
                else if ( oParameter instanceof java.sql.Array 
                          || oParameter.getClass().toString().equals(ARRAYLIST_CLASS) )
                {
                    prepStmt.setArray( i + 1, (java.sql.Array) oParameter );
                }
                else
                {
                    throw new RdbmsException(
                            "Invalid parameter Class '"
                                    + oParameter.getClass().getName() + "' for "
                                    + oParameter.toString());
                }
            }

            return prepStmt;
        }
        catch( SQLException sqlEx )
        {
            throw new RdbmsException( exceptionText( "error setting parameters :\n"
                                                            , sqlEx ) );
        }
    }

    /**
     * Executes the query resp prepared statement with the given parameters and
     * returns the result
     * 
     * @param strStatement
     * @param vParams
     * @return SQL ResultSet
     * @throws RdbmsException
     */
    final protected ResultSet handlePreparedStatement( final String strStatement,
                                                       final List vParams )
        throws RdbmsException
    {
        ResultSet rsResult = null;

        // With no parameters the query runs on a new plain Statement, which release(ResultSet)
        // closes. With parameters it uses the cached prepared statement, which stays open.
        if( vParams.isEmpty() )
        {
            rsResult = this.getResultSet( strStatement );
        }
        else
        {

            try
            {
                PreparedStatement prepStmt = getStatement( strStatement );
                prepStmt = setParameters( prepStmt
                                                , vParams );
                rsResult = prepStmt.executeQuery();
            }
            catch( SQLException sqlEx )
            {
                throw new RdbmsException( exceptionText( "error handling prepared statement:\n"
                                                                , sqlEx ) );
            }
        }

        return rsResult;
    }

    /**
     * <p>
     * Release a result set and the prepared statement that created it, if there
     * is one. (Statements that are Prepared Statements will be kept open, that
     * is they won't be closed).
     * </p>
     * 
     * @param rs The result set to be released.
     * 
     * @exception RdbmsException If an exception occurs.
     */
    public void release( ResultSet rs )
        throws RdbmsException
    {

        if( rs != null )
        {
            // retrieve the statement that created that result set
            Statement st = null;
            try
            {
                // The statement is read before the result set is closed, because getStatement on a
                // closed result set may itself throw.
                st = rs.getStatement();
            }
            catch( SQLException exGetSt )
            {
                exGetSt.printStackTrace();
            }

            try
            {
                rs.close();
            }
            catch( SQLException exCloseRs )
            {
                exCloseRs.printStackTrace();
            }

            rs = null;

            // If the statement was not prepared, also close it
            if( ( st != null ) && !d_hPrepStmt.containsValue( st ) )
            {
                try
                {
                    st.close();
                }
                catch( SQLException exCloseSt )
                {
                    exCloseSt.printStackTrace();
                }
            }

            st = null;
        }
    }

    /**
     * <p>
     * Release a prepared statement.
     * </p>
     * 
     * @param strStatement The statement which has to be released.
     * @exception RdbmsException If an exception occurs.
     */
    public void release( final String strStatement )
        throws RdbmsException
    {
        try
        {
            String strQuery = strStatement.trim();

            if( d_hPrepStmt.containsKey( strQuery ) )
            {
                // We close the prepared statement and remove it from the map
                PreparedStatement pstmt = (PreparedStatement) d_hPrepStmt.put( strQuery
                                                , null );

                // The key exists but maps to null. This happens while another release of the same
                // text is in progress.
                if( pstmt == null )
                {
                    throw new RdbmsException( "error releasing statement "
                                                      + strStatement );
                }

                pstmt.close();
                // The key is removed only after a successful close. If close throws, the key stays
                // mapped to null and later getStatement calls on this text fail.
                d_hPrepStmt.remove( strQuery );
            }
        }
        catch( SQLException sqlEx )
        {
            throw new RdbmsException( exceptionText( "error releasing  prepared statement:\n"
                                                            , sqlEx ) );
        }
    }

    /**
     * Change Database after connectionString was established
     * 
     * This method is abstract because of all different kind of Serverdatabases.
     * 
     * @param d_connection
     * @param strDatabase
     * 
     * @throws RdbmsException
     */
    abstract public void changeDatabase( final Connection d_connection
                                               , final String strDatabase )
        throws RdbmsException;

    /**
     * <p>
     * Changes to a new Database
     * </p>
     * 
     * @param strDatabase The new database to change to.
     * 
     * @exception RdbmsException If an exception occurs.
     */
    public void changeDatabase( final String strDatabase )
        throws RdbmsException
    {
        // An empty name is rejected before the connection is checked.
        if( isNullOrEmpty( strDatabase ) )
        {
            throw new RdbmsException( "incorrect database : " + strDatabase );
        }

        checkConnection();

        changeDatabase( d_connection , strDatabase );

        // The name is recorded only after the subclass switch succeeds.
        d_strDatabase = strDatabase;
    }

    /**
     * Returns the name of the current database.
     */
    public String getCurrentDatabase()
    {
        return d_strDatabase;
    }

    /**
     * Name of the database the user is connected to
     */
    protected String d_strDatabase = null;

    /**
     * <p>
     * Close connection to the database server.
     * </p>
     * 
     * @exception RdbmsException when an exception occurs.
     */
    public void closeConnection()
        throws RdbmsException
    {
        if( d_connection != null )
        {
            // iterate over a copy, release() removes the entries from the map
            Iterator iPreps = new ArrayList( d_hPrepStmt.keySet() ).iterator();
            while( iPreps.hasNext() )
            {

                try
                {
                    release( (String) iPreps.next() );
                    // This removes only from the copied key list. release(String) has already
                    // dropped the map entry.
                    iPreps.remove();
                }
                catch( java.util.ConcurrentModificationException cme )
                {
                    System.out.println( "Could not remove statement from Prepared-Statements list" );
                }
            }

            try
            {
                Connection connection = d_connection;
                // mark the connection as closed before the actual close
                d_connection = null;
                connection.close();
            }
            catch( SQLException eSql )
            {
                throw new RdbmsException( exceptionText( "unable to close connection: "
                                                                , eSql ) );
            }
        }
        else
        {
            // Closing twice throws, because d_connection is null after the first close.
            throw new RdbmsException( "connection already closed" );
        }
    }

    /**
     * <p>
     * Handle SQL-Exceptions.
     * </p>
     * 
     * @param init
     * @param seq
     * 
     * @return String StrBuffer to String
     */
    public static final String exceptionText( final String init
            , SQLException seq )
    {
        // Chained exceptions are appended one per line, for example "init\nmsg1\nmsg2".
        StringBuffer sbMessage = new StringBuffer( init );

        while( seq != null )
        {
            sbMessage.append( "\n" + seq.getMessage() );
            seq = seq.getNextException();
        }

        return sbMessage.toString();
    }

    protected LogSink d_log = new NullLogger();

    public final void setLogSink( final LogSink lls )
    {
        // A null sink is ignored, so d_log is never null.
        if( lls != null )
        {
            d_log = lls;
        }
    }

    private final static boolean B_TRACE = false;

    /**
     * <p>
     * Check if specified table exists in the specified database.
     * </p>
     * 
     * @param dmd Metadata of the database.
     * @param strCatalog Name of the database to be tested (ignored for some rdbms
     *        types).
     * @param strTableName Name of the table to be tested.
     * 
     * @exception SQLException If an exception occurs.
     * 
     * @return boolean True if table exists, false otherwise.
     */
    protected abstract boolean isTable( DatabaseMetaData dmd,
                                        final String strCatalog,
                                        final String strTableName )
        throws SQLException;

    /**
     * <p>
     * Find out what kind of database this is.
     * </p>
     * 
     * @param strDatabase
     * 
     * @exception RdbmsException If an error occurs.
     * 
     * @return int 1 for EPrise, 8 for beat history, 4 for G2B, 2 for security,
     *         16 for eadmin or 0 if unknown
     */
    public int getDatabaseType( final String strDatabase )
        throws RdbmsException
    {
        checkConnection();

        int iType = 0;

        try
        {
            DatabaseMetaData dbmd = d_connection.getMetaData();

            // Check if this is an Eprise-Database
            if( isTable( dbmd
                         , strDatabase
                         , getTablePrefix( "epr" ) + "MetaDBInstance" ) )
            {
                iType = 1;
            }
            else if( isTable( dbmd
                              , strDatabase
                              , getTablePrefix( "g2b" ) + "beat_history" ) )
            {
                iType = 8;
            }
            else if( isTable( dbmd
                              , strDatabase
                              , getTablePrefix( "g2b" ) + "history" ) )
            {
                iType = 4;

            }
            else if( isTable( dbmd
                              , strDatabase
                              , getTablePrefix( "sec" ) + "event" ) )
            {
                // Check if this is a security-Database
                iType = 2;
            }
            else if( isTable( dbmd
                              , strDatabase
                              , getTablePrefix( "ead" ) + "userid" ) )
            {
                iType = 16;

            }

            return iType;
        }
        catch( SQLException e )
        {
            throw new RdbmsException( "Error determining database type : " + e );
        }
    }

    /**
     * <p>
     * Find out if the database is of a type.
     * </p>
     * 
     * @param strDatabase Database to test.
     * @param iType Type of the generic database.
     * 
     * @exception RdbmsException If an exception occurs.
     * 
     * @return database has iType or not.
     */
    protected final boolean isDatabaseType( final String strDatabase,
                                            final int iType )
        throws RdbmsException
    {
        // getDatabaseType returns exactly one of 0, 1, 2, 4 or 8 or 16, so the mask test matches
        // only that single value. For example, a beat-history database gives 8 & 4 = 0, so
        // isG2BDatabase is false.
        return iType == ( getDatabaseType( strDatabase ) & iType );
    }

    /**
     * <p>
     * Determine if the specified table is a GEM Database.
     * </p>
     * 
     * @param strDatabase Database to test.
     * 
     * @exception RdbmsException If an exception occurs.
     * 
     * @return True, if GEM database, false otherwise.
     */
    public final boolean isGemDatabase( final String strDatabase )
        throws RdbmsException
    {
        return isDatabaseType( strDatabase
                               , 2 );
    }

    /**
     * <p>
     * Determine if the specified table is a G2B Database.
     * </p>
     * 
     * @param strDatabase Database to test.
     * 
     * @exception RdbmsException If an exception occurs.
     * 
     * @return True, if G2b database, false otherwise.
     */
    public final boolean isG2BDatabase( final String strDatabase )
        throws RdbmsException
    {
        return isDatabaseType( strDatabase
                               , 4 );
    }

    /**
     * 
     * <p>
     * Prepare a statement and return the PreparedStatement
     * </p>
     * 
     * @param strQuery SQL-String for execution.
     * 
     * @exception RdbmsException If an error occurs.
     * 
     * @return PreparedStatement/null .
     */
    public PreparedStatement prepareStatement( final String strQuery )
        throws RdbmsException
    {
        checkConnection();

        PreparedStatement pstmnt = null;

        try
        {
            pstmnt = d_connection.prepareStatement( strQuery );
        }
        catch( SQLException e )
        {
            throw new RdbmsException( "Error executing SQL-query:\n"
                                              + strQuery + "\n" + e.toString() );
        }
        return pstmnt;
    }

    /**
     * <p>
     * Set autoCommit in specified Connection
     * </p>
     * 
     * @param bCommit New autocommit mode.
     * 
     * @exception RdbmsException If an error occurs.
     *  
     */
    public void setAutoCommit( boolean bCommit ) throws RdbmsException
    {
        try
        {
            d_connection.setAutoCommit( bCommit );
        }
        catch( SQLException e )
        {
            throw new RdbmsException( "Error setting AutoCommit in "
                                              + bCommit + " :" + e.toString() );
        }
    }

    public boolean getAutoCommit() throws RdbmsException
    {
        try
        {
            return d_connection.getAutoCommit();
        }
        catch( SQLException e )
        {
            throw new RdbmsException( "Error getting AutoCommit :" + e.toString() );
        }
    }

    /**
     * Keeps result sets open over commits when HOLD is true, else closes them at commit.
     */
    public void setResultSetHoldability( boolean hold ) throws RdbmsException
    {
        try
        {
            d_connection.setHoldability( hold ? ResultSet.HOLD_CURSORS_OVER_COMMIT
                                              : ResultSet.CLOSE_CURSORS_AT_COMMIT );
        }
        catch( SQLException e )
        {
            throw new RdbmsException( "Error setting holdability in " + hold + " :" + e.toString() );
        }
    }

    /** Gets the schema of the publics privileges; none by default. */
    public String getPublicSchema()
    {
        return "";
    }

    /**
     * <p>
     * Commits the current transaction, errors are only logged
     * </p>
     */
    public void commitQuery()
    {
        try
        {
            d_connection.commit();
        }
        catch( SQLException e )
        {
            d_log.printStackTrace( e );
            e.printStackTrace();

        }
    }

    /**
     * 
     * <p>
     * Return the URL of the Database
     * </p>
     * 
     * @return String .The URL of the database
     */
    public String getDatabaseUrl()
    {
        try
        {
            return d_connection.getMetaData().getURL();
        }
        catch( SQLException th )
        {
            d_log.printStackTrace( th );
            return "Unknown";
        }
    }

    /**
     * <p>
     * Returns the status of a GEM-Database with the given name. API-Method
     * </p>
     * 
     * @param strCatalog The specified Name of the GEM.
     * 
     * @return int DBStatus.
     */
    public int getDBStatus( final String strCatalog )
    {
        // Status 1 is returned when the catalog is null, not found, or any error occurs.
        int status = 1;

        if( strCatalog != null )
        {
            try
            {
                List vDbs = getAllDatabases();

                for( int i = 0; i < vDbs.size(); i++ )
                {
                    String strDb = (String) vDbs.get( i );

                    int iDbType = 0;
                    try
                    {
                        iDbType = getDatabaseType( strDb );
                    }
                    catch( RdbmsException ex )
                    {
                        ex.printStackTrace();
                    }

                    // Is the table a Eprise ?
                    if( 1 == ( iDbType & 1 ) )
                    {
                        String strQuery = "SELECT DBiStatus FROM " + strDb
                                + ".MetaDBInstance " + " WHERE DBIName='"
                                + escapeQuotes( strCatalog ) + "'";

                        // The Eprise database name from getAllDatabases is placed into the query
                        // as returned.
                        ResultSet rs = getResultSet( strQuery );

                        if( rs.next() )
                        {
                            status = rs.getInt( 1 );
                            release( rs );
                            // The search stops at the first Eprise database holding a row for the
                            // catalog.
                            break;

                        }
                        release( rs );
                    }
                }
            }
            catch( RdbmsException e )
            {
                e.printStackTrace();
                d_log.printStackTrace( e );
            }
            catch( SQLException e )
            {
                e.printStackTrace();
                d_log.printStackTrace( e );
            }
        }
        return status;
    }

    /**
     * <p>
     * Returns the status of a GEM-Database with the given name. API-Method
     * </p>
     * 
     * @param strEprise The Eprise database, or null to search all databases.
     * @param strCatalog The specified Name of the GEM.
     * 
     * @return int DBStatus.
     */
    public int getGemdbStatus( String strEprise, final String strCatalog )
    {
        int status = 1;
        if( strEprise == null )
        {
            status = getDBStatus( strCatalog );
        }
        else
        {
            try
            {
                // Here the catalog name is compared case-insensitively; getDBStatus compares it
                // exactly.
                String strQuery = "SELECT DBiStatus FROM " + checkedIdentifier( strEprise )
                        + ".MetaDBInstance " + " WHERE UPPER(DBIName)=UPPER('"
                        + escapeQuotes( strCatalog ) + "')";

                ResultSet rs = getResultSet( strQuery );

                // Only the first matching row is read.
                if( rs.next() )
                {
                    status = rs.getInt( 1 );
                }
                release( rs );
            }
            catch( RdbmsException e )
            {
                e.printStackTrace();
                d_log.printStackTrace( e );
            }
            catch( SQLException e )
            {
                e.printStackTrace();
                d_log.printStackTrace( e );
            }
        }
        return status;
    }

    /**
     * <p>
     * Check if g2b is available.
     * </p>
     * 
     * @return boolean True if g2b is available, false otherwise.
     */
    public boolean isAvailableG2b( final String strCatalog )
    {
        boolean bResult = false;
        String strQuery = "";

        try
        {
            String strPrefix = getTablePrefix( "g2b" );

            strQuery = "SELECT * from " + checkedIdentifier( strCatalog ) + "." + strPrefix
                    + "years";
            ResultSet rs = getResultSet( strQuery );

            // A missing table makes the query throw, which leads to false below. Reaching this
            // line means the query ran.
            bResult = rs != null;

            release( rs );

        }
        catch( RdbmsException ex )
        {

            if( bResult )
            {
                ex.printStackTrace();
            }
            bResult = false;
        }
        return bResult;
    }

    /**
     * <p>
     * Check if g2b is filled or not.
     * </p>
     * 
     * @return boolean True if g2b is filled, false otherwise.
     */
    public boolean isFilledG2b( final String strCatalog )
    {
        boolean bResult = false;
        String strQuery = "";

        try
        {
            String strPrefix = getTablePrefix( "g2b" );

            strQuery = "SELECT * from " + checkedIdentifier( strCatalog ) + "." + strPrefix
                    + "years";
            ResultSet rs = getResultSet( strQuery );

            // True only if the table has at least one row.
            bResult = rs.next();
            release( rs );

        }
        catch( SQLException exSql )
        {

            if( bResult )
            {
                exSql.printStackTrace();
            }
            bResult = false;

        }
        catch( RdbmsException ex )
        {
            ex.printStackTrace();
            bResult = false;

        }
        return bResult;
    }

    /**
     * <p>
     * Check if eadmin is filled or not.
     * </p>
     * 
     * @return boolean True if eadmin is filled, false otherwise.
     */
    public boolean isFilledEAdmin( final String strCatalog )
    {
        boolean bResult = false;
        String strQuery = "";

        try
        {
            String strPrefix = getTablePrefix( "ead" );

            strQuery = "SELECT * from " + checkedIdentifier( strCatalog ) + "." + strPrefix
                    + "userid";
            ResultSet rs = getResultSet( strQuery );

            // True only if the userid table has at least one row.
            bResult = rs.next();
            release( rs );
        }
        catch( SQLException exSql )
        {

            if( bResult )
            {
                exSql.printStackTrace();
            }
            bResult = false;

        }
        catch( RdbmsException ex )
        {
            ex.printStackTrace();
            bResult = false;

        }
        return bResult;
    }

    /**
     * <p>
     * Returns a List of Gemdb's in a particular Eprise instance space
     * </p>
     * 
     * @param strEprise The Name of the Eprise.
     * 
     * @return List.
     */
    public List getGemdbsOfEprise( final String strEprise )
    {

        List vGems = new Vector();
        ResultSet rs = null;

        try
        {
            checkConnection();
            // The name is checked before being placed unquoted into the SQL below; the returned
            // value is not needed here.
            checkedIdentifier( strEprise );
            // This calls the connection variant directly, so d_strDatabase and getCurrentDatabase
            // are not updated.
            changeDatabase( d_connection , strEprise );
            String strQuery = "SELECT DBINAME FROM " + strEprise
                    + ".MetaDBInstance ";

            rs = getResultSet( strQuery );

            while( rs.next() )
            {
                vGems.add( rs.getString( 1 ) );
            }
        }
        catch( SQLException ex1 )
        {
            ex1.printStackTrace();
            d_log.printStackTrace( ex1 );

        }
        catch( RdbmsException ex1 )
        {

            ex1.printStackTrace();
            d_log.printStackTrace( ex1 );
        }

        try
        {
            release( rs );
        }
        catch( RdbmsException ex2 )
        {
            ex2.printStackTrace();
        }

        return vGems;
    }

    /**
     * <p>
     * Method to properly insert a DateObject into a query 
     * SQL dateformatting depends on the RDBMS so this needs
     * to be implemented in the subclass. However, this method
     * should be called to first extract the date/time information
     * from the Date object.
     * </p>
     * 
     * @param date: Date to convert format into SQL string.
     * @return String with for SQL representation of the date.
     */
    public final String toDate( final Date date ) 
    {
        synchronized (s_calendar)
        {
            // Setting UTC changes the shared calendar for all later users, including the Date and
            // Timestamp branches of buildQuery.
            s_calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
            s_calendar.setTime( date );
            return toDate( s_calendar  );
        }
    }
    
    /** Calendar Helper Object */
    private static Calendar s_calendar = Calendar.getInstance();

    /**
     * Method to properly insert a DateObject including database specific formatting
     * into a string.
     * 
     * @param date: Date to convert into an SQL string
     * @return String with SQL representation of Date
     */
    public final String toDate( final Timestamp date ) 
    {
        synchronized (s_calendar)
        {
            s_calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
            s_calendar.setTime( date );
            return toDate( s_calendar  );
        }
    }

    /**
    * Creates an SQL string literal (including beginning and ending quote(es))
    * from the "user" string.
    */
    final public String createStringLiteral( final String strValue )
    {
        // false asks for a plain literal; getStringCompare passes true for compare/wildcard use.
        return getWildString().getString( false, strValue );
    }

    /**
    * Creates an SQL string for compare/wildcard situations
    * from the "user" string.
    */
    final public String getStringCompare( final String strValue )
    {
        return getWildString().getString( true, strValue );
    }


    /**
     * Returns a string implementation to be used to build SQL
     * string literals and to handle compare/wildcard situations.
     */

    WildString d_ws = null;

    private WildString getWildString()
    {
        // The helper is created on first use and then kept for the life of this object.
        if( d_ws == null ){
            d_ws = createWildString();
        }
        return d_ws;
    }

    abstract WildString createWildString();


    /**
     * This method returns the escape character required by the underlying db to use with the wildcards.
     */
    public String getWildcardEscapeCharacter()
    {
        return getWildString().getUserEscapeCharacter();
    }

    /**
     *  <p>
     *  Determine if the specified table IS an Eprise Database.
     *  </p>
     *
     * @param    strDatabase Database to test.
     *
     * @return     True, if Eprise database, false otherwise.
     */
    public boolean isEpriseDb( final String strDatabase ) throws RdbmsException
    {
		try
		{
	    	DatabaseMetaData dmd = d_connection.getMetaData();
	    	return isTable( dmd, strDatabase, getTablePrefix( "epr" )+"MetaDBInstance" );
		} catch( SQLException e)
		{
			throw new RdbmsException( "Error determining database type : " + e );
		}
    }


}
