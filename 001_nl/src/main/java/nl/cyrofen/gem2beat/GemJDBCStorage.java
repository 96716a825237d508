package nl.cyrofen.gem2beat;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import nl.cyrofen.beatutil.Util;
import nl.cyrofen.eventcount.Platform;
import nl.cyrofen.rdbms.Rdbms;
import nl.cyrofen.rdbms.RdbmsException;

/**
 * JDBC-backed GemStorage. It keeps one open combo cursor and one open group cursor per dimension,
 * plus an in-memory counter of the highest combo index per dimension, so an instance holds per-run
 * state and is not meant to be shared between concurrent callers.
 */
public class GemJDBCStorage extends AbstractGemStorage implements GemStorage {
    
    private ResultSet[] d_groupResultSet;
    private ResultSet[] d_comboResultSet;
    private int[] d_maxComboIndex;

    private List d_results;

    private Rdbms d_rdbms;  // Reference to a database object.
    private String d_gemPrefix;
    private String d_evcPrefix;
    private String d_g2bPrefix;
    private String d_g2bSystem;
    private String d_g2bHours;
    private String d_g2bDays;
    private String d_g2bWeeks;
    private String d_g2bMonths;
    private String d_g2bYears;
    private String d_isAttention;
    
    private static String[] s_getAllGroups;
    private ResultSet d_eventresultset;

    
    static {
        // This array is static and sized by the explicit dimension count only, so it is shared by
        // every instance. Each constructor refills it, and releaseGetGroupsForDimension empties
        // it.
        s_getAllGroups = new String[ Dimension.getExplicitDimensionCount() ];
    }

    /**
     * Constructor.
     * 
     * @param rdbms
     *            The database object used for all access.
     * @param gemDBName
     *            Name of the GEM database (schema).
     * @param g2bDBName
     *            Name of the gem2beat database (schema).
     * @param p_servername
     *            Schema holding the agent table used to determine the server
     *            name, or null to skip this.
     * @throws BeatException
     */
    public GemJDBCStorage(final Rdbms rdbms, String gemDBName, String g2bDBName,
                          String p_servername) throws BeatException
        {
        // These three arrays are sized by the full dimension count, which includes dimensions
        // beyond the explicit ones, and are indexed by Dimension.getNr().
        this.d_groupResultSet = new ResultSet[Dimension.getDimensionCount()];
        this.d_comboResultSet = new ResultSet[Dimension.getDimensionCount()];
        this.d_maxComboIndex =  new int[Dimension.getDimensionCount()];
            
        this.d_results = null; 
        this.d_rdbms = null;
        this.d_gemPrefix = null;
        this.d_evcPrefix = null;
        this.d_g2bPrefix = null;
        this.d_g2bSystem = null;
        this.d_g2bHours = null;
        this.d_g2bDays = null;
        this.d_g2bWeeks = null;
        this.d_g2bMonths = null;
        this.d_g2bYears = null;
        this.d_isAttention = null;

        this.d_g2bDBName = g2bDBName;
        this.d_gemDBName = gemDBName;

        this.d_results = new ArrayList();
        try {
            this.d_rdbms = rdbms;
            // Each prefix is "<schema>." followed by the table prefix the Rdbms reports for that
            // area, so table names below are simply prefix plus a fixed suffix.
            this.d_gemPrefix = this.d_gemDBName + "." 
                + this.d_rdbms.getTablePrefix( "gem" );
            this.d_evcPrefix = this.d_gemDBName + "." 
                + this.d_rdbms.getTablePrefix( "evc" );
            this.d_g2bPrefix = this.d_g2bDBName + "." 
                + this.d_rdbms.getTablePrefix( "g2b" );

            this.d_g2bSystem = this.d_g2bPrefix + "system";
            this.d_g2bHours = this.d_g2bPrefix + "hours";
            this.d_g2bDays = this.d_g2bPrefix + "days";
            this.d_g2bWeeks = this.d_g2bPrefix + "weeks";
            this.d_g2bMonths = this.d_g2bPrefix + "months";
            this.d_g2bYears = this.d_g2bPrefix + "years";

            // This is a parameterised statement with a single placeholder for the event index. Its
            // text is also the key that releaseIsAttention passes to d_rdbms.release.
            this.d_isAttention = "SELECT count(eventix) FROM " + this.d_gemPrefix + "attention " + "WHERE eventix = ?";

            StringBuffer sb = null;
            String      dimName;

            for( int dimension = 0; dimension < Dimension.getExplicitDimensionCount(); dimension++ )
            {
                // Quotes in the dimension name are doubled before the name is pasted into
                // identifiers.
                dimName = nl.cyrofen.gem2beat.GemJDBCStorage.modifyQuote( Dimension.getDimensionName( dimension ) );

                //--- Constructing the statement fetching all groups of a member.
                sb = new StringBuffer();

                sb.append( " SELECT /*+RULE*/ grp." ).append( dimName ).append( "groupname" ).append( " FROM " ).append( this.d_gemPrefix )
                  .append( dimName ).append( "member mem" ).append( " , " )
                  .append( this.d_gemPrefix ).append( dimName ).append( "group grp" )
                  .append( " WHERE grp." ).append( dimName ).append( "groupix = mem." ).append( dimName ).append( "groupix" )
                  .append( " AND mem." ).append( dimName ).append( "ix=?" );
                s_getAllGroups[ dimension ] = sb.toString();
            } // End for.

            // Generate number of max indices.
            this.setMaxComboIndices();

            // Get hostName at the other side of the datalink.
            // Exceptions are handed over to caller.
            if( p_servername != null )
            {
                // Any failure here propagates as a BeatException, so the object is never returned
                // half-built with an unknown server name.
                this.setServerName( p_servername );
            }
        } catch( RdbmsException oExc )
        {
            throw new BeatException(
                    "Unexpected RdbmsException : " + oExc.toString() );
        }
    } // End GemJDBCStorage.

    
    /**
     * This method can be used to encapsulate a single quote by an other single quote.
     * 
     * @param  p_inputString  The text to be scanned for single quotes.
     * @return The modfied text.
     */
    public static String modifyQuote( String p_inputString )
    {
        // Doubles every single quote, so a'b becomes a''b, which is how a quote is written inside
        // an SQL string literal. A null input throws NullPointerException.
        return( p_inputString.replaceAll( "'", "''" )) ;
    }
    
 
    /* LOGGING METHODS */
    public static void log( Object p_message )
    {
        Date help = new Date();
        System.out.println( help.toString() + "::GemJDBCStorage::" + p_message );
    }

    public void print()
    {
      GemJDBCStorage.log( "Object properties:" );
      GemJDBCStorage.log( "d_g2bDBName   = " + this.d_g2bDBName );
      GemJDBCStorage.log( "d_gemDBName   = " + this.d_gemDBName );
      GemJDBCStorage.log( "d_rdbms       = " + this.d_rdbms );
      GemJDBCStorage.log( "d_gemPrefix   = " + this.d_gemPrefix );
      GemJDBCStorage.log( "d_evcPrefix   = " + this.d_evcPrefix );
      GemJDBCStorage.log( "d_g2bPrefix   = " + this.d_g2bPrefix );  
    }
    
    /**
     * Reads the address of agent 1 from the SYSAGENT table of the given schema. When no such row
     * exists, the server name becomes "unknown".
     */
    public void setServerName(final String gemdatabasename) throws BeatException {
        String s = null;

        try {
            String sql = "SELECT AGENTIPADDRESS " +
                         "FROM "+modifyQuote(gemdatabasename)+".SYSAGENT ";
            sql += "WHERE AGENTIX=1";

            ResultSet resultSet = d_rdbms.getResultSet(sql, null);
            if (resultSet.next())
                s = resultSet.getString(1);
            else
                s = "unknown";
            d_rdbms.release(resultSet);
            resultSet = null;
        }
        catch ( SQLException e )
        {
            throw new BeatException(
                    "Can't get main_srv hostname " + " :" + e.toString() );
        }
        catch ( RdbmsException oExc )
        {
            throw new BeatException(
                    "Can't get main_srv hostname " + " :" + oExc.toString() );
        }

        // The field is assigned only after the query has succeeded, so a failure leaves the
        // previous server name in place.
        d_strCeAServer = s;
    }

