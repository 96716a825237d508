/*
 * Runs post-processing on an event database over an Rdbms connection: it opens connections,
 * switches databases, calls stored procedures that fill summary, chunk, count and owner tables,
 * and reads those tables back for reporting. fillMetaTables fills counts, then chunks, then
 * summaries, and then stores the highest event index in the metapostproc table so that the next
 * non-forced run resumes after it. The readers (getCounts, getMetaChunks, getSummaryAllEvents) use
 * the prefixed meta tables first and fall back to live views or queries, and getCounts finally
 * falls back to zeros. Every member is static and logs through one shared sink. The public methods
 * log database errors and return false, null or a default instead of rethrowing.
 */
package nl.cyrofen.cea.gem.postproc;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import nl.cyrofen.cea.logging.LogSink;
import nl.cyrofen.cea.logging.SimpleLogger;
import nl.cyrofen.rdbms.Rdbms;
import nl.cyrofen.rdbms.RdbmsException;
import nl.cyrofen.rdbms.RdbmsFactory;
import nl.cyrofen.util.IniProperties;

/**
 * Main PostProcessing class.
 */
public final class PostProcessing {

    /**
     * Key of the single metapostproc row that holds the last processed event index.
     * getStartEventIX reads it and updateLastEventIX rewrites it.
     */
    private final static String LAST_PROCESSED_EVENT_IX_KEY = "LAST_EVENTIX";

    /**
     * Each row pairs a source view (index 0, used without a prefix) with the suffix of the meta
     * table it is copied into (index 1, always prefixed). Row 0 is the all-events summary that
     * getSummaryAllEvents reads.
     */
    static final String[][] STRARR_SUMMARIES = {
        { "vwSummaryAllEventsIx",  "metasummevents" },
        { "vwSummaryAttentionIx",  "metasummatt"    },
        { "vwSummaryExceptionIx",  "metasummexcep"  },
        { "vwSummaryFailureIx",    "metasummfail"   },
    };

    /**
     * Index 1 is the prefixed chunk meta table that is filled and cleared. getMetaChunks also
     * reads index 2 with the prefix added, as its fallback source.
     */
    static final String[] STRARR_CHUNKS = {
        "vwMetaChunks",
        "metachunk",
        "vwMetaChunks"
    };

    /**
     * Index 1 is the suffix of the prefixed counts meta table read by getCountsPP and cleared by
     * clearMetaTableCounts.
     */
    static final String[] STRARR_COUNTS = {
        null,
        "metatablecounts",
    };

    /*package*/ static final String[][] STRARR_COUNTSUM = {
        { "event",  null,                null,                         },
        { "excp",   null,                "evt.notpolicy=1",            },
        { "att",    "attention att",     "evt.eventix=att.eventix",    },
        { "fail",   null,                "evt.failure=1",              },
    };

    /**
     * Shared by every method. It starts as a logger on standard output until setLogSink replaces
     * it.
     */
    private static LogSink s_log = new SimpleLogger( System.out );

    public static void setLogSink( LogSink logSink )
    {
        // A null sink is ignored, so the current logger stays active. A non-null sink is not
        // stored directly: its local sink, built from the CrmCat properties, is stored instead.
        if ( logSink != null ) {
            s_log = logSink.getLocalLogSink( CrmCat.getProperties() );
        }
    }

    public static LogSink getLogSink()
    {
        return s_log;
    }

    /**
     * Returns the table prefix the connection reports for the key. If the lookup fails, it logs
     * the error and returns the key plus an underscore, so "gem" becomes "gem_".
     */
    protected static String getPrefix( Rdbms rdbms, String strPrefixKey )
    {
        String strPrefix = null;
        try {
            strPrefix = rdbms.getTablePrefix( strPrefixKey );
        } catch( RdbmsException exRdbms )
        {
            s_log.printStackTrace( exRdbms );
            return strPrefixKey + "_";
        }

        return strPrefix;
    }

