package nl.cyrofen.gem2beat;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The BeatStoreFacts procedures of a g2b database, which GemJDBCStorage.prepare and putFacts call:
 * Java methods bound on the database stand-in with CREATE ALIAS (see g2b.sql). The combo index of
 * each dimension is session state, kept in a temporary table of the session from set_p_combo to
 * insert_update_facts.
 */
public class BeatStoreFacts
{
    private static final String P_COMBO = "PUBLIC.BEATSTOREFACTS_P_COMBO";

    /**
     * BeatStoreFacts_declare_collection_tables(): starts the session with no combo indexes.
     */
    public static void declareCollectionTables(Connection conn) throws SQLException
    {
        Statement st = conn.createStatement();
        // A local temporary table is seen only by its own session, so runs in separate sessions
        // keep separate combo indexes.
        st.execute("CREATE LOCAL TEMPORARY TABLE IF NOT EXISTS " + P_COMBO
            + " (col VARCHAR(128) PRIMARY KEY, ix INTEGER)");
        // IF NOT EXISTS keeps a table left by an earlier call in the same session, and the delete
        // empties it so no index from before carries over.
        st.execute("DELETE FROM " + P_COMBO);
        st.close();
    }

    /**
     * BeatStoreFacts_set_p_combo(ix, col): the combo index for the column col of the next facts.
     */
    public static void setPCombo(Connection conn, int ix, String col) throws SQLException
    {
        // col is the primary key, so the old row is deleted before the insert; setting a column
        // twice keeps only the last index.
        update(conn, "DELETE FROM " + P_COMBO + " WHERE col = ?", new Object[] {col});
        update(conn, "INSERT INTO " + P_COMBO + " (col, ix) VALUES (?, ?)", new Object[] {col, new Integer(ix)});
    }

    /**
     * BeatStoreFacts_insert_update_facts: adds the counts to the row of the hour, day, week, month
     * and year (yyyy-MM-dd day, yyyy-MM-dd HH:mm:ss hour) with the combo indexes set and the
     * severity, or inserts that row. A week numbered 1 in December belongs to the next year, a
     * week numbered above 50 in January to the year before.
     */
    public static void insertUpdateFacts(Connection conn, String hours, String days, String weeks,
        String months, String years, int hits, int polexhits, int atthits, int failhits, int severity,
        int year, int month, int week, String day, String hour) throws SQLException
    {
        // Weeks start on Monday. Month 12, week 1 of year Y counts under Y + 1, and month 1, week
        // 52 of year Y counts under Y - 1.
        int weekYear = month == 12 && week == 1 ? year + 1 : month == 1 && week > 50 ? year - 1 : year;
        Integer[] counts = {new Integer(hits), new Integer(polexhits), new Integer(atthits), new Integer(failhits)};
        List combo = new ArrayList();
        Statement st = conn.createStatement();
        // Ordering by col fixes the column order of the key, so the same set of indexes always
        // builds the same SQL.
        ResultSet rs = st.executeQuery("SELECT col, ix FROM " + P_COMBO + " ORDER BY col");
        while (rs.next()) {
            combo.add(new Object[] {rs.getString(1), new Integer(rs.getInt(2))});
        }
        st.close();
        // Severity is keyed like a combo column and comes after the sorted combo columns.
        combo.add(new Object[] {"severity", new Integer(severity)});

        addFact(conn, hours, new Object[][] {{"timestamp", hour}}, combo, counts);
        addFact(conn, days, new Object[][] {{"daydate", day}}, combo, counts);
        // Weeks are keyed by weekYear, while months and years use the calendar year.
        addFact(conn, weeks, new Object[][] {{"yearnr", new Integer(weekYear)}, {"weeknr", new Integer(week)}}, combo, counts);
        addFact(conn, months, new Object[][] {{"yearnr", new Integer(year)}, {"monthnr", new Integer(month)}}, combo, counts);
        addFact(conn, years, new Object[][] {{"yearnr", new Integer(year)}}, combo, counts);
    }

    /**
     * Adds the counts to the row of table whose key columns (time columns, then combo) hold the
     * given values, or inserts that row.
     */
    private static void addFact(Connection conn, String table, Object[][] time, List combo, Integer[] counts)
        throws SQLException
    {
        // Time columns come first, then combo and severity. This order fixes the WHERE clause, the
        // insert columns and the order of the values.
        List key = new ArrayList(Arrays.asList(time));
        key.addAll(combo);

        StringBuffer where = new StringBuffer();
        StringBuffer cols = new StringBuffer();
        StringBuffer marks = new StringBuffer();
        List keyValues = new ArrayList();
        for (int i = 0; i < key.size(); i++) {
            Object[] col = (Object[]) key.get(i);
            where.append(i == 0 ? " WHERE " : " AND ").append(col[0]).append(" = ?");
            cols.append(col[0]).append(", ");
            marks.append("?, ");
            keyValues.add(col[1]);
        }
        // The parameters follow the UPDATE: the four counts for SET, then the key values for
        // WHERE.
        List values = new ArrayList(Arrays.asList(counts));
        values.addAll(keyValues);
        // A row is inserted only when the update matched none, so each key has one row per table.
        if (update(conn, "UPDATE " + table + " SET hits = hits + ?, polexhits = polexhits + ?,"
                + " atthits = atthits + ?, failhits = failhits + ?" + where, values.toArray()) == 0) {
            // For the insert the key values come first and the counts last, matching the key
            // columns followed by hits to failhits.
            keyValues.addAll(Arrays.asList(counts));
            update(conn, "INSERT INTO " + table + " (" + cols + "hits, polexhits, atthits, failhits)"
                + " VALUES (" + marks + "?, ?, ?, ?)", keyValues.toArray());
        }
    }

    /**
     * Returns the row count, which addFact uses to tell whether a row was updated.
     */
    private static int update(Connection conn, String sql, Object[] values) throws SQLException
    {
        PreparedStatement ps = conn.prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            ps.setObject(i + 1, values[i]);
        }
        int count = ps.executeUpdate();
        ps.close();
        return count;
    }
}