    /**
     * Runs the aggregation stored procedure for the load index range. The trace table is copied to
     * stdout on both success and failure, and severity is used as the load id for that copy.
     */
    public void putGemData(final int time, final int severity, final int minloadix, final int maxloadix) throws BeatException {
        try {
            // Holdability is switched off only for the duration of the procedure call. On the
            // failure path it is not switched back on.
            d_rdbms.setResultSetHoldability(false);
            // time is expected to be zero or negative, so negating it gives a non-negative minute
            // count. For example, time = -90 * Util.minuteToMillis(1) gives nrMinutes = 90.
            int nrMinutes = -time / Util.minuteToMillis(1);

            List param = new Vector();

            // These parameters are positional; their order must match the procedure's parameter
            // list exactly.
            param.add(d_gemDBName);
            param.add(d_g2bDBName);
            param.add(new Integer(minloadix));
            param.add(new Integer(maxloadix));
            param.add(d_rdbms.getTablePrefix("gem"));
            param.add(d_rdbms.getTablePrefix("g2b"));
            param.add(new Integer(nrMinutes));
            param.add(new Integer(severity));

            String sql;
                sql = d_g2bDBName + ".insertaggregation_main_procedure";

            d_rdbms.execute(sql, param);
            d_rdbms.release(sql);

            d_rdbms.setResultSetHoldability(true);

            copyLogTrace(severity);
        } catch (RdbmsException e) {
            copyLogTrace(severity);
            e.printStackTrace();
            throw new BeatException("unable to put gem data: " + e);
        }
    }
    
    /**
     * Prints every trace row for the load, ordered by timestamp and then seq, so rows that share a
     * timestamp keep their insertion order.
     */
    public void copyLogTrace(final int loadId) throws BeatException {
        GemJDBCStorage.log("Copying contents of tracing table ...");

        try {
            String sql = "SELECT timestamp, TRIM(TRAILING FROM  message) "
                + " FROM  " + d_g2bDBName + "." + "AggrTracing"
                + " WHERE loadId = " + loadId
                + " ORDER BY timestamp, seq";

            ResultSet resultSet = d_rdbms.getResultSet(sql);
                    
            long timestamp;
            Date tsDate = new Date(0);
            String message = new String();
            String tsString = null;

            SimpleDateFormat sdfTs = new SimpleDateFormat(
                    "yyyyMMdd HH:mm:ss");

            while (resultSet.next()) {
                timestamp = resultSet.getTimestamp(1).getTime();
                // The default time-zone offset is subtracted so that the printed time is labelled
                // utc. For example, in a zone at UTC+1 a stored 13:00 is printed as 12:00.
                tsDate.setTime(timestamp - TimeZone.getDefault().getOffset(timestamp));
                tsString = sdfTs.format(tsDate);
                message = resultSet.getString(2);
                System.out.println("<" + tsString + " utc> " + message);
            }

            d_rdbms.release(resultSet);
            resultSet = null;

        } catch (RdbmsException e) {
            throw new BeatException(
                    "error copying tracing table to logfile\n" + e);
        } catch (SQLException e) {
            throw new BeatException(
                    "error copying tracing table to logfile\n" + e);
        }
    }
    
    /**
     * This method generates and returns the full database filename for a
     * specific combo (prefix, dimension name and <tt>combo</tt>).
     * 
     * @param d
     *            Specifies for which dimension a combi is requested.
     * @return The full database's filename.
     */
    public String sqlFileG2bCombo(final Dimension d) {
        StringBuffer sql = new StringBuffer();
        sql.append(d_g2bPrefix).append(Dimension.getDimensionName(d.getNr())).append("combo");
        return sql.toString();
    }

    /**
     * This method generates and returns the full database filename for a
     * specific combo (prefix, dimension name and <tt>combo</tt>).
     * 
     * @param dim
     *            Specifies for which dimension a combi is requested.
     * @return The full database's filename.
     */
    private String sqlFileG2bCombo(final int dim) {
        StringBuffer sql = new StringBuffer();
        sql.append(d_g2bPrefix).append(Dimension.getDimensionName(dim)).append("combo");
        return sql.toString();
    }
    

    /*---------------------------------------------------------------------*/
    /** This method generates and returns the full database filename
     * for a specific group by combo (prefix, dimension name and c2g).
     * @param d Specifies for which dimension a combi is requested.
     * @return The database' filename.
     */
    public String sqlFileG2bC2g( final Dimension d )
    {
        StringBuffer tableName = new StringBuffer();
        tableName.append( this.d_g2bPrefix ).append( Dimension.getDimensionName( d.getNr() )).append( "c2g" );
        return( tableName.toString() );  
    }
 
    /*---------------------------------------------------------------------*/
    /** This method generates and returns an SQL string; the string
     * contains the full database' filename for a specific group table
     * (prefix, dimension name and group).
     * @param d Specifies for which dimension a combi is requested.
     * @return The database' filename.
     */
    public String sqlFileG2bGroup( final Dimension d )
    {
        StringBuffer tableName = new StringBuffer();
        tableName.append( this.d_g2bPrefix ).append( Dimension.getDimensionName( d.getNr() )).append( "group" );
        return( tableName.toString() );
    }
 
    /*---------------------------------------------------------------------*/
    /** This method generates and returns the sql statement for a specific
     * combo's primary key (e.g. <tt>COMBOIX</tt>).
     * @param d Specifies for which dimension a combi is requested.
     * @return The sql string.
     */
    public String sqlFieldComboIx(final Dimension d) {
        return (Dimension.getDimensionName(d.getNr()) + "comboix");
    }

    private String sqlFieldComboIx(final int dim) {
        return (Dimension.getDimensionName(dim) + "comboix");
    }    

    /*---------------------------------------------------------------------*/
    /** This method generates and returns the sql statement for a specific
     * combo's name field (e.g. <tt>COMBONAME</tt>).
     * @param d Specifies for which dimension a combi is requested.
     * @return The sql string.
     */
    public String sqlFieldComboName( final Dimension d )
    {
        return( Dimension.getDimensionName( d.getNr()) + "comboname" );
    }

    /*---------------------------------------------------------------------*/
    /** This method generates and returns the sql statement for a specific
     * dimension's group index field (e.g. <tt>GROUPIX</tt>).
     * @param d Specifies for which dimension a combi is requested.
     * @return The sql string.
     */
    public String sqlFieldGroupIx( final Dimension d )
    {
        return( Dimension.getDimensionName( d.getNr() ) + "groupix" );
    }

    /*---------------------------------------------------------------------*/
    /** This method generates and returns the sql statement for a specific
     * dimension's group name field (e.g. <tt>GROUPNAME</tt>).
     * @param d Specifies for which dimension a combi is requested.
     * @return The sql string.
     */
    public String sqlFieldGroupName( final Dimension d )
    {
        return( Dimension.getDimensionName( d.getNr() ) + "groupname" );
    }