    /**
     * A failed switch is only logged, so later statements run against whichever database was
     * current before.
     */
    protected static void setDatabase( Rdbms rdbms, String strDb )
    {
        try {
            rdbms.changeDatabase( strDb );
        } catch( RdbmsException exRdbms )
        {
            s_log.printStackTrace( exRdbms );
        }
    }

    protected static boolean fillTable( Rdbms rdbms, String strQuery )
    {
        return PostProcessing.executeQuery( rdbms, strQuery, true );
    }

    /**
     * Returns false when the statement throws. bShowException decides only whether the failure is
     * logged, not whether it is reported through the result.
     */
    protected static boolean executeQuery( Rdbms rdbms, String strQuery, boolean bShowException )
    {
        boolean resFlag = true;
        try {
            rdbms.execute( strQuery );
        } catch( RdbmsException exRdbms )
        {
            if ( bShowException ) {
                s_log.printStackTrace( exRdbms );
            }
            resFlag = false;
        }
        return resFlag;
    }

    /**
     * Returns null when the query fails, so every caller must handle a null result set.
     */
    protected static ResultSet getResultSet( Rdbms rdbms, String strQuery )
    {
        ResultSet rs = null;
        try {
            rs = rdbms.getResultSet( strQuery );
        } catch( RdbmsException exRdbms )
        {
            s_log.printStackTrace( exRdbms );
        }
        return rs;
    }

    protected static String getQueryCountSum( String strPrefix, int i )
    {
        return PostProcessing.getQueryCountSum( strPrefix, i, PostProcessing.STRARR_COUNTSUM );
    }

    /**
     * Builds one count/sum query from row i of strarr. Column 0 becomes the label, column 1 an
     * optional extra prefixed table, and column 2 an optional WHERE condition. Example: with
     * prefix "sec_" and i = 2 the result is " SELECT 'att', count(1), sum(evt.eventcount) FROM
     * sec_event evt, sec_attention att WHERE evt.eventix=att.eventix". It returns null for a null
     * or empty array, a first row shorter than three, or an index out of range.
     */
    protected static String getQueryCountSum( String strPrefix, int i, String[][] strarr )
    {
        String strQuery = null;
        if ( strarr != null &&
            strarr.length > 0 &&
            strarr[0].length >= 3 &&
            i >= 0 &&
            i < strarr.length  )
        {
            strQuery = " SELECT '" + strarr[i][0] + "'" +
            ", count(1)" +
            ", sum(evt.eventcount)" +
            " FROM "   + strPrefix + "event evt" +
            ( strarr[i][1] != null ? ", " + strPrefix + strarr[i][1] : "" ) +
            ( strarr[i][2] != null ? " WHERE " + strarr[i][2] : "" ) +
                         "";
        }
        return strQuery;
    }

    public static Rdbms getRdbms( String strServer, String strUser, String strPassword )
    {
        String strGem2beatIni = "gem2beat.ini";
        return PostProcessing.getRdbms( strGem2beatIni, strServer, strUser, strPassword );
    }

    /**
     * Temporarily points IniProperties at the given ini file while the factory builds the
     * connection. The previous file list is restored and reloaded afterwards, so later ini lookups
     * are not affected.
     */
    public static Rdbms getRdbms( String strGem2beatIni, String strServer, String strUser, String strPassword )
    {
        List iniFilesPrevious = IniProperties.getFilenames();
        IniProperties.setFilename( strGem2beatIni );

        Rdbms rdbms = null;
        try {
            // If the factory throws, the method returns null. If openConnection throws, it returns
            // the instance the factory created, which was not opened.
            rdbms = RdbmsFactory.getRdbms( strServer );
            rdbms.openConnection( strUser, strPassword );
        } catch( RdbmsException exRdbms )
        {
            s_log.printStackTrace( exRdbms );
        }

        IniProperties.setFilenames( iniFilesPrevious );
        IniProperties.resetIniFile();
        return rdbms;
    }

