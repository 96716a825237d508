package standin.sqlldr;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nl.cyrofen.cea.gem.SqlGenerator;
import nl.cyrofen.util.IniProperties;

/**
 * The sqlldr stand-in as OracleLoader runs it (from Server/run): a bcp file in BcpWriter's form,
 * loaded into GEM1 of the database stand-in per the control file SqlGenerator -CTL writes for the
 * GEM model Server/config/gem/gem.ini.
 */
public class SqlLoaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File d_dir;

    @Before
    public void createGem1AndControlFiles() throws Exception {
        System.setProperty("standin.dbdir", tmp.getRoot().getPath());
        assertEquals(0, SqlGenerator.generate(new String[] {"-DBS", "LOCALDB2", "-INI", "../config/gem/gem.ini", "-DBO",
                                                            "-CON", "DB2ADMIN/db2admin/GEM1", "-CREATE"}));
        d_dir = tmp.newFolder("GEM1");
        Files.copy(new File("gensql.ini").toPath(), new File(d_dir, "gensql.ini").toPath());
        assertEquals(0, run(d_dir, "nl.cyrofen.cea.gem.SqlGenerator", "-DBS", "localdb2", "-INI",
                            new File("../config/gem/gem.ini").getAbsolutePath(), "-CTL", "GEM1"));
    }

    @After
    public void reset() {
        IniProperties.setFilenames(null);
        IniProperties.resetIniFile();
        System.clearProperty("standin.dbdir");
    }

    /** Runs main from Server/run and returns its exit code. */
    private int run(File dir, String main, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
            "-cp", System.getProperty("java.class.path"), "-Dstandin.dbdir=" + tmp.getRoot(), main));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        return p.waitFor();
    }

    private int sqlldr(String errors, String... records) throws Exception {
        File bcp = new File(d_dir, "gem_chunk.bcp");
        Files.write(bcp.toPath(), String.join("\n", records).getBytes("UTF-8"));
        return run(new File("."), "standin.sqlldr.SqlLoader", "userid=DB2ADMIN/db2admin@LOCALDB2", "data=" + bcp,
                   "control=" + new File(d_dir, "gem_chunk"), "log=" + new File(d_dir, "chunk.log"), "errors=" + errors);
    }

    private String log() throws Exception {
        return new String(Files.readAllBytes(new File(d_dir, "chunk.log").toPath()), "UTF-8");
    }

    private String chunks() throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection c = DriverManager.getConnection("jdbc:db2://localhost:50000/SECURITY", "DB2ADMIN", "db2admin");
             ResultSet rs = c.createStatement().executeQuery("select * from GEM1.gem_chunk order by chunkix")) {
            while (rs.next())
                rows.add(rs.getInt(1) + "|" + rs.getString(2) + "|" + rs.getTimestamp(3) + "|" + rs.getTimestamp(4));
        }
        return String.join("\n", rows);
    }

    @Test
    public void loadsEachRecordIntoTheTableOfItsControlFile() throws Exception {
        assertEquals(0, sqlldr("999999999", "1,'../depot/O''Neil, Inc.0','2024-1-5 3:4:5.007','2024-1-5 13:0:0.000',",
                                            "2,'',,'2024-12-31 23:59:59.999',"));
        assertTrue(log(), log().contains("2 Rows successfully loaded."));
        assertEquals("1|../depot/O'Neil, Inc.0|2024-01-05 03:04:05.007|2024-01-05 13:00:00.0\n"
                     + "2|null|null|2024-12-31 23:59:59.999", chunks());

        // a record the table refuses is left out, and the load ends with a warning
        assertEquals(2, sqlldr("999999999", "3,'c3',,,", "x,'c4',,,", "5,'c5',,,"));
        assertTrue(log(), log().contains("Record 2: Rejected") && log().contains("2 Rows successfully loaded."));
        assertTrue(chunks().endsWith("3|c3|null|null\n5|c5|null|null"));
    }

    @Test
    public void moreRejectsThanAllowedStopTheLoad() throws Exception {
        assertEquals(2, sqlldr("0", "1,'c1',,,", "2,'c2','2024-13-1 0:0:0.000',,", "3,'c3',,,"));
        assertTrue(log(), log().contains("MAXIMUM ERROR COUNT EXCEEDED"));
        assertEquals("1|c1|null|null", chunks());

        new File(d_dir, "gem_chunk.ctl").delete();
        assertEquals(1, sqlldr("0", "4,'c4',,,"));
        assertTrue(log(), log().contains("gem_chunk.ctl"));
    }
}