    /*---------------------------------------------------------------------*/
    /** For a given dimension, this method determines the highest combo
     * index in use in the combo table.
     * @param dim The dimension for which the index has to be returned.
     * @return The highest index in use, or 0 if there is none.
     * @exception RdbmsException This exception is just passed to the
     *      caller immediately.
     * @exception SQLException This exception is just passed to the
     *      caller immediately.
     */
    int getMaxComboIndex( final int dim )
       throws RdbmsException, SQLException
    {
        int            maxIndex = -1;
        ResultSet      oRes        = null; // Result of a query statement.

        StringBuffer sql = new StringBuffer()
            .append("SELECT max(")
            .append(modifyQuote(sqlFieldComboIx( dim )))
            .append(") ")
            .append("FROM ")
            .append(modifyQuote(sqlFileG2bCombo( dim )));

        oRes = d_rdbms.getResultSet( sql.toString() );
        // max() always returns exactly one row, so next() is not checked here.
        oRes.next();
        maxIndex = oRes.getInt( 1 );
        this.d_rdbms.release( oRes );
        oRes = null;

        // On an empty table max() yields SQL NULL and getInt returns 0. Negative values are also
        // clamped to 0, so the first combo created gets index 1.
        if (maxIndex <= 0) {
            maxIndex = 0; // Possible result for empty tables.
        }

        return (maxIndex);
    } // End GemJDBCStorage.getMaxComboIndex.


    /** Determines the highest indices for combinations in the combo tables
     * and saves the found integer values in an array.
     */
    private void setMaxComboIndices() throws BeatException
    {
        try
        {
            for( int i = 0; i < Dimension.getDimensionCount(); i++ )
            {
                this.d_maxComboIndex[ i ] = this.getMaxComboIndex( i );
            } // End for.
        }
        catch( RdbmsException oException )
        {
            throw( new BeatException( "Initialisation error: " + oException ));
        }
        catch( SQLException oException2 )
        {
            throw( new BeatException( "Initialisation error: " + oException2 ));
        }
    } // End GemJDBCStorage.setMaxComboIndices.


    /*---------------------------------------------------------------------*/
    /** Closes down the connection to database.
     * @exception BeatException If the connection couldn't be
     *      closed down.
     */
    public void close() throws BeatException {
        try {
            d_rdbms.closeConnection();
        } catch (RdbmsException e) {
            throw new BeatException("failed to close down connection\n" + e);
        }
    }
    
    /*---------------------------------------------------------------------*/
    /**
     * It runs through the exception chain and generates one big chunk of
     * Strings containing all error messages.
     * 
     * @param textToPrepend
     *            This String is used for the head line.
     * @param inputException
     *            The start of the exception chain (the most recent one).
     * @return A String containing all Error messages ready to be printed to
     *         screen
     */
    public String exceptionText(final String textToPrepend,
            final SQLException inputException) {
        // Collects the message of each SQLException in the getNextException chain, one per line,
        // after the heading text.
        StringBuffer resultText = new StringBuffer(textToPrepend);

        SQLException current = inputException;
        while (current != null) {
            resultText.append("\n").append(current.getMessage());
            current = current.getNextException();
        }

        return resultText.toString();
    }
    
    /**
     * This method starts a query for events that should be aggregated into
     * statistics. Events are selected through their chunk membership,
     * skipping chunks that are already processed.
     * 
     * @exception BeatException
     *                If a problem occurs while opening the result set.
     */
    
    public void openNewEvents() throws BeatException {
        // Opens the event cursor that getNextEvent reads. The column order chosen here is the
        // order getNextEvent consumes.
        try {
            String dimName = "";

            StringBuffer sql = new StringBuffer(
                    "SELECT  /*+ RULE */ evnt.eventix,"
                    + "evnt.eventtimestamp,"
                    + "evnt.eventcount");
            sql.append(",evnt.platformix");

            for (int gbdix = 0; gbdix < Dimension.getExplicitDimensionCount(); gbdix++) {
                dimName = modifyQuote(Dimension.getDimensionName(gbdix));
                // One index column per explicit dimension.
                sql.append(", evnt.").append(dimName).append("ix");
            }

            sql.append(", evnt.failure, evnt.notpolicy, evnt.severity ");

            // An event is selected once for each chunk membership whose chunk name is not yet
            // listed in processedchunks.
            sql.append(" FROM ").append(this.d_gemPrefix)
                    .append("chunkmember chkm")
                    .append(" , ").append(this.d_gemPrefix).append(
                            "event evnt ")
                    .append(" , ").append(this.d_gemPrefix).append(
                            "chunk chnk")
                    .append(" WHERE evnt.eventix=chkm.eventix")
                    .append(" and   chkm.chunkix=chnk.chunkix")
                    .append(" and   not exists (select 1 ")
                    .append(" from  ").append(this.d_g2bPrefix).append(
                            "processedchunks prch")
                    .append(" where  prch.chunkname = chnk.chunkname )");

            Util.debug(sql.toString());

            d_eventresultset = d_rdbms.getResultSet(sql.toString());
            // 5000 is only a fetch-size hint to the driver; it does not limit the number of rows
            // returned.
            d_eventresultset.setFetchSize(5000);
        } catch (RdbmsException e) {
            throw new BeatException("error opening events\n" + e);
        } catch (SQLException e) {
            throw new BeatException("setting fetch size for events\n" + e);
        }
    }
    
    /**
     * This method returns a single event description.
     * 
     * @return An Event object, or null when no more events are available.
     */

    public Event getNextEvent() throws BeatException {
        // Returns null once the cursor is exhausted, and releases the cursor at that point.
        // openNewEvents must be called again before any further reads.
        Event theNextEvent = new Event();

        try {
            // If data available build the object and return it.
            if (d_eventresultset.next()) {
                // Columns are read in the order openNewEvents selects them: eventix,
                // eventtimestamp, eventcount, platformix, one index column per explicit dimension,
                // then failure, notpolicy and severity.
                int dataitem = 1;

                theNextEvent.setIndex(d_eventresultset.getInt(dataitem));
                dataitem++;

                // Shift the database timestamp by the default time zone offset.
                long timestamp = d_eventresultset.getTimestamp(dataitem)
                        .getTime();
                // Adding the default offset here is the inverse of the subtraction in copyLogTrace
                // and putFacts. For example, at UTC+1 a stored 12:00 becomes 13:00.
                theNextEvent.setTimestamp(new Date(timestamp
                        + TimeZone.getDefault().getOffset(timestamp)));
                dataitem++;

                theNextEvent.setCount(d_eventresultset.getInt(dataitem));

                dataitem++;

                theNextEvent.setPlatformIndex(d_eventresultset.getInt(dataitem));

                dataitem++;

                for (int i = 0; i < Dimension.getExplicitDimensionCount(); i++) {
                    theNextEvent.setKey(i, new Integer(d_eventresultset
                            .getInt(dataitem)));
                    dataitem++;
                }

                theNextEvent.setFailure(d_eventresultset.getInt(dataitem));
                dataitem++;

                theNextEvent.setNotPolicy(d_eventresultset.getInt(dataitem));
                dataitem++;

                theNextEvent.setSeverity(d_eventresultset.getInt(dataitem));
                dataitem++;

                return (theNextEvent);
            }

            // No more data: release the result set.
            try {
                d_rdbms.release(d_eventresultset);
                d_eventresultset = null;
            } catch (RdbmsException e) {
                throw new BeatException("" + e);
            }
            return (null);
        } catch (SQLException e) {
            e.printStackTrace();
            throw new BeatException(exceptionText("Initialisation error for "
                    + theNextEvent.toString(), e));
        }
    }
    
    /**
     * This method returns the groups relevant for a specific dimension.
     * 
     * @param d
     *            The index of the relevant dimension.
     * @param p
     *            The parameters for the group query.
     * @return An array of group objects.
     * @exception BeatException
     *                If an error occurs while fetching the groups, this is
     *                here to build a bridge between RDBM's method and BEAT.
     */
    public Group[] getGroupsForDimension(final int d, List p)
            throws BeatException {
        List result = new Vector();
        Group help = null;
        ResultSet resultset = null;

        try {
            // d must be an explicit dimension index, since the statement array has only that many
            // entries, and p supplies the member index for the single placeholder.
            resultset = d_rdbms.getResultSet(s_getAllGroups[d], p);
            while (resultset.next()) {
                help = new Group(resultset.getString(1));
                result.add(help);
            }
            d_rdbms.release(resultset);
            resultset = null;
        } catch (SQLException e) {
            throw new BeatException(exceptionText("error getting groups", e));
        } catch (RdbmsException e) {
            throw new BeatException("error getting groups\n" + e);
        }

        // An empty result yields an empty array, never null.
        return ((Group[]) result.toArray(new Group[0]));
    }