    /**
     * Reads the stored last index and returns the next one to process. For a stored 500 it returns
     * 501. With no row it returns 0, which fillMetaTables treats as a signal to process
     * everything. SQL errors are logged and leave the result at 0.
     */
    private static long getStartEventIX( Rdbms rdbms, String strPrefix ) throws RdbmsException {
        long startEventIX = 0;
        try {
            final String query =
                    "SELECT TO_NUMBER(VALUE) FROM " + strPrefix +
                    "metapostproc " +
                    "WHERE key = '" + LAST_PROCESSED_EVENT_IX_KEY + "'";

            ResultSet rs = null;
            rs = rdbms.getResultSet( query );

            if( rs.next() ) {
                // NOTE: Start with the next EVENTIX
                startEventIX = rs.getLong( 1 ) + 1;
            } else {
                // as there are no processed events yet: "Process all events" now
                startEventIX = 0;
            }

            rs.close();
        } catch ( SQLException sqle ) {
            s_log.printStackTrace( sqle );
        }

        return startEventIX;
    }

    /**
     * Deleting before inserting leaves exactly one row for the key. The inserted value is the
     * current maximum eventix of the prefixed event table, or 0 when the table is empty, stored as
     * text.
     */
    private static void updateLastEventIX( Rdbms rdbms, String strPrefix ) throws RdbmsException {

        rdbms.execute( "DELETE FROM " + strPrefix + "METAPOSTPROC " +
                "WHERE key = '" + LAST_PROCESSED_EVENT_IX_KEY + "'" );

        rdbms.execute( "INSERT INTO " + strPrefix + "METAPOSTPROC " +

                "( SELECT '" + LAST_PROCESSED_EVENT_IX_KEY + "' key, " +
                " TO_CHAR(nvl(MAX(eventix),0)) value " +
                "FROM " + strPrefix + "EVENT )" );
    }


    /**
     * Calls the stored procedure through JDBC escape syntax. It returns true only if the call did
     * not throw, and false when there is no connection.
     */
    public static boolean createSummarizedTables( Rdbms rdbms, String strDb )
    {
        boolean bOk = false;

        if ( null == rdbms ) {
            s_log.error( "PostProcessing: no database connection" );
        } else {
            s_log.message( "PostProcessing: createSummarizedTables - start" );

            if ( strDb != null ) {
                PostProcessing.setDatabase( rdbms, strDb );
            }

            try {
                rdbms.execute("{ call ThresholdPackage.createSummarizedTables }");
                bOk = true;
            } catch (Exception excep) {
                s_log.printStackTrace( excep );
            }

            s_log.message( "PostProcessing: createSummarizedTables - done" );
        }

        return bOk;
    }

    /**
     * Same pattern as createSummarizedTables: an optional database switch, one procedure call, and
     * true only if that call succeeds.
     */
    public static boolean synchScopingAssets( Rdbms rdbms, String strDb )
    {
        boolean bOk = false;

        if ( null == rdbms ) {
            s_log.error( "PostProcessing: no database connection" );
        } else {
            s_log.message( "PostProcessing: synchScopingAssets - start" );

            if ( strDb != null ) {
                PostProcessing.setDatabase( rdbms, strDb );
            }

            try {
                rdbms.execute("{ call ScopingPackage.synchAllGemGroups }");
                bOk = true;
            } catch ( Exception excep ) {
                s_log.printStackTrace( excep );
            }
        }

        s_log.message( "PostProcessing: synchScopingAssets - done" );
        return bOk;
    }
    /**
     * Same pattern: switch to the database if one is given, then call the statistics procedure and
     * report whether it threw.
     */
    public static boolean calcTableStatistics( Rdbms rdbms, String strDb )
    {
        boolean bOk = false;

        if ( null == rdbms ) {
            s_log.error( "PostProcessing: no database connection" );
        } else {
            s_log.message( "PostProcessing: calcTableStatistics - start" );

            if ( strDb != null ) {
                PostProcessing.setDatabase( rdbms, strDb );
            }

            try {
                rdbms.execute("{ call ScopingPackage.calcTableStatistics }");
                bOk = true;
            } catch (Exception excep) {
                s_log.printStackTrace( excep );
            }

            s_log.message( "PostProcessing: calcTableStatistics - done" );
        }

        return bOk;
    }

