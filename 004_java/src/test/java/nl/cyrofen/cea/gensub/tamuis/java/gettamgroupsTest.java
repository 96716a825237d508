/*
 * Runs gettamgroups.main in a separate JVM and checks its exit code and report. The arguments are
 * the report path, the user sec_master, a password and the canonical path of the pd sample
 * directory. Success must reproduce the tam.cfg resource over a longer prefilled file. A wrong
 * password exits 1 and leaves an empty report.
 */
package nl.cyrofen.cea.gensub.tamuis.java;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the collector's main in its own JVM against the PD API stand-in serving Server/config/uis/pd. */
public class gettamgroupsTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private int run(String password, File out) throws Exception
    {
        // The arguments are positional: report path, user, password, then the data directory.
        return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
            gettamgroups.class.getName(), out.getPath(), "sec_master", password, new File("../config/uis/pd").getCanonicalPath())
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
    }

    @Test
    public void writesTheReport() throws Exception
    {
        File out = tmp.newFile("tam.cfg");
        // 4000 zero bytes prefill the file, so output that does not truncate leaves a tail and the
        // comparison fails.
        Files.write(out.toPath(), new byte[4000]);
        assertEquals(0, run("secret", out));
        assertEquals(new String(Files.readAllBytes(new File(getClass().getResource("/tam.cfg").toURI()).toPath())),
            new String(Files.readAllBytes(out.toPath())));
    }

    /** The report file is opened before the login, so it is left empty. */
    @Test
    public void wrongPasswordFailsCleanly() throws Exception
    {
        File out = new File(tmp.getRoot(), "tam.cfg");
        assertEquals(1, run("wrong", out));
        // Checks the length rather than existence, because the file is there but must hold
        // nothing.
        assertEquals(0, out.length());
    }
}