    /**
     * This method releases the getAllGroups statements.
     * 
     * @exception BeatException
     *                Propagates any exception as a BeatException
     */
    public void releaseGetGroupsForDimension() throws BeatException {
        try {
            for (int i = 0; i < Dimension.getExplicitDimensionCount(); i++) {
                if (s_getAllGroups[i] != null) {
                    // Statements are released by their SQL text. After this runs, every instance
                    // sees null for these statements until a new GemJDBCStorage is constructed.
                    d_rdbms.release(s_getAllGroups[i]);
                    s_getAllGroups[i] = null;
                }
            }
        } catch (RdbmsException e) {
            throw new BeatException("error releasing getAllGroups\n" + e);
        }
    }

    /**
     * This method tests whether an event is registered in the attention
     * table.
     * 
     * @param p
     *            The index of the interesting event.
     * @return <tt>True</tt> if the event is under attention.
     * @exception BeatException
     *                If an error occurs while determining attention.
     */
    public boolean isAttention(final int p) throws BeatException {
        ResultSet resultset = null;
        boolean eventInAttention;
        try {
            List param = new Vector();

            param.add(new Integer(p));
            resultset = d_rdbms
                    .getResultSet(d_isAttention, param);

            if (resultset.next()) {
                // Any nonzero count means the event is under attention.
                eventInAttention = resultset.getInt(1) == 0 ? false : true;
            } else
                eventInAttention = false;
            d_rdbms.release(resultset);
            resultset = null;

        } catch (SQLException e) {
            throw new BeatException(exceptionText(
                    "error determining attention", e));
        } catch (RdbmsException e) {
            throw new BeatException("error determining attention\n" + e);
        }
        return (eventInAttention);
    }
    
    /**
     * This method releases resources regarding checks whether an event is
     * under attention.
     * 
     * @exception BeatException
     *                Any exception is propagated by a beat exception.
     */
    public void releaseIsAttention() throws BeatException {
        try {
            if (d_isAttention != null) {
                // After release the statement text is cleared, so isAttention must not be called
                // again on this instance.
                d_rdbms.release(d_isAttention);
                d_isAttention = null;
            }
        } catch (RdbmsException e) {
            throw new BeatException("error releasing attention\n" + e);
        }
    }

    /**
     * This method opens all combo tables defined for a specific dimension.
     * 
     * @param d
     *            The relevant dimension.
     * @exception BeatException
     *                If it was not possible to start the query on the
     *                combo's table.
     */
    public void openCombos(final Dimension d) throws BeatException {
        // Opens the cursor that getNextComboIndex reads. Opening it again for the same dimension
        // replaces the stored cursor without releasing the earlier one.
        try {
            StringBuffer sql = new StringBuffer();
            sql.append("SELECT ").append(modifyQuote(sqlFieldComboIx(d))).append(" ")
                    .append("FROM ").append(modifyQuote(sqlFileG2bCombo(d)))
                    .append(" combo");

            d_comboResultSet[d.getNr()] = d_rdbms.getResultSet(sql.toString());
        } catch (RdbmsException e) {
            throw new BeatException("error opening " + d.getName() + "Combos\n"
                    + e);
        }
    }

    /**
     * Returns the next combination index value. When no more values are
     * available, -1 is the return value is returned.
     * 
     * @param d
     *            The relevant dimension.
     * @return The next combination index.
     * @exception BeatException
     *                Propagates an SQL exception as a BeatException.
     */
    public int getNextComboIndex(final Dimension d) throws BeatException {
        try {
            // openCombos must have been called for this dimension first; the return value -1 marks
            // the end of the rows.
            if (d_comboResultSet[d.getNr()].next()) {
                return d_comboResultSet[d.getNr()].getInt(1);
            }
            return -1;
        } catch (SQLException e) {
            throw new BeatException("error getting " + d.getName() + "Combo\n"
                    + e);
        }
    }

    /** This method closes the combi table's data access.
     * @param d The relevant dimension.
     * @exception BeatException Propagates an SQL exception as a
     *      BeatException.
     */
    public void closeCombos( final Dimension d )
        throws BeatException {
        try {
            if (d_comboResultSet[d.getNr()] != null)
            {
            d_rdbms.release(d_comboResultSet[d.getNr()]);
            d_comboResultSet[d.getNr()] = null;
        } // End if.
        } catch (RdbmsException oExc) {
            throw new BeatException("error closing " + d.getName()
                    + "Combo\n" + oExc);
        }
    }

    /**
     * This method is used to retrieve a list of group names belonging to a
     * specific combination.
     * 
     * @param d
     *            The relevant dimension.
     * @param c
     *            The combination index.
     * @return The list of group names for the combination.
     * @exception BeatException
     *                Propagates an SQL exception as a BeatException
     */
    public Group[] getComboGroups(final Dimension d, final int c)
            throws BeatException {
        // Returns the group names linked to combo c through the dimension's c2g table. The SQL is
        // built as text, with c inserted as a plain integer.
        ResultSet resultset = null;

        try {
            StringBuffer sql = new StringBuffer();

            sql.append("SELECT grp.").append(
                    modifyQuote(sqlFieldGroupName(d)))
                    .append(" ").append("FROM ").append(
                            modifyQuote(sqlFileG2bC2g(d))).append(" mem, ")
                    .append(modifyQuote(sqlFileG2bGroup(d))).append(" grp ")
                    .append("WHERE ").append("grp.").append(
                            modifyQuote(sqlFieldGroupIx(d))).append(
                            " = mem.").append(
                            modifyQuote(sqlFieldGroupIx(d))).append(
                            " AND ").append("mem.").append(
                            modifyQuote(sqlFieldComboIx(d))).append(" = ").append(
                            c);

            resultset = d_rdbms
                    .getResultSet(sql.toString());

            // d_results is a shared scratch list that is cleared on every call, so the returned
            // array is built from it before any other call can reuse it.
            d_results.clear();
            while (resultset.next())
                d_results.add(new Group(resultset.getString(1)));
            d_rdbms.release(resultset);
            resultset = null;

            Group[] array = new Group[d_results.size()];
            return ((Group[]) d_results.toArray(new Group[0]));
        } catch (RdbmsException e) {
            throw new BeatException("error getting " + d.getName()
                    + "ComboGroups" + "\n" + e);
        } catch (SQLException e) {
            throw new BeatException("error getting " + d.getName()
                    + "ComboGroups" + "\n" + e);
        }
    }
    
