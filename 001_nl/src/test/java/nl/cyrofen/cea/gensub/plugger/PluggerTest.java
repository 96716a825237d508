/*
 * Tests Plugger end to end and in its parts. Zip plugs are built in a temporary folder, next to a
 * run folder and the config tree Plugger fills, and Plugger runs in a child JVM whose exit code,
 * written files, .bak copies and database row are checked. Unit tests then check how version and
 * revision decide installation, how plug info is read, that every entry is validated before any is
 * written, and that a zip with no platform entries is refused.
 */
package nl.cyrofen.cea.gensub.plugger;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Plugger applies the sample plug (Server/config/plug/unix plus the unix platform's GSL, GML and
 * grouping file) to a copy of the Server layout, with the stand-in database in a temporary folder.
 */
public class PluggerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Committed grouping sets sit in folders named by timestamp under this path, relative to the
     * config root.
     */
    static final String COMMITTED = "config/grouping/committed/";

    @After
    public void defaultDatabaseFolder() {
        // Removes the database folder property set during appliesThePlugAndRefusesAnOlderOne, so
        // later tests in this JVM use the default.
        System.clearProperty("standin.dbdir");
    }

    static byte[] read(String path) throws Exception {
        return Files.readAllBytes(new File(path).toPath());
    }

    /**
     * ISO-8859-1 maps every byte to one char, so equal strings mean byte-identical files.
     */
    static String text(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "ISO-8859-1");
    }

    /** The sample plug as the README builds it; the gensub.ini part's revision line set to the one given. */
    File plug(String name, String revision, boolean withSql) throws Exception {
        Map<String, byte[]> entries = new HashMap<String, byte[]>();
        // With revision = 1 the replace leaves the shipped ini unchanged, which is what the
        // installed unix.ini is later compared against.
        entries.put("gensub.ini", text(new File("../config/plug/unix/gensub.ini"))
            .replace("revision = 1", revision).getBytes("ISO-8859-1"));
        if (withSql)
            entries.put("insert.sql", read("../config/plug/unix/insert.sql"));
        entries.put("server/unix.gsl", read("unix.gsl"));
        entries.put("server/unix.gml", read("unix.gml"));
        // The grouping entry is taken from the 2000 set's unix.cfg but carries the name
        // unix_group.cfg, which is the name the test expects in each set.
        entries.put("server/unix_group.cfg", read("../" + COMMITTED + "20000101000000/unix/unix.cfg"));
        entries.put("actuator/readme.txt", new byte[0]);
        return zip(name, entries);
    }

    File zip(String name, Map<String, byte[]> entries) throws Exception {
        File zip = new File(tmp.getRoot(), name);
        // putNextEntry closes the previous entry, and try-with-resources finishes the zip before
        // it is returned.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(e.getKey()));
                out.write(e.getValue());
            }
        }
        return zip;
    }

    /** A run folder with the credential store, and the committed grouping sets of 2000 and 2024. */
    File layout() throws Exception {
        File run = tmp.newFolder("run");
        // Copies gensub.ini and the two blrec files from the working folder into the run folder.
        for (String name : new String[] {"gensub.ini", "blrec.idx", "blrec.val"})
            Files.copy(new File(name).toPath(), new File(run, name).toPath());
        new File(tmp.getRoot(), COMMITTED + "20000101000000/unix").mkdirs();
        // The 2000 set already has a unix folder and the 2024 set has none, so Plugger must create
        // it there.
        new File(tmp.getRoot(), COMMITTED + "20240101000000").mkdirs();
        return run;
    }

    /** Runs Plugger in its own JVM from the run folder, as its users do. */
    int run(File run, File zip) throws Exception {
        // The child shares this classpath, gets the database folder as a system property and runs
        // in the run folder, whose parent, the temporary root, receives the config files.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("java.class.path"), "-Dstandin.dbdir=" + new File(tmp.getRoot(), "db"),
            Plugger.class.getName(), zip.getPath()).directory(run)
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        return p.waitFor();
    }

    @Test
    public void appliesThePlugAndRefusesAnOlderOne() throws Exception {
        File run = layout();
        File root = tmp.getRoot();
        File plug = plug("unix-plug.zip", "revision = 1", true);
        // Exit code 0 means the plug was applied.
        assertEquals(0, run(run, plug));

        // The platform ini is named after the platform and lands in config/mappers beside the run
        // folder, not inside it.
        File ini = new File(root, "config/mappers/unix.ini");
        assertEquals(text(new File("../config/plug/unix/gensub.ini")), text(ini));
        assertEquals(text(new File("unix.gsl")), text(new File(run, "unix.gsl")));
        assertEquals(text(new File("unix.gml")), text(new File(run, "unix.gml")));
        // the standard set and the latest set, which lacked it
        String grouping = text(new File("../" + COMMITTED + "20000101000000/unix/unix.cfg"));
        assertEquals(grouping, text(new File(root, COMMITTED + "20000101000000/unix/unix_group.cfg")));
        assertEquals(grouping, text(new File(root, COMMITTED + "20240101000000/unix/unix_group.cfg")));
        // Entries under actuator/ are not placed in the run folder.
        assertFalse(new File(run, "readme.txt").exists());
        // This JVM must use the same database folder the child wrote to before connecting.
        System.setProperty("standin.dbdir", new File(root, "db").getPath());
        try (Connection c = DriverManager.getConnection("jdbc:db2://localhost:50000/SECURITY", "DB2ADMIN", "db2admin");
             ResultSet rs = c.createStatement().executeQuery("SELECT * FROM EPRISE.PlatformPlug")) {
            assertTrue(rs.next());
            // A single PlatformPlug row holds unix, version 8.0 and revision 1.
            assertEquals("unix 8.0 1", rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3));
            assertFalse(rs.next());
        }

        // the same revision again: reapplied, each overwritten file keeps a .bak
        assertEquals(0, run(run, plug));
        assertTrue(new File(root, "config/mappers/unix.ini.bak").exists());
        assertTrue(new File(run, "unix.gsl.bak").exists());
        assertTrue(new File(root, COMMITTED + "20000101000000/unix/unix_group.cfg.bak").exists());

        // revision 2, then revision 1 again: refused, nothing changes
        assertEquals(0, run(run, plug("unix-r2.zip", "revision = 2", false)));
        // Exit code 1 marks the refused older revision, and the installed ini still holds revision
        // 2.
        assertEquals(1, run(run, plug));
        assertTrue(text(ini).contains("revision = 2"));
    }

    Map<String, String> info(String... keyvalues) {
        Map<String, String> info = new HashMap<String, String>();
        for (int i = 0; i < keyvalues.length; i += 2)
            info.put(keyvalues[i], keyvalues[i + 1]);
        return info;
    }

    @Test
    public void versionThenRevisionDecide() {
        Plugger plugger = new Plugger(tmp.getRoot());
        Map<String, String> installed = info("version", "8.0", "revision", "3");
        // Version is compared first: a higher version wins whatever its revision and a lower one
        // loses; only at equal versions does revision decide, and an equal revision may be
        // reinstalled.
        assertTrue(plugger.isInstallable(info("version", "8.0", "revision", "4"), installed));
        assertTrue(plugger.isInstallable(info("version", "8.0", "revision", "3"), installed));
        assertFalse(plugger.isInstallable(info("version", "8.0", "revision", "2"), installed));
        assertTrue(plugger.isInstallable(info("version", "8.1", "revision", "1"), installed));
        assertFalse(plugger.isInstallable(info("version", "7.9", "revision", "9"), installed));
        // 8.0.1 is above 8.0, so its missing revision does not matter.
        assertTrue(plugger.isInstallable(info("version", "8.0.1"), installed));
        // a plug without a revision is refused; one with a revision over an ini without it is taken
        assertFalse(plugger.isInstallable(info("version", "8.0"), installed));
        assertTrue(plugger.isInstallable(info("version", "8.0", "revision", "1"), info("version", "8.0")));
    }

    @Test
    public void theVersionDefaultsToTheApplications() throws Exception {
        Plugger plugger = new Plugger(tmp.getRoot());
        // Only lines starting with # PlatformPlug: count, so the line without the colon and the
        // plain revision = 4 are ignored, and the absent version becomes 8.0.
        Map info = plugger.readPlugInfo(new java.io.StringReader(
            "# PlatformPlug: revision = 3\n#PlatformPlug name = x\nrevision = 4\n"));
        assertEquals(info("version", "8.0", "revision", "3"), info);
    }

    @Test
    public void everyEntryIsValidatedBeforeAnyIsApplied() throws Exception {
        File run = layout();
        Plugger plugger = new Plugger(run);
        new File(tmp.getRoot(), "config/mappers").mkdirs();
        // An installed unix.ini at revision 2 makes the revision 1 plug below the older one.
        Files.write(new File(tmp.getRoot(), "config/mappers/unix.ini").toPath(), "# PlatformPlug: revision = 2\n".getBytes());
        Map<String, byte[]> entries = new HashMap<String, byte[]>();
        entries.put("server/unix.gsl", read("unix.gsl"));
        // The gensub.ini entry may sit inside a folder of the zip.
        entries.put("unix/gensub.ini", "# PlatformPlug: name = unix\n# PlatformPlug: revision = 1\n".getBytes());
        assertFalse(plugger.plug(new ZipFile(zip("old.zip", entries))));
        // The refused plug writes nothing, not even the gsl entry, which needed no check of its
        // own.
        assertFalse(new File(run, "unix.gsl").exists());

        // a name that leaves the mappers folder is refused
        entries.put("unix/gensub.ini", "# PlatformPlug: name = ../../run/x\n# PlatformPlug: revision = 1\n".getBytes());
        // A name whose .. steps leave config/mappers is refused, again before any file is written.
        assertFalse(plugger.plug(new ZipFile(zip("escape.zip", entries))));
        assertFalse(new File(run, "unix.gsl").exists());

        // without a name line the zip's name up to its first dot names the platform ini
        entries.put("unix/gensub.ini", "# PlatformPlug: revision = 1\n".getBytes());
        // demo.v1.zip gives demo; no demo.ini is installed yet, so revision 1 is accepted and
        // every entry is written.
        assertTrue(plugger.plug(new ZipFile(zip("demo.v1.zip", entries))));
        assertTrue(new File(tmp.getRoot(), "config/mappers/demo.ini").exists());
        assertTrue(new File(run, "unix.gsl").exists());
    }

    @Test
    public void aZipWithoutPlatformEntriesIsRefused() throws Exception {
        Map<String, byte[]> entries = new HashMap<String, byte[]>();
        entries.put("actuator/unix.gsl", new byte[0]);
        entries.put("unix.gml", new byte[0]);
        entries.put("notes/unix_group.cfg", new byte[0]);
        // The zip holds only a file under actuator/, one at its root and one in an unrelated
        // folder, and no gensub.ini, so plug returns false.
        assertFalse(new Plugger(layout()).plug(new ZipFile(zip("empty.zip", entries))));
    }
}