    /**
     * Runs the five owner-fill procedures in a fixed order. The first one that throws stops the
     * rest and the method returns false, so a failure can leave some owner tables filled and
     * others not.
     */
    public static boolean fillOwnerTables( Rdbms rdbms, String strDb )
    {
        boolean bOk = false;

        if ( null == rdbms ) {
            s_log.error( "PostProcessing: no database connection" );
        } else {
            s_log.message( "PostProcessing: fillOwnerTables - start" );

            if ( strDb != null ) {
                PostProcessing.setDatabase( rdbms, strDb );
            }

            try {
                s_log.message( "fillSourceOwner - start" );
                rdbms.execute("{ call ScopingPackage.fillSourceOwner }");

                s_log.message( "fillObjectOwner - start" );
                rdbms.execute("{ call ScopingPackage.fillObjectOwner }");

                s_log.message( "fillPlatformOwner - start" );
                rdbms.execute("{ call ScopingPackage.fillPlatformOwner }");

                s_log.message( "fillOriginOwner - start" );
                rdbms.execute("{ call ScopingPackage.fillOriginOwner }");

                s_log.message( "fillTargetOwner - start" );
                rdbms.execute("{ call ScopingPackage.fillTargetOwner }");

                bOk = true;
            } catch (Exception excep) {
                s_log.printStackTrace( excep );
            }

            s_log.message( "PostProcessing: fillOwnerTables - done" );
        }

        return bOk;
    }

    /**
     * Fill all metatables
     */
    public static boolean fillMetaTables( Rdbms rdbms, String strDb, boolean forceFull )
    {
        // Each step below can clear this flag. The final result is true only if the counts, the
        // chunks, the summaries and the index update all succeed.
        boolean bOk = true;
        boolean incremental = !forceFull;
        if ( null == rdbms ) {
            s_log.error( "PostProcessing: no database connection" );
            bOk = false;
        } else {
            s_log.message( "PostProcessing: fill - start" );

            if ( strDb != null ) {
                PostProcessing.setDatabase( rdbms, strDb );
            }

            final String strPrefix = PostProcessing.getPrefix( rdbms, "gem" );

            long startEventIX = 0;
            // In incremental mode the run resumes after the stored index. If that lookup throws,
            // startEventIX stays 0, which turns the run into a full recalculation below.
            if( incremental ) {
                try {
                    startEventIX = getStartEventIX( rdbms, strPrefix );
                } catch ( RdbmsException excep ) {
                    s_log.printStackTrace( excep );
                    bOk = false;
                }
            }
            // A start index of 0 means either a forced full run or no stored index, so both fill
            // procedures are told to rebuild everything from index 0.
            if( startEventIX == 0 ) {
                // either the user has forced a full recalculation, or there are no processed events yet
                // --> process all
                incremental = false;
            }

            // Counts and chunks receive the same start index and mode. The procedures get the mode
            // as the literal 1 (incremental) or 0 (full).
            boolean mtcntRes = fillMetaTableCounts( rdbms, strPrefix, startEventIX, incremental );
            boolean mtchuRes = fillMetaTableChunks( rdbms, strPrefix, startEventIX, incremental );

            // Take current event population for summary,
            // i.e. summaries = all events
            boolean mtsumRes = fillMetaTableSummaries( rdbms, strPrefix );
            try {
                // Runs after the fills so that the stored maximum covers the events just
                // processed. If it ran first, the next incremental run would skip nothing, because
                // it starts after the stored value either way, but a failed fill would still
                // advance the stored index.
                updateLastEventIX( rdbms, strPrefix );
            } catch ( RdbmsException excep ) {
                s_log.printStackTrace( excep );
                bOk = false;
            }

            s_log.message( "PostProcessing: fill - done" );
            bOk = mtcntRes && mtchuRes && mtsumRes && bOk;
        }

        return bOk;
    }