    /**
     * This method is used to store a new group by combination into the
     * database.
     * 
     * @param dim
     *            The dimension for which the combination should be entered.
     * @param grpNames
     *            This <tt>Group</tt> array contains all dimension
     *            groups that need to be included in the combination
     * @param combName
     *            The combination's name.
     * @return The value used as an index for the new combination.
     * @exception BeatException
     *                If the combination could not be added.
     */
    public int putCombo(final Dimension dim, Group[] grpNames, String combName)
            throws BeatException {

        String combInsert;
        String g2cInsert;

        try {
            /* Insert the new combination with its comment in the combo table */
            StringBuffer sql = new StringBuffer();
            // The counter is raised before the insert and is not lowered when the insert fails, so
            // a failed call still consumes an index.
            d_maxComboIndex[dim.getNr()]++;
            sql.append("INSERT INTO ").append(
                    modifyQuote(sqlFileG2bCombo(dim))).append(" (")
                    .append(modifyQuote(sqlFieldComboIx(dim)))
                    .append(",")
                    .append(modifyQuote(sqlFieldComboName(dim)))
                    .append(") values(")
                    .append(d_maxComboIndex[dim.getNr()])
                    .append(",")
                    .append("'")
                    .append(modifyQuote(combName))
                    .append("')");
            combInsert = sql.toString();

            d_rdbms.execute(combInsert);
            // The combo row and each link row are committed separately. A failure part way through
            // leaves the combo with only the links inserted so far.
            d_rdbms.commitTransaction();
            d_rdbms.release(combInsert);
            combInsert = null;

            for (int i = 0; i < grpNames.length; i++) {
                StringBuffer sql2 = new StringBuffer();
                // The link is made with INSERT ... SELECT by group name. A name that matches no
                // group inserts nothing and raises no error.
                sql2.append("INSERT INTO ")
                        .append(modifyQuote(sqlFileG2bC2g(dim)))
                        .append(" (").append(
                                modifyQuote(sqlFieldComboIx(dim))).append(
                                ",").append(
                                modifyQuote(sqlFieldGroupIx(dim)))
                        .append(") ")
                        .append("SELECT ").append(
                                d_maxComboIndex[dim.getNr()]).append(",")
                        .append(modifyQuote(sqlFieldGroupIx(dim)))
                        .append(" FROM ").append(
                                modifyQuote(sqlFileG2bGroup(dim)))
                        .append(" WHERE ").append(
                                modifyQuote(sqlFieldGroupName(dim)))
                        .append("='").append(
                                modifyQuote(grpNames[i].getName()))
                        .append("'");
                g2cInsert = sql2.toString();

                d_rdbms.execute(g2cInsert);
                d_rdbms.commitTransaction();
                d_rdbms.release(g2cInsert);
                g2cInsert = null;
            }

            return (d_maxComboIndex[dim.getNr()]);
        } catch (RdbmsException e) {
            GemJDBCStorage.log("putCombo()::error adding " + dim.getName()
                    + "Combo" + "\n" + e);
            throw new BeatException("error adding " + dim.getName()
                    + "Combo" + "\n" + e);
        }
    }
      
    /**
     * This method opens a group cursor for a specific dimension.
     * 
     * @param d
     *            The required dimension.
     * @exception BeatException
     *                if not possible to open a group cursor.
     */
    public void openGroups(final Dimension d) throws BeatException {
        // Opens the cursor that getNextGroupName reads until it returns null.
        try {
            StringBuffer sql = new StringBuffer();
            sql.append("SELECT ").append(modifyQuote(sqlFieldGroupName(d)))
                    .append(" ").append("FROM ").append(
                            modifyQuote(sqlFileG2bGroup(d)));

            d_groupResultSet[d.getNr()] = d_rdbms.getResultSet(sql
                    .toString());
        } catch (RdbmsException e) {
            throw new BeatException("error opening " + d.getName()
                    + "Groups" + "\n" + e);
        }
    }

    /**
     * This method returns the next group name.
     * 
     * @param d
     *            The required dimension.
     * @return The next group name.
     * @exception BeatException
     *                if not possible to fetch a group name.
     */
    public String getNextGroupName(final Dimension d) throws BeatException {
        try {
            if (d_groupResultSet[d.getNr()].next()) {
                return d_groupResultSet[d.getNr()].getString(1);
            }
            return null;
        } catch (SQLException e) {
            throw new BeatException("error getting " + d.getName() + "Group"
                    + "\n" + e);
        }
    }

    /**
     * This method closes the group table's data access.
     * 
     * @param d
     *            The relevant dimension.
     * @exception BeatException
     *                Propagates an SQL exception as a BeatException
     */
    public void closeGroups(final Dimension d) throws BeatException {
        try {
            // Releases the cursor unconditionally, so openGroups must have been called for this
            // dimension first.
            d_rdbms.release(d_groupResultSet[d.getNr()]);
            d_groupResultSet[d.getNr()] = null;
        } catch (RdbmsException e) {
            throw new BeatException("error closing " + d.getName() + "Group"
                    + "\n" + e);
        }
    }

    /**
     * This method is used to store a new group in the database.
     * 
     * @param d
     *            The dimension for which the group is found.
     * @param g
     *            The group name.
     * @exception BeatException
     *                If it is not possible to add a group.
     */
    public void putGroup(final Dimension d, final Group g)
            throws BeatException {
        try {
            StringBuffer sql = new StringBuffer();

            // The new group index is MAX + 1, or 1 when the table is empty, using the database's
            // null-substitution function named by d_rdbms.isNull(). For example, with existing
            // indices 1 to 4 the new group gets 5.
            sql.append("INSERT INTO ").append(
                    modifyQuote(sqlFileG2bGroup(d))).append(" ")
                    .append(
                            "SELECT "
                                    + d_rdbms.isNull()
                                    + "(MAX(")
                    .append(modifyQuote(sqlFieldGroupIx(d))).append(
                            ")+1,1), '").append(
                            modifyQuote(g.getName())).append("' ")
                    .append("FROM ").append(
                            modifyQuote(sqlFileG2bGroup(d)));

            d_rdbms.execute(sql.toString());
            d_rdbms.commitTransaction();
            d_rdbms.release(sql.toString());
        } catch (RdbmsException e) {
            GemJDBCStorage.log("putGroup()::error adding " + d.getName()
                    + "Group" + "\n" + e);
            throw new BeatException("error adding " + d.getName() + "Group"
                    + "\n" + e);
        }
    }
    
    /**
     * Sets a named property in the system table.
     * 
     * @param p
     *            The property name.
     * @param i
     *            The property value.
     * @exception BeatException
     *                Wraps any SQL exception into a BeatException.
     */
    public void setProperty(final String p, final int i)
            throws BeatException {
        // Stores the property with an empty description.
        setProperty(p, i, "");
    }

    /**
     * Sets a named property in the system table.
     * 
     * @param p
     *            The property name.
     * @param i
     *            The property value.
     * @param d
     *            The property description.
     * @exception BeatException
     *                Wraps any SQL exception into a BeatException.
     */
    public void setProperty(final String p, final int i, final String d)
            throws BeatException {
        try {
            StringBuffer sql = new StringBuffer();
            // An insert is tried first. Any RdbmsException, such as a duplicate property, falls
            // back to an update of value and description. The value is written as a quoted string.
            sql.append("INSERT INTO ").append(d_g2bSystem).append(" ")
                    .append("VALUES ('").append(modifyQuote(p)).append(
                            "'," + "'").append(i).append("','").append(
                            modifyQuote(d)).append("'" + ")");

            d_rdbms.execute(sql.toString());
            d_rdbms.commitTransaction();
            d_rdbms.release(sql.toString());
        } catch (RdbmsException e1) {
            try {
                StringBuffer sql = new StringBuffer();
                sql.append("UPDATE ").append(d_g2bSystem).append(" ")
                        .append("SET value='").append(i).append("' ")
                        .append(",   description='").append(
                                modifyQuote(d)).append("' ").append(
                                "WHERE property ='").append(
                                modifyQuote(p)).append("'");

                d_rdbms.execute(sql.toString());
                d_rdbms.commitTransaction();
                d_rdbms.release(sql.toString());
            } catch (RdbmsException e2) {
                throw new BeatException("error setting Property " + p + ","
                        + i + "\n" + e2);
            }
        }
    }
    
    /**
     * Returns a named property.
     * 
     * @param p
     *            The name of the property.
     * @return The property.
     * @exception BeatException
     *                Propagates any SQL exception.
     */
    public int getProperty(final String p) throws BeatException {
        try {
            StringBuffer sql = new StringBuffer();

            // value is stored as text and cast with INT(). When the property is absent, MAX yields
            // NULL and -1 is returned.
            sql.append("SELECT ").append(d_rdbms.isNull()).append(
                    "(MAX(INT(value))," + "").append(-1).append(") ")
                    .append("FROM ").append(d_g2bSystem).append(" ")
                    .append("WHERE property = '").append(modifyQuote(p))
                    .append("'");

            ResultSet resultset = d_rdbms.getResultSet(sql.toString());
            d_results.clear();
            // MAX always returns a single row, so the result of next() is not checked.
            resultset.next();

            int result = new Integer(resultset.getInt(1)).intValue();
            d_rdbms.release(resultset);
            resultset = null;

            return result;
        } catch (RdbmsException e) {
            throw new BeatException("error getting Property " + p + "\n" + e);
        } catch (SQLException e) {
            throw new BeatException("error getting Property " + p + "\n" + e);
        }
    }

