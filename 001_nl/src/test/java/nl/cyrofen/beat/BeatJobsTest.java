/*
 * Runs the aggregation and the consolidation as child JVMs on a database kept in a temporary
 * folder, then checks the tables they leave behind. The folder's path goes into the standin.dbdir
 * property before every in-process connection and onto each child's command line, so the test and
 * its children see the same files. createDatabases runs before each test and loads the schemas and
 * the four source events. The tests therefore call aggregate first and the consolidation after it,
 * because the consolidation reads what aggregate wrote.
 */
package nl.cyrofen.beat;

import static org.junit.Assert.*;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nl.cyrofen.rdbms.Rdbms;
import nl.cyrofen.rdbms.RdbmsFactory;
import nl.cyrofen.util.IniProperties;

/**
 * The aggregation (gem2beat, from Server/run) and the consolidation (beat Engine, from Server/bin
 * with Server/ini/beat.ini: offset +1h), each in its own JVM, on a stand-in database in a temporary folder:
 * AGGRDB and BEAT from Server/config/beat/schemas.sql, GEM1 from gem1.sql (four events around the
 * turn of 2024, source combos Users and Admins,Users).
 */
public class BeatJobsTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Connection connect() throws SQLException
    {
        // Set again on each connect because the rule gives every test method its own new folder.
        System.setProperty("standin.dbdir", tmp.getRoot().getPath());
        return DriverManager.getConnection("jdbc:db2://localhost:50000/SECURITY", "DB2ADMIN", "db2admin");
    }

    private void execute(String... sql) throws SQLException
    {
        try (Connection c = connect(); Statement st = c.createStatement()) {
            for (String s : sql) st.execute(s);
        }
    }

    /** The rows, columns separated by spaces and rows by semicolons. */
    private String query(String sql) throws SQLException
    {
        StringBuilder rows = new StringBuilder();
        try (Connection c = connect(); ResultSet rs = c.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                // A semicolon goes before every row but the first, and a space before every column
                // after the first. Two rows (1, Users) and (2, Admins,Users) give "1 Users;2
                // Admins,Users". An SQL NULL prints as the text null, and a query with no rows
                // gives "".
                rows.append(rows.length() == 0 ? "" : ";").append(rs.getString(1));
                for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++) rows.append(' ').append(rs.getString(i));
            }
        }
        return rows.toString();
    }

    /** Runs main in the folder and returns its output; it must exit 0. */
    private String run(String dir, String main, String... args) throws Exception
    {
        // The child gets the test's own java binary and classpath, plus the folder in
        // standin.dbdir, so it runs the compiled code against this test's database.
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
            "-cp", System.getProperty("java.class.path"), "-Dstandin.dbdir=" + tmp.getRoot(), main));
        cmd.addAll(Arrays.asList(args));
        // The working directory matters because the program reads relative paths from it. Stderr
        // is merged into stdout so that a failure message shows everything the child printed.
        Process p = new ProcessBuilder(cmd).directory(new File(dir)).redirectErrorStream(true).start();
        // The output is read to the end before waitFor, so the child cannot block on a full output
        // pipe.
        String out = new String(p.getInputStream().readAllBytes());
        // On a non-zero exit code, the child's whole output becomes the assertion message.
        assertEquals(out, 0, p.waitFor());
        return out;
    }

    private void aggregate() throws Exception
    {
        run(".", "nl.cyrofen.gem2beat.Engine", "LOCALDB2", "DB2ADMIN", "db2admin", "EPRISE", "GEM1", "29000000");
    }

    @Before
    public void createDatabases() throws SQLException
    {
        // The first path is resolved against the test JVM's working directory, and the second is
        // loaded from the classpath.
        execute("RUNSCRIPT FROM '../config/beat/schemas.sql'", "RUNSCRIPT FROM 'classpath:/nl/cyrofen/gem2beat/gem1.sql'");
    }

    @Test
    public void aggregationFillsTheG2bDatabaseOnce() throws Exception
    {
        aggregate();
        assertEquals("0", query("SELECT value FROM AGGRDB.g2b_system WHERE property = 'status'"));
        assertEquals("1 Users;2 Admins,Users", query("SELECT * FROM AGGRDB.g2b_sourcecombo ORDER BY 1"));
        String hours = "2024-12-30 10:00:00 1 5 0;2024-12-31 23:00:00 1 1 1;2024-12-31 23:00:00 2 4 0";
        assertEquals(hours, query("SELECT timestamp, sourcecomboix, hits, atthits FROM AGGRDB.g2b_hours ORDER BY 1, 2"));
        // The status 0 and the unchanged rows show that a repeated run adds nothing to the earlier
        // counts.
        aggregate();  // the chunks are processed: nothing more to count
        assertEquals(hours, query("SELECT timestamp, sourcecomboix, hits, atthits FROM AGGRDB.g2b_hours ORDER BY 1, 2"));
    }

    @Test
    public void aNullParameterIsBoundAsSqlNull() throws Exception
    {
        IniProperties.setFilename("gensub.ini");
        Rdbms rdbms = RdbmsFactory.getRdbms("LOCALDB2");
        rdbms.openConnection("DB2ADMIN", "db2admin");
        // Arrays.asList accepts the null, so the second parameter reaches execute as a null
        // element.
        rdbms.execute("INSERT INTO AGGRDB.g2b_system (property, value) VALUES (?, ?)", Arrays.asList("note", null));
        rdbms.commitTransaction();
        rdbms.closeConnection();
        assertEquals("1", query("SELECT COUNT(*) FROM AGGRDB.g2b_system WHERE property = 'note' AND value IS NULL"));
    }

    @Test
    public void consolidationRemapsShiftsAndRollsUp() throws Exception
    {
        // With Guests already at index 1 in BEAT, the incoming combos have to move: Users goes
        // from 1 to 2 and Admins,Users from 2 to 3.
        execute("INSERT INTO BEAT.g2b_sourcegroup VALUES (1, 'Guests')", "INSERT INTO BEAT.g2b_sourcecombo VALUES (1, 'Guests')",
            "INSERT INTO BEAT.g2b_sourcec2g VALUES (1, 1)");
        aggregate();
        run("../bin", "nl.cyrofen.beat.Engine");

        assertEquals("9", query("SELECT value FROM AGGRDB.g2b_system WHERE property = 'status'"));
        assertEquals("1", query("SELECT count(*) FROM BEAT.g2b_beat_history"));
        assertEquals("1 Guests;2 Users;3 Admins,Users", query("SELECT * FROM BEAT.g2b_sourcecombo ORDER BY 1"));
        assertEquals("1 Guests;2 Users;3 Admins;3 Users", query("SELECT c.sourcecomboix, g.sourcegroupname"
            + " FROM BEAT.g2b_sourcec2g c JOIN BEAT.g2b_sourcegroup g ON g.sourcegroupix = c.sourcegroupix ORDER BY 1, 2"));
        // The +1h offset moves 10:00 to 11:00, and moves 2024-12-31 23:00 across the year boundary
        // to 2025-01-01 00:00.
        assertEquals("2024-12-30 11:00:00 2 5;2025-01-01 00:00:00 2 1;2025-01-01 00:00:00 3 4",
            query("SELECT timestamp, sourcecomboix, hits FROM BEAT.g2b_hours ORDER BY 1, 2"));
        assertEquals("2024-12-30 2 5;2025-01-01 2 1;2025-01-01 3 4", query("SELECT daydate, sourcecomboix, hits FROM BEAT.g2b_days ORDER BY 1, 2"));
        // 2024-12-30 is the Monday that starts week 1 of 2025, so both days of combo 2 fall into
        // one week: 5 + 1 = 6 hits.
        assertEquals("2025 1 2 6 1;2025 1 3 4 0", query("SELECT yearnr, weeknr, sourcecomboix, hits, failhits FROM BEAT.g2b_weeks ORDER BY 3"));
        // The shifted hour now falls in January 2025, so combo 2 gets one month row in each year.
        assertEquals("2024 12 2 5;2025 1 2 1;2025 1 3 4", query("SELECT yearnr, monthnr, sourcecomboix, hits FROM BEAT.g2b_months ORDER BY 1, 2, 3"));
        assertEquals("2024 2 5;2025 2 1;2025 3 4", query("SELECT yearnr, sourcecomboix, hits FROM BEAT.g2b_years ORDER BY 1, 2"));

        assertTrue(run("../bin", "nl.cyrofen.beat.Engine").contains("Database has already been consolidated"));
        aggregate();  // the consolidated facts are flushed
        // After the consolidation, a new aggregation empties g2b_hours and sets the status back
        // from 9 to 0.
        assertEquals("0 0", query("SELECT (SELECT count(*) FROM AGGRDB.g2b_hours), value FROM AGGRDB.g2b_system WHERE property = 'status'"));
        assertTrue(run("../bin", "nl.cyrofen.beat.Engine", "-check").contains("Host 'localhost' already present in db2 catalog"));
        assertTrue(run("../bin", "nl.cyrofen.beat.Engine", "-version").contains("version=0.0.161.2"));
    }

    /** The aggregation's offset is taken off, the hour cut to whole hours, then the consolidation's added. */
    @Test
    public void timeZoneShiftCutsToWholeHours()
    {
        // Only getAggr2BeatTimestamp is called, and it works here with every constructor argument
        // null or 0.
        Engine engine = new Engine(null, null, null, null, null, null, 0, 0);
        // The offset is -(330 min) × 60,000 = -19,800,000 ms.
        int minus5h30 = -(5 * 60 + 30) * 60 * 1000;
        // 10:00 minus -5:30 gives 15:30, which is cut to 15:00, and the 1 h offset then gives
        // 16:00.
        assertEquals(Instant.parse("2024-06-01T16:00:00Z"),
            engine.getAggr2BeatTimestamp(Date.from(Instant.parse("2024-06-01T10:00:00Z")), minus5h30, 3600 * 1000).toInstant());
    }
}