    /**
     * Calls the chunk-fill procedure with the start index and the 1/0 mode. For example, start 501
     * in incremental mode gives "{ call ScopingPackage.fillMetaChunk( 501, 1 ) }".
     */
    private static boolean fillMetaTableChunks( Rdbms rdbms, String strPrefix,
            long startEventIX, boolean incremental )
    {
        boolean resFlag = true;
        s_log.message( "PostProcessing: fill chunks - start" );
        try {

            rdbms.execute( "{ call ScopingPackage.fillMetaChunk( "
                    + startEventIX
                    + ", " + (incremental?'1':'0')
                    + " ) }");
        } catch( RdbmsException ex )
        {
            s_log.printStackTrace( ex );
            resFlag = false;
        }
        s_log.message( "PostProcessing: fill chunks - done" );

        return resFlag;
    }

    /**
     * Clears every summary meta table, then copies each source view into its prefixed table, for
     * example "INSERT INTO gem_metasummatt SELECT * FROM vwSummaryAttentionIx". The returned flag
     * comes from the last copy only.
     */
    protected static boolean fillMetaTableSummaries( Rdbms rdbms, String strPrefix )
    {
        clearMetaTableSummaries( rdbms, strPrefix );

        boolean resFlag = true;
        s_log.message( "PostProcessing: fill - summaries" );
        final int n = PostProcessing.STRARR_SUMMARIES.length;
        for ( int iSumm = 0; iSumm < n; iSumm++ ) {
            String strQuery = "INSERT INTO " + strPrefix + STRARR_SUMMARIES[iSumm][1] +
            " SELECT * FROM " + STRARR_SUMMARIES[iSumm][0];
            resFlag = PostProcessing.fillTable( rdbms, strQuery );
        }

        return resFlag;
    }

    /**
     * Same call shape as fillMetaTableChunks, using the counts procedure.
     */
    private static boolean fillMetaTableCounts( Rdbms rdbms, String strPrefix,
            long startEventIX, boolean incremental )
    {
        boolean resFlag = true;
        s_log.message( "PostProcessing: fill counts - start" );
        try {
            String querystring = "{ call ScopingPackage.fillMetaTableCounts( "
                    + startEventIX
                    + ", " + (incremental?'1':'0')
                    + " ) }";
            rdbms.execute( querystring );
        } catch ( RdbmsException ex ) {
            s_log.printStackTrace( ex );
            resFlag = false;
        }
        s_log.message( "PostProcessing: fill counts - done" );

        return resFlag;
    }

    /**
     * Clear metatables.
     */
    public static void clearMetaTables( Rdbms rdbms, String strDb )
    {
        // Clears summaries, chunks and counts in turn. A failed truncate is logged and does not
        // stop the others.
        s_log.message( "PostProcessing: clear" );
        if ( strDb != null ) {
            PostProcessing.setDatabase( rdbms, strDb );
        }
        final String strPrefix = PostProcessing.getPrefix( rdbms, "gem" );

        PostProcessing.clearMetaTableSummaries( rdbms, strPrefix );
        PostProcessing.clearMetaTableChunks( rdbms, strPrefix );
        PostProcessing.clearMetaTableCounts( rdbms, strPrefix );
    }

    protected static void clearMetaTableSummaries( Rdbms rdbms, String strPrefix )
    {
        final int n = PostProcessing.STRARR_SUMMARIES.length;
        for ( int iSumm = 0; iSumm < n; iSumm++ )
        {
            clearTable( rdbms, "" + strPrefix + STRARR_SUMMARIES[iSumm][1] );
        }
    }

    protected static void clearMetaTableChunks( Rdbms rdbms, String strPrefix )
    {
        clearTable( rdbms, "" + strPrefix + STRARR_CHUNKS[1] );
    }

    protected static void clearMetaTableCounts( Rdbms rdbms, String strPrefix )
    {
        clearTable( rdbms, "" + strPrefix + STRARR_COUNTS[1] );
    }