    /** This method is responsible for returning the property description.
     * @param p The name of the property.
     * @return The property description.
     * @exception BeatException Propagates any SQL exception.
     */
    public String getPropertyDesc( final String p )
        throws BeatException
    {
        try
        {
            StringBuffer sql = new StringBuffer();

            sql.append( "SELECT description FROM " )
               .append( this.d_g2bSystem  ).append( " " )
               .append( "WHERE property = '" ).append( modifyQuote(p) )
               .append( "'" );

            ResultSet resultset = this.d_rdbms.getResultSet( sql.toString() );
            this.d_results.clear();
            // When the property is missing there is no row, so getString raises an SQLException,
            // which is reported as a BeatException.
            resultset.next();

            String description = resultset.getString( 1 );
            this.d_rdbms.release( resultset );
            resultset = null;

            return( description );  
        } // End try.
        catch( RdbmsException oExc )
        {
            throw( new BeatException( "error getting Property " + p + "\n" + oExc ));
        }
        catch( SQLException oSqlExc )
        {
            throw( new BeatException( "error getting Property " + p + "\n" + oSqlExc ));
        }
    } // End GemJDBCStorage.getPropertyDesc.
    
    
    /** This method flushes all fact tables created by the beat toolset. This
     * method should be used before filling the database and at start of a beat
     * run.
     */
    public void flushFacts()
        throws BeatException
    {
        try
        {
            String[] tableFacts 
                = new String[ ]   {  
                   this.d_rdbms.getTablePrefix("g2b") + "hours",
                   this.d_rdbms.getTablePrefix("g2b") + "days",
                   this.d_rdbms.getTablePrefix("g2b") + "weeks",
                   this.d_rdbms.getTablePrefix("g2b") + "months", 
                   this.d_rdbms.getTablePrefix("g2b") + "years"
                        };

            String     temp;
            boolean    currentIsAutoCommitMode 
                = d_rdbms.getAutoCommit();
            // Holdability is forced on for the truncates. Afterwards it is set to the negation of
            // the auto-commit mode read above, not to its previous value.
            d_rdbms.setResultSetHoldability( true );

            for( int i = 0; i < tableFacts.length; ++i )
            {
                temp = modifyQuote(tableFacts[ i ] );
                // Calls the TRUNCATE procedure in the public schema, passing the g2b schema name
                // and the table name as string literals.
                temp = "{ call " + this.d_rdbms.getPublicSchema() + "TRUNCATE('" + this.d_g2bDBName + "','" + temp + "') }";
                this.d_rdbms.execute( temp );
                this.d_rdbms.commitTransaction();
                this.d_rdbms.release( temp );
            }
            temp = null;

            d_rdbms.setResultSetHoldability( !currentIsAutoCommitMode );

        } catch( RdbmsException oExc )
        {
            throw( new BeatException( "error flushing facts\n" + oExc ));
        }

    }

    /* declares the collection Tables */
    public void prepare()
        throws BeatException
    {
        try
        {
            String declareCall;

            //--------------------------
            // Declares the collection Tables for the stored procedure.
            //--------------------------
            declareCall = "{ call " + this.d_g2bDBName + ".BeatStoreFacts_declare_collection_tables }";
            // Must run before putFacts, which calls the BeatStoreFacts procedures that use these
            // collection tables.
            this.d_rdbms.execute( declareCall );
            this.d_rdbms.commitTransaction();
            this.d_rdbms.release( declareCall );
        } // End try.
        catch ( RdbmsException oExc )
        {
            GemJDBCStorage.log( "declareCollectionTables()::error declare collection tables\n" + oExc );
            throw( new BeatException( "error declare collection tables\n" + oExc ));
        }
    }
    
    /**
     * This method takes a facts record and stores it in the repository.
     * 
     * @param fact
     *            The record to be stored.
     * @param combo
     *            An integer array in which the combo indexes of the
     *            associated dimensional combinations are found.
     * @exception BeatException
     *                Propagates any RDBM's exception as a BeatException
     */
    public void putFacts(final Fact fact, final int[] combo)
            throws BeatException {
        try {
            long longDate = fact.getHour().getTime();
            // The fact hour is shifted back by the default offset before formatting. For example,
            // at UTC+1 an hour of 13:00 is stored as 12:00.
            Date d = new Date( longDate - TimeZone.getDefault().getOffset( longDate ) );
            // New formatters are created on each call; SimpleDateFormat is not thread-safe.
            SimpleDateFormat sdfD     = new SimpleDateFormat( "yyyy-MM-dd" );
            SimpleDateFormat sdfDTs   = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
            String           strDate  = sdfD.format( d );
            String           strDTs   = sdfDTs.format( d );

            String setComboCall = "{call " + this.d_g2bDBName + ".BeatStoreFacts_set_p_combo(?,?)}";

            List param = new Vector();
            // One call per dimension passes the combo index together with its column name. All of
            // them are committed together after the loop.
            for( int i = 0; i < Dimension.getDimensionCount(); i++ )
            {
                param.clear();
                param.add( new Integer( combo[ i ] ));
                param.add( this.sqlFieldComboIx( i ));
                this.d_rdbms.execute( setComboCall, param );
            }

            this.d_rdbms.commitTransaction();
            this.d_rdbms.release( setComboCall );
            setComboCall = null;
            param.clear();

            //--- Store the fact in all fact tables.
            param.add( this.d_g2bHours );
            param.add( this.d_g2bDays );
            param.add( this.d_g2bWeeks );
            param.add( this.d_g2bMonths );
            param.add( this.d_g2bYears );
            param.add( new Integer( fact.count() ));
            param.add( new Integer( fact.countPolicyEx() ));
            param.add( new Integer( fact.countAttention() ));
            param.add( new Integer( fact.countFailure() ));
            param.add( new Integer( fact.getSeverity() ));
            param.add( new Integer( fact.getYear() ));
            param.add( new Integer( fact.getMonth() ));
            param.add( new Integer( fact.getWeek() ));
            param.add( strDate );
            param.add( strDTs );

            String insertFactsCall = "{call " + this.d_g2bDBName + ".BeatStoreFacts_insert_update_facts";
            insertFactsCall += "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)}";
            this.d_rdbms.execute( insertFactsCall, param );
            this.d_rdbms.commitTransaction();
            this.d_rdbms.release( insertFactsCall );
        } // End try.
        catch( RdbmsException oExc )
        {
            GemJDBCStorage.log( "putFacts()::error putting facts\n" + oExc );
            throw( new BeatException( "error putting facts\n" + oExc ));
        } // End catch.
    }
        

    /**
     * Method returns a Platform object
     * @return platform
     */
    public Platform
    getPlatform( int platformix )
        throws BeatException
    {
        // Returns the name and type of the platform. A missing platformix makes getString fail
        // after next() returns false, which is reported as a BeatException.
        Platform pltfResult = null;
        ResultSet rs = null;
        try
        {
            StringBuffer buf = new StringBuffer();
    
            buf.append("SELECT pltf.platformname, pltt.platformtypename ")
                .append(" FROM  ")
                .append(d_gemPrefix)
                .append("platform pltf ")
                .append(", ")
                .append(d_gemPrefix)
                .append("platformtype pltt ")
                .append("WHERE  pltf.platformtypeix = pltt.platformtypeix ")
                .append(" AND pltf.platformix = ")
                .append(platformix);
    
    	    rs = this.d_rdbms.getResultSet( buf.toString());
    	     // give cursor on first line
    	    rs.next();
    		    
            pltfResult = new Platform(
                rs.getString(1),
                rs.getString(2)    
                );
            this.d_rdbms.release( rs );
            rs = null;
        }
        catch ( RdbmsException e ) 
        {
            throw new BeatException( e.toString());
        } 
        catch ( SQLException es )
        {
            throw new BeatException( es.toString());
        }
        return( pltfResult );
    
    }// end of getPlatform() ;

