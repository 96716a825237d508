/*
 * Stand-in for the stored packages of a GEM database on the DB2 server, which the post-processing
 * of a load calls (nl.cyrofen.cea.gem.postproc.PostProcessing): ScopingPackage, ThresholdPackage
 * and the module DeleteAggregation, as Java methods that the database stand-in binds
 * (standin.jdbc.Db2Procedures). They work on the GEM database that is the connection's current
 * schema, DeleteAggregation on the one it is given; the tables and views are those of the GEM
 * model (Server/config/gem/gem.ini).
 * - fillMetaTableCounts and fillMetaChunk fill gem_metatablecounts and gem_metachunk;
 * - calcTableStatistics updates the statistics of the tables;
 * - DeleteAggregation.MAIN_PROCEDURE deletes the events older than the days given and the rows
 *   that name them;
 * - synchAllGemGroups and the fill*Owner procedures bring the enterprise scoping and the owners of
 *   the assets into the GEM database, createSummarizedTables builds the threshold reports' own
 *   tables. That work would outgrow all their callers (PostProcessing calls each without
 *   arguments and only checks that it returns): it rests on scoping and ownership rules and report
 *   definitions that neither the GEM model nor the enterprise database holds. So they accept the
 *   call and do nothing.
 */
package standin.gem;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

public class GemPackages
{
	/** Per type of gem_metatablecounts: the table joined to the events and the condition. */
	private static final String[][] COUNTS = {
		{ "event", "", "" },
		{ "excp", "", " AND evt.notpolicy = 1" },
		{ "att", ", gem_attention att", " AND evt.eventix = att.eventix" },
		{ "fail", "", " AND evt.failure = 1" },
	};

	/** The tables whose rows name an event. */
	private static final String[] EVENT_MEMBERS = { "attention", "chunkmember", "eventdetailmember", "timedetailmember" };

	public static void accept()
	{
	}

	/**
	 * ScopingPackage.calcTableStatistics()
	 */
	public static void calcTableStatistics( Connection c ) throws SQLException
	{
		try ( Statement st = c.createStatement() )
		{
			st.execute( "ANALYZE" );
		}
	}

	/**
	 * ScopingPackage.fillMetaTableCounts(start, incremental): the number of events and the sum of
	 * their counts per type (all, policy exceptions, attention, failures); incrementally the events
	 * from index start on are added to the counts.
	 */
	public static void fillMetaTableCounts( Connection c, long start, int incremental ) throws SQLException
	{
		if ( incremental == 0 )
		{
			update( c, "DELETE FROM gem_metatablecounts" );
			start = 0;
		}
		for ( String[] type : COUNTS )
		{
			long count, sum;
			try ( PreparedStatement ps = c.prepareStatement( "SELECT count(1), coalesce(sum(evt.eventcount), 0) FROM gem_event evt"
					+ type[ 1 ] + " WHERE evt.eventix >= ?" + type[ 2 ] ) )
			{
				ps.setLong( 1, start );
				ResultSet rs = ps.executeQuery();
				rs.next();
				count = rs.getLong( 1 );
				sum = rs.getLong( 2 );
			}
			if ( update( c, "UPDATE gem_metatablecounts SET eventnr = eventnr + ?, eventsum = eventsum + ? WHERE type = ?", count, sum, type[ 0 ] ) == 0 )
				update( c, "INSERT INTO gem_metatablecounts (type, eventnr, eventsum) VALUES (?, ?, ?)", type[ 0 ], count, sum );
		}
	}

	/**
	 * ScopingPackage.fillMetaChunk(start, incremental): the chunks per platform, as vwMetaChunks
	 * gives them. A chunk's row counts all its events, so the incremental fill gives the same rows
	 * as the full one.
	 */
	public static void fillMetaChunk( Connection c, long start, int incremental ) throws SQLException
	{
		update( c, "DELETE FROM gem_metachunk" );
		update( c, "INSERT INTO gem_metachunk SELECT * FROM vwMetaChunks" );
	}

	/**
	 * &lt;gemdb&gt;.DeleteAggregation.MAIN_PROCEDURE(gemdb, days, table prefix, option)
	 */
	public static void deleteAggregation( Connection c, String gemdb, int days, String prefix, String option ) throws SQLException
	{
		Timestamp before = new Timestamp( System.currentTimeMillis() - days * 86400000L );
		String events = "SELECT eventix FROM " + gemdb + "." + prefix + "event WHERE eventtimestamp < ?";
		for ( String table : EVENT_MEMBERS )
			update( c, "DELETE FROM " + gemdb + "." + prefix + table + " WHERE eventix IN (" + events + ")", before );
		update( c, "DELETE FROM " + gemdb + "." + prefix + "event WHERE eventtimestamp < ?", before );
	}

	private static int update( Connection c, String sql, Object... values ) throws SQLException
	{
		try ( PreparedStatement ps = c.prepareStatement( sql ) )
		{
			for ( int i = 0; i < values.length; i++ )
				ps.setObject( i + 1, values[ i ] );
			return ps.executeUpdate();
		}
	}
}