    /**
     * Truncates the five owner tables under the given prefix, each independently.
     */
    protected static void clearOwnerTables( Rdbms rdbms, String strPrefix )
    {
        clearTable( rdbms, strPrefix + "SOURCEOWNER" );
        clearTable( rdbms, strPrefix + "OBJECTOWNER" );
        clearTable( rdbms, strPrefix + "TARGETOWNER" );
        clearTable( rdbms, strPrefix + "ORIGINOWNER" );
        clearTable( rdbms, strPrefix + "PLATFORMOWNER" );
    }

    /**
     * Uses TRUNCATE rather than DELETE. Returns false and logs the error if the statement fails.
     */
    protected static boolean clearTable( Rdbms rdbms, String strTable )
    {
        boolean bSucceed = true;
        String strQuery = "TRUNCATE TABLE " + strTable;
        try {
            rdbms.execute( strQuery );
        } catch( RdbmsException exRdbms )
        {
            bSucceed = false;
            s_log.printStackTrace( exRdbms );
        }
        return bSucceed;
    }

    /**
     * The where, group and order arguments are appended verbatim after a space, so they must carry
     * their own keywords. For example, "WHERE x=1" and "ORDER BY y" give "SELECT * FROM t WHERE
     * x=1 ORDER BY y". Returns null if the query fails.
     */
    protected static ResultSet getSummary( Rdbms rdbms, String strTable, String strWhere, String strGroup, String strOrder )
    {
        ResultSet rs = null;
        String strQuery = "SELECT * FROM "        + strTable +
        ( strWhere != null ? " " + strWhere : "" ) +
        ( strGroup != null ? " " + strGroup : "" ) +
        ( strOrder != null ? " " + strOrder : "" );
        rs = getResultSet( rdbms, strQuery );
        return rs;
    }

    /**
     * With bMeta set, it reads the prefixed all-events meta table. Otherwise it reads the
     * all-events view directly. The prefix is looked up under "sec", not "gem" as in the fill
     * methods.
     */
    public static ResultSet getSummaryAllEvents( Rdbms rdbms, boolean bMeta, String strWhere, String strGroup, String strOrder )
    {
        final String strPrefix = PostProcessing.getPrefix( rdbms, "sec" );
        int iSumm = 0;
        ResultSet rs = getSummary( rdbms, bMeta ? strPrefix + STRARR_SUMMARIES[iSumm][1] : STRARR_SUMMARIES[iSumm][0], strWhere, strGroup, strOrder );
        // Only a null result triggers the view fallback. An empty but readable meta table is
        // returned as it is.
        if ( rs == null && bMeta ) {
            // default back when there was no previous aggregation state in metatables
            rs = getSummary( rdbms, STRARR_SUMMARIES[iSumm][0], strWhere, strGroup, strOrder );
        }
        return rs;
    }

    /**
     * Get counts count/sum count/sum ... from current resultset pointer
     * and add them in order to vCounts
     */
    private static void addCountSum( ResultSet rsCount, List vCounts )
    throws SQLException
    {
        // JDBC columns are 1-based. Column 1 holds the type label, so the count is read from
        // column 2 and the sum from column 3, and both are appended as a count/sum pair.
        int i = 2;
        int iCount = rsCount.getInt( i++ );
        int iSum   = rsCount.getInt( i++ );
        vCounts.add( new Integer( iCount ) );
        vCounts.add( new Integer( iSum ) );
    }

    /**
     * Get counts from postprocessed table.
     */
    private static void getCountsPP(  Rdbms rdbms, String strPrefix, List vCounts )
    {
        try {
            // The DECODE sort puts the rows in the order event, excp, att, fail, which matches
            // STRARR_COUNTSUM, and sorts any other type last. A caller can then read the pairs by
            // position.
            String strQuery =
                "SELECT * FROM " + strPrefix + STRARR_COUNTS[1] +
                " ORDER BY DECODE( type," +
                " 'event'," +
                " 0," +
                " 'excp'," +
                " 1," +
                " 'att'," +
                " 2," +
                " 'fail'," +
                " 3," +
                " 4 )";
            ResultSet rsCounts = rdbms.getResultSet( strQuery );
            if( rsCounts != null )
            {
                while( rsCounts.next() )
                {
                    addCountSum( rsCounts, vCounts );
                }
                rdbms.release( rsCounts );
            }
        } catch ( RdbmsException exRdbms ) {
            s_log.printStackTrace( exRdbms );
        } catch ( SQLException exSql ) {
            s_log.printStackTrace( exSql );
        }
    }