    /*
     * @see nl.cyrofen.gem2beat.GemStorage#expandPlatformtimeTable()
     */
    public void expandPlatformtimeTable()
        throws BeatException
    {
        
        // Setting date 1-1-1970.
        Calendar calendar = Calendar.getInstance();
        TimeZone timezone;
        
        // Reseting calendar.
        timezone = TimeZone.getTimeZone( "UTC" );
        calendar.setTimeZone( timezone );
        // The epoch in UTC becomes the initial counteduntil value for platforms that are not yet
        // in platformtime.
        calendar.setTime( new Date( 0 ));

        try
        {
            StringBuffer sql = new StringBuffer();
            // Only platforms with no platformtime row are inserted, so running this more than once
            // adds no duplicates.
            sql.append("INSERT INTO ")
                .append(this.d_evcPrefix)
                .append("platformtime ")
                .append("SELECT plf.platformname, plftp.platformtypename,")
                .append(this.d_rdbms.toDate( calendar ))
                .append(" ")
                .append("FROM ")
                .append(this.d_gemPrefix)
                .append("platform plf,")
                .append(this.d_gemPrefix)
                .append("platformtype plftp ")
                .append("WHERE plf.platformtypeix=plftp.platformtypeix ")
                .append("AND NOT EXISTS (")
                .append("SELECT 1 FROM ")
                .append(this.d_evcPrefix)
                .append("platformtime plftm ")
                .append("WHERE plftm.platformname = plf.platformname ")
                .append("AND plftm.platformtypename = plftp.platformtypename")
                .append(")");
    
            this.d_rdbms.execute( sql.toString() );
            this.d_rdbms.commitTransaction();
            this.d_rdbms.release( sql.toString() );
            sql = null;
        }
        catch ( RdbmsException oExc )
        {
            throw(new BeatException("error expanding platformtime table\n" + oExc));
        }
    }// end of expandPlatFormTimeTable() ;
    
    /**
     * Returns the 'counteduntil'-date of a platform, or the epoch if the
     * platform has no entry.
     */

    public Date getCountedUntil(Platform p) throws BeatException {
        ResultSet resultset = null;
        // The epoch is returned when the platform has no row.
        Date date = new Date(0);

        String platformName = modifyQuote(p.getName());
        String platformType = modifyQuote(p.getType());

        try {
            StringBuffer sql = new StringBuffer();

            sql.append("SELECT counteduntil FROM ")
                    .append(d_evcPrefix).append("platformtime ")
                    .append("WHERE platformname ='").append(platformName)
                    .append("' ")
                    .append("AND platformtypename = '")
                    .append(platformType).append("'");

            resultset = d_rdbms.getResultSet(sql
                    .toString());

            if (resultset.next())
                date = resultset.getDate(1);
            d_rdbms.release(resultset);
            resultset = null;
        } catch (SQLException e) {
            throw new BeatException("error reading counteduntil from platform "
                    + p + "\n" + e);
        } catch (RdbmsException e) {
            throw new BeatException("error reading counteduntil from platform "
                    + p + "\n" + e);
        }
        return (date);
    }

    /**
     * Updates the 'counteduntil'-date in the 'platformname'- and
     * 'platformtypename'-fields
     * 
     * @param p
     *            A Platform object
     * @param date
     *            the new date
     */

    public void updateCountedUntil(Platform p, Date date) throws BeatException {
        String platformName = modifyQuote(p.getName());
        String platformType = modifyQuote(p.getType());

        try {
            StringBuffer sql = new StringBuffer();
            // The update is tried first. The insert runs only when the update raises an
            // RdbmsException.
            sql.append("UPDATE ").append(d_evcPrefix).append("platformtime ")
                    .append("SET counteduntil=").append(
                            d_rdbms.toDate(date)).append(" ").append(
                            "WHERE platformname ='").append(platformName)
                    .append("' ").append("AND platformtypename = '")
                    .append(platformType).append("'");

            d_rdbms.execute(sql.toString());
            d_rdbms.commitTransaction();
            d_rdbms.release(sql.toString());
        } catch (RdbmsException e1) {
            try {
                StringBuffer sql = new StringBuffer();
                sql.append("INSERT INTO ").append(d_evcPrefix).append(
                        "platformtime ").append("VALUES ('").append(
                        platformName).append("','").append(platformType)
                        .append("',").append(d_rdbms.toDate(date))
                        .append(")");

                d_rdbms.execute(sql.toString());
                d_rdbms.commitTransaction();
                d_rdbms.release(sql.toString());
            } catch (RdbmsException e2) {
                throw new BeatException(
                        "error setting counteduntil to " + date + " "
                                + "for platform " + p + "\n" + e2);
            }
        }
    }

    /** Returns the number of events in the repository at the moment
     *  we call this method.
     *  @return The number of events.
     *  @exception BeatException Any exception is passed as a BeatException. 
     */
    public int getNrOfEvents()
        throws BeatException
    {
        // The count always yields one row, so the no-row branch is reached only if next()
        // unexpectedly returns false.
        ResultSet rs  = null;
        
        String query = "SELECT "+   
                           "count"+
                            "(1) "+
                       "FROM "+d_gemPrefix+"event";
        
        try
            {
            rs = d_rdbms.getResultSet(query);
        if (!rs.next())
            throw new BeatException("Could not determine nr. of events.");
        else
            return rs.getInt(1);
        }
        catch (SQLException e)
        {
            throw new BeatException("Could not determine nr. of events.");
        }
        catch( RdbmsException oExc ) {
            throw new BeatException( "Unexpected exception : " + oExc.toString() );
        }

    } // End GemJDBCStorage.getNrOfEvents.
   
    /** This method calls the stored procedure deleting old events and copies
     *  the tracing output to the log.
     *  @exception BeatException Any exception is passed as a BeatException.
     *  @param maxindex The event index passed to the procedure.
     *  @param loadId The load whose tracing output is copied.
     */
    public void deleteOldEvents(final int maxindex, final int loadId)
    throws BeatException
    {
        try
        {
            List param = new Vector();

            // These parameters are positional and must match the delete procedure's parameter
            // list. Trace rows for loadId are copied on both success and failure.
            param.add(d_g2bDBName);
            param.add(new Integer(maxindex));
            param.add(d_rdbms.getTablePrefix("gem"));
            param.add(d_rdbms.getTablePrefix("g2b"));
            param.add(new Integer(loadId));
                String sql;
            sql = d_g2bDBName + ".DeleteAggregation_main_procedure";

            d_rdbms.execute(sql, param);
            d_rdbms.commitTransaction();
            d_rdbms.release(sql);

            copyLogTrace(loadId);
        } catch (RdbmsException e) {
            copyLogTrace(loadId);
            throw new BeatException(
                    "unable to delete old events: " + e);
        }
    }
    
    /** This method checks if the Schema is empty but not if it exist 
     * @exception BeatException Any exception is passed as a BeatException. 
     */
 
    public boolean isSchemaEmpty(final String schemaname)
    throws BeatException
    {
        ResultSet rs  = null;
            
        // Counts catalog objects owned in the schema. The name is upper-cased in SQL, so the
        // lookup matches unquoted identifiers only.
        String query = "SELECT "+   
                        "count"+
                        "(*) "+
                        "FROM SYSIBMADM.OBJECTOWNERS where objectschema= " + 
                        "upper('"+modifyQuote(
                            schemaname
                            )+"')";
        
        try
            {
            rs = d_rdbms.getResultSet(query);
            int sizeofschema;
            if (!rs.next())
                throw new BeatException("Could not determine if schema '" + 
                        modifyQuote(schemaname) + "' is empty.");
            else
                if((sizeofschema = rs.getInt(1)) > 0)
                    {
                    GemJDBCStorage.log("isSchemaEmpty()::Found " + sizeofschema + 
                            " objects in schema '" + modifyQuote(schemaname) + "'.");
                    return false;
                    }            
                else
                    return true;
            }
            catch (SQLException e)
            {
                throw new BeatException("Could not determine if schema '" + 
                        schemaname + "' is empty.");
            }
            catch( RdbmsException oExc ) {
                throw new BeatException( "isSchemaEmpty()::Unexpected exception : " + oExc.toString() );
            }
        }

