/*
 * Runs SqlGenerator end to end from the working folder, where shop.ini and gensql.ini are read:
 * once writing scripts and control files, once executing against a JDBC database whose folder
 * comes from the standin.dbdir property. ExtRdbmsFactory and IniProperties keep static state
 * across runs, so resetStatics runs before and after every test. SqlGeneratorRulesTest reuses
 * generate, read and resetStatics from here.
 */
package nl.cyrofen.cea.gem;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nl.cyrofen.util.IniProperties;

/**
 * SqlGenerator as README runs it from Server/run, on the sample model shop.ini and gensql.ini:
 * scripts for each DBMS, control files, and -DBO on the DB2 stand-in.
 */
public class SqlGeneratorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Marked both Before and After so the same reset wraps each test; the database test sets
     * standin.dbdir, and clearing it here keeps it from reaching other tests.
     */
    @Before
    @After
    public void resetStatics() {
        ExtRdbmsFactory.resetServerTypes();
        IniProperties.setFilenames(null);
        IniProperties.resetIniFile();
        System.clearProperty("standin.dbdir");
    }

    /**
     * Package-private and static so SqlGeneratorRulesTest can import it; the result is the
     * generator's exit code, 0 on success.
     */
    static int generate(String... args) {
        return SqlGenerator.generate(args);
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    @Test
    public void writesScriptsForEachDbmsAndControlFiles() throws Exception {
        // Each DBMS writes into its own folder, so the count of 14 files is checked per DBMS
        // without files of another run.
        for (String dbs : new String[] {"oracle", "sybase", "localdb2"}) {
            File dir = tmp.newFolder(dbs);
            assertEquals(0, generate("-DBS", dbs, "-INI", "shop.ini", "-FILE", "-DIR", dir.getPath(),
                                     "-CREATE", "-CLEAN", "-DROP", "-GRANT"));
            assertEquals(Arrays.toString(dir.list()), 14, dir.list().length);
            assertTrue(read(new File(dir, "shop_crttable.sql")).contains("gem_Orders ("));
        }

        // -CTL without -DIR writes the control files into the working folder, so both are deleted
        // in finally even when an assertion fails.
        File ctl = new File("gem_Orders.ctl");
        try {
            assertEquals(0, generate("-DBS", "oracle", "-INI", "shop.ini", "-CTL", "GEM1"));
            String s = read(ctl);
            // The schema given to -CTL qualifies INTO TABLE; the timestamp column gets an explicit
            // format and character columns their length, as Name CHAR(40).
            assertTrue(s, s.contains("INTO TABLE GEM1.gem_Orders\n"));
            assertTrue(s, s.contains("  CustIX CHAR,\n  Placed TIMESTAMP \"YYYY-MM-DD HH24:MI:SS.FF3\"\n)"));
            assertTrue(read(new File("gem_Customer.ctl")).contains("  Name CHAR(40),\n"));
        } finally {
            ctl.delete();
            new File("gem_Customer.ctl").delete();
        }
    }

    @Test
    public void createsCleansAndDropsTheTablesOnTheDb2StandIn() throws Exception {
        // Set before the first run and cleared again by resetStatics.
        System.setProperty("standin.dbdir", tmp.newFolder("db").getPath());
        // -DBO runs the statements on the database instead of writing files; -CON holds user,
        // password and schema, here GEM1, which the queries below use.
        String[] gem1 = {"-DBS", "localdb2", "-INI", "shop.ini", "-DBO", "-CON", "DB2ADMIN/db2admin/GEM1"};

        assertEquals(0, generate(with(gem1, "-CREATE")));
        // Connects with the same user and password as -CON, so it sees the tables the generator
        // created.
        try (Connection c = DriverManager.getConnection("jdbc:db2://localhost:50000/SECURITY", "DB2ADMIN", "db2admin");
             Statement st = c.createStatement()) {
            st.execute("insert into GEM1.gem_Customer values (1, 'Acme', 'NL')");
            st.execute("insert into GEM1.gem_Orders values (7, 1, current timestamp)");
            // The view over the inserted customer and order yields one row.
            assertEquals(1, count(st, "select count(*) from GEM1.vwCustOrders"));

            // the second clean finds the keys and index already dropped
            assertEquals(0, generate(with(gem1, "-CLEAN")));
            // Cleaning twice must still return 0, since the second run finds the keys and index
            // already gone.
            assertEquals(0, generate(with(gem1, "-CLEAN")));
            assertEquals(0, count(st, "select count(*) from GEM1.gem_Customer"));
            assertEquals(0, count(st, "select count(*) from GEM1.gem_Orders"));
            // Clean empties both tables and removes all constraints but keeps the two base tables.
            assertEquals(2, count(st, "select count(*) from information_schema.tables where table_schema = 'GEM1' and table_type = 'BASE TABLE'"));
            assertEquals(0, count(st, "select count(*) from information_schema.table_constraints where table_schema = 'GEM1'"));

            String[] gem2 = {"-DBS", "localdb2", "-INI", "shop.ini", "-DBO", "-CON", "DB2ADMIN/db2admin/GEM2"};
            assertEquals(0, generate(with(gem2, "-CREATE")));
            // Three entries in GEM2: the two base tables and the view, which this query counts as
            // it does not filter on table type.
            assertEquals(3, count(st, "select count(*) from information_schema.tables where table_schema = 'GEM2'"));
            assertEquals(0, generate(with(gem2, "-DROP")));
            assertEquals(0, count(st, "select count(*) from information_schema.tables where table_schema = 'GEM2'"));
        }
    }

    /**
     * Copies args into an array one longer and puts the action last, leaving args itself unchanged
     * so gem1 and gem2 can be reused.
     */
    private static String[] with(String[] args, String action) {
        String[] all = Arrays.copyOf(args, args.length + 1);
        all[args.length] = action;
        return all;
    }

    /**
     * Returns the first column of the first row; count(*) queries always give that one row.
     */
    private static int count(Statement st, String query) throws Exception {
        try (ResultSet rs = st.executeQuery(query)) {
            rs.next();
            return rs.getInt(1);
        }
    }
}