    /**
     * Get counts from not postprocessed table.
     */
    private static List getCountsNP( Rdbms rdbms, String strPrefix )
    {
        // Runs one count/sum query per STRARR_COUNTSUM row, in order. A query that returns no row
        // adds nothing, and an exception stops the loop, so the list can come back shorter than
        // eight entries.
        final List vCounts = new Vector();
        try {
            for ( int i = 0; i < PostProcessing.STRARR_COUNTSUM.length; i++ ) {
                String strQuery = PostProcessing.getQueryCountSum( strPrefix, i );
                ResultSet rsCounts = rdbms.getResultSet( strQuery );
                if( null != rsCounts && rsCounts.next() )
                {
                    addCountSum( rsCounts, vCounts );
                }
                rdbms.release( rsCounts );
            }
        } catch ( RdbmsException exRdbms ) {
            s_log.printStackTrace( exRdbms );
        } catch ( SQLException exSql ) {
            s_log.printStackTrace( exSql );
        }

        return vCounts;
    }

    private static List getCountsDummy()
    {
        List vCounts = new Vector();
        // Two zeros per STRARR_COUNTSUM row, eight entries in all, the same shape as a complete
        // count list.
        for ( int i = 0; i < 2 * PostProcessing.STRARR_COUNTSUM.length; i++ ) {
            vCounts.add( new Integer( 0 ) );
        }
        return vCounts;
    }

    /**
     * Returns count/sum pairs in the order event, excp, att, fail. The meta table is tried first
     * if allowed, then live queries, then zeros. A source is accepted only if it yields exactly 2
     * × 4 = 8 values, so a partial or oversized result moves on to the next fallback.
     */
    public static List getCounts( Rdbms rdbms, boolean bUsePostProcessed )
    {
        List vCounts = new Vector();

        final String strPrefix = PostProcessing.getPrefix( rdbms, "sec" );

        if ( bUsePostProcessed ) {
            PostProcessing.getCountsPP( rdbms, strPrefix, vCounts );
        }
        if ( vCounts.size() != 2 * PostProcessing.STRARR_COUNTSUM.length ) {
            vCounts = PostProcessing.getCountsNP( rdbms, strPrefix );
        }
        if ( vCounts.size() != 2 * PostProcessing.STRARR_COUNTSUM.length ) {
            vCounts = PostProcessing.getCountsDummy();
        }
        return vCounts;
    }

    /**
     * getMetaChunksQuery never returns null, so the prefixed chunk source at index 2 is used only
     * when bUsePostProcessed is false. Both choices add the "sec" prefix to the table name.
     */
    public static String getMetaChunks( Rdbms rdbms, boolean bUsePostProcessed )
    {
        final String strPrefix = PostProcessing.getPrefix( rdbms, "sec" );

        String strQuery = null;
        if ( bUsePostProcessed ) {
            strQuery = getMetaChunksQuery( strPrefix, strPrefix + STRARR_CHUNKS[1] );
        }
        if ( strQuery == null ) {
            strQuery = getMetaChunksQuery( strPrefix, strPrefix + STRARR_CHUNKS[2] );
        }
        return strQuery;
    }