    /** This method checks if the Schema exist
     * @exception BeatException Any exception is passed as a BeatException. 
     */
 
public boolean isSchemaExist(final String schemaname)
    throws BeatException
    {
    ResultSet rs  = null;
        
    // The existence test compares the upper-cased name against the schema catalog.
    String query = "select count(*) " +
                    "from  SYSCAT.SCHEMATA " + 
                    " where SchemaName = upper('" + modifyQuote(schemaname) + "')";
        
    try
    {
        rs = d_rdbms.getResultSet(query);
        if (!rs.next())
            throw new BeatException("Could not determine if schema '" + 
                modifyQuote(schemaname) + "' exists.");
        else
            if(rs.getInt(1) > 0)
                return true;
            else
                return false;
    }
    catch (SQLException e)
    {
        throw new BeatException("Could not determine if schema '" + 
            schemaname + "' exists.");
    }
    catch( RdbmsException oExc )
    {
    throw new BeatException( "isSchemaExist()::Unexpected exception : " + oExc.toString() );
    }
}

/**
 * Drops every nickname in the schema and then drops the schema with RESTRICT, which fails if any
 * object remains. All errors are only logged; nothing is thrown.
 */
public void emptySchema(final String schemaname)
    throws BeatException
    {
    String temp;
    try
    {
            ResultSet resultSet = d_rdbms.getResultSet("SELECT  TabName " + 
                    "FROM SYSCAT.NICKNAMES " +
                    " WHERE  TabSchema = UPPER('" + modifyQuote(schemaname) + "')   ");
            ArrayList tableList = new ArrayList();

            while (resultSet.next()) {
                tableList.add(resultSet.getString(1));
            }
        d_rdbms.release(resultSet);
       
        int i;
        for (i = 0; i < tableList.size(); i++)
            {
            String table = (String) tableList.get(i);
                try {
                    temp = "drop NICKNAME  " + schemaname + "." + table;
                    // A failed drop is logged and the loop continues with the next nickname.
                    d_rdbms.execute(temp);
                } catch (RdbmsException e) {
                    log("TMPAGGRDB already exists");
                }
            }
             temp = "drop schema  " + schemaname + " RESTRICT" ;
		     d_rdbms.execute(temp);
    }
    catch (RdbmsException oExc) 
    {
        log("emptySchema()::error deleting objects in schema '" +
                schemaname + "' " + "\n" + oExc);
    }catch (SQLException e) {
        log("emptySchema()::error deleting objects in schema '" +
                schemaname + "' " + "\n" + e);
    }
    
}


/**
 * Sets the foreign keys on gem-prefixed tables to NOT ENFORCED, truncates those tables, and then
 * enforces the keys again, so the truncates are not blocked by key order.
 */
public void clearGemTables() 
    throws BeatException
{
    try
        {
        String         temp              = null;
        // The auto-commit mode read here decides the holdability restored at the end. On error
        // that restore and the re-enabling of the keys are both skipped.
        boolean        current           = d_rdbms.getAutoCommit();
        ArrayList      enfore_keys       = new ArrayList();
        ArrayList      truncate_tables   = new ArrayList();
        String         table;
        String         table_prefix;
        String         query;
        
        d_rdbms.setResultSetHoldability(true);
        log("Disabling all foreign keys related to GEM tables...");
        table_prefix = this.d_rdbms.getTablePrefix("gem");
        // Collecting all foreign keys.
        query = "SELECT Table_Name, CONSTRAINT_NAME " +
                    "FROM sysibm.table_constraints " +
                    "where constraint_schema=UPPER('"+ this.d_g2bDBName +"') " +
                    "and constraint_type='FOREIGN KEY' " +
                    " and UPPER(SUBSTR(Table_Name,1," + table_prefix.length() + ")) = " +
                    "UPPER('" + table_prefix + "')";
        ResultSet rs_key = d_rdbms.getResultSet(query);
        for(; rs_key.next(); )
            {
            table = rs_key.getString(1);
            table = this.d_g2bDBName+"."+table;
            // The statement is stored without its suffix, so the same text serves both the disable
            // step and the enable step.
            temp = "Alter Table " + table + " alter FOREIGN KEY  " + 
                    rs_key.getString(2);
            
            enfore_keys.add(temp);
            }
        d_rdbms.release(rs_key);
        int i;
        for(i = 0; i < enfore_keys.size(); i++)
            {
            temp = (String)enfore_keys.get(i);
            temp += " NOT ENFORCED";
            d_rdbms.execute(temp);
            d_rdbms.commitTransaction();
            d_rdbms.release(temp);
            }
        log("Truncating all gem_* tables...");
        query = "SELECT Table_Name " +
                             "from SYSIBM.TABLES " +
                             "where Table_Schema = UPPER('"+ this.d_g2bDBName +"') and " +
                             "UPPER(SUBSTR(Table_Name,1," + table_prefix.length() +")) = " +
                             "UPPER('" + table_prefix + "')";
        
        ResultSet resultSet = d_rdbms.getResultSet(query);
        for(;resultSet.next();)
            {
            truncate_tables.add(resultSet.getString(1));
            }
        d_rdbms.release(resultSet);
        resultSet = null;
        for(i = 0; i < truncate_tables.size(); i++)
            {
            table = (String)truncate_tables.get(i);
                // Each table is truncated through the public-schema TRUNCATE procedure and
                // committed before moving to the next table.
                temp = "{ call " + this.d_rdbms.getPublicSchema() + "TRUNCATE('" + this.d_g2bDBName + "','" + table + "') }";
                d_rdbms.execute(temp);
                d_rdbms.commitTransaction();
            this.d_rdbms.release(temp);
            }
        log("Enabling all foreign keys related to GEM tables...");
        for(i = 0; i < enfore_keys.size(); i++)
            {
            temp = (String)enfore_keys.get(i);
            temp += " ENFORCED";
            d_rdbms.execute(temp);
            d_rdbms.commitTransaction();
            d_rdbms.release(temp);
            }
        d_rdbms.setResultSetHoldability(!current);
        }
        catch (SQLException e) {
            log("clearGemTables():error during clearing GEM tables in schema '" +
                    this.d_g2bDBName + "' " + "\n" + e);
            throw new BeatException("error during clearing GEM tables in schema '" +
                    this.d_g2bDBName + "' " + "\n" + e);
        }
        catch( RdbmsException oExc ) {
            log("clearGemTables():error during clearing GEM tables in schema '" +
                    this.d_g2bDBName + "' " + "\n" + oExc);
            throw new BeatException("error during clearing GEM tables in schema '" +
                    this.d_g2bDBName + "' " + "\n" + oExc);
        }
        
    }
       
    public String 
    getGlobalDatabaseName()
            throws BeatException {
        try {
	        // Reads the single row of the global_name view. d_results is cleared even though it is
	        // not used here.
	        ResultSet resultset = d_rdbms.getResultSet("select global_name from global_name");
	        d_results.clear();
	        resultset.next();
	        String result = resultset.getString(1);
	        d_rdbms.release(resultset);
	        return result;
		    }
	    catch (RdbmsException e) {
	        throw new BeatException("error getting global database name\n" + e);
    	}
	    catch (SQLException e) {
   	    throw new BeatException("error getting global database name\n" + e);
	    }
    }
}