    /**
     * Groups the chunk rows per platform to get the earliest start, the latest end and the summed
     * counts. It then joins back to the chunk rows whose start and end timestamps match those
     * extremes, to pick the timezone that applies at each end.
     */
    private static String getMetaChunksQuery( String strPrefix, String strOrg )
    {
        final String strMetaChunk = strOrg;
        final String strTimezone  = strPrefix + "timezone";

        return
        "SELECT org.platformix, org.platformname, org.platformtypename, org.timestampstart, org.timestampend," +
        " org.chunkcount, org.entrycount, org.eventsum, " +
        "tz_start.timezonename timezonename_start, " +
        "tz_start.timezonename_dst timezonename_dst_start, " +
        "tz_start.daylight daylight_start, " +
        "tz_start.offset offset_start, " +
        "tz_end.timezonename timezonename_end, " +
        "tz_end.timezonename_dst timezonename_dst_end, " +
        "tz_end.daylight daylight_end, " +
        "tz_end.offset offset_end " +
        "FROM (" +
        " SELECT platformix, " +
        " platformname, " +
        " platformtypeix, " +
        " platformtypename, " +
        " min(timestampstart) timestampstart, " +
        " max(timestampend) timestampend, " +
        " sum(chunkcount) chunkcount, " +
        " sum(entrycount) entrycount, " +
        " sum(eventsum) eventsum " +
        "FROM "        + strMetaChunk +
        " GROUP BY" +
        " platformix," +
        " platformname," +
        " platformtypeix," +
        " platformtypename" +
        " ) org," +
        " " + strMetaChunk + " org_start," +
        " " + strTimezone  + " tz_start," +
        " " + strMetaChunk + " org_end," +
        " " + strTimezone  + " tz_end" +
        " WHERE" +
        " org.platformix     = org_start.platformix     AND" +
        " org.platformtypeix = org_start.platformtypeix AND" +
        " org.timestampstart = org_start.timestampstart AND" +
        " org_start.tzix     = tz_start.timezoneix      AND" +
        " org.platformix     = org_end.platformix       AND" +
        " org.platformtypeix = org_end.platformtypeix   AND" +
        " org.timestampend   = org_end.timestampend     AND" +
        " org_end.tzix       = tz_end.timezoneix           " +
        "";
    }

    /**
     * Try to get aggregation db populated in the Rdbms implementation.
     * return "AggrDb" if we can't determine the name.
     */
    public static String findAggregationDatabase( Rdbms rdbms )
    {
        // Returns the first database the connection reports and isG2BDatabase accepts. If listing
        // or checking throws, it logs a warning and falls through to the default name.
        try {
            for( Iterator databases = rdbms.getAllDatabases().iterator(); databases.hasNext(); ) {
                String candidate = (String)databases.next();
                if( rdbms.isG2BDatabase( candidate )) {
                    return candidate;
                }
            }
        } catch( RdbmsException re ) {
            s_log.warning( "Could not determine name of aggregation database: " + re );
            // fall back to default.
        }

        return "AggrDb";
    }

    /**
     * Delete all records in the gem database older than nr_of_days.
     */
    public static boolean deleteEvents( final Rdbms rdbms, final String gem_database, final int nr_of_days ) {
        // Passes four ordered parameters to the database's DeleteAggregation main procedure: the
        // database name, the age in days, the "gem" table prefix, and the literal "ignore".
        s_log.message( "Postprocessing starting to delete events older than " + nr_of_days + " days from " + gem_database );
        boolean success = true;
        try {
            List parameters = new Vector();
            parameters.add( gem_database );
            parameters.add( new Integer( nr_of_days ));
            parameters.add( rdbms.getTablePrefix( "gem" ));
            parameters.add( "ignore" );
            rdbms.execute( gem_database + ".DeleteAggregation.MAIN_PROCEDURE",parameters );
            // Releases the prepared procedure call under the same name it was executed with.
            rdbms.release( gem_database + ".DeleteAggregation.MAIN_PROCEDURE" );
        } catch( Exception e ) {
            s_log.printStackTrace( e );
            s_log.warning( "Postprocessing encountered an exception while deleting events from " + gem_database );
            success = false;
        }
        // The success message is written only when neither the call nor the release threw.
        if( success ) {
            s_log.message( "Postprocessing Successfully deleted events from " + gem_database );
        }
        return success;
    }

}
