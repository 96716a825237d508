/*
 * Runs GetWASGroups.main in a separate JVM and checks its exit code and the grouping file it
 * writes. The registry file the admin client serves is passed through the standin.was.registry
 * system property. One test compares the output with the was.cfg resource. One appends a role
 * granted only to a group and checks the block written for it. One checks that a wrong password
 * exits 1 without creating the file.
 */
package nl.cyrofen.cea.gensub.iwasuis.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the collector's main in its own JVM against the admin client stand-in serving Server/config/uis/was-registry.txt. */
public class GetWASGroupsTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private int run(String password, File out) throws Exception
    {
        // Uses the registry under config, resolved from the working folder.
        return run(new File("../config/uis/was-registry.txt"), password, out);
    }

    private int run(File registry, String password, File out) throws Exception
    {
        // The child runs with this JVM and class path, with host, port and user fixed. Its output
        // is discarded and only the exit code comes back.
        return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dstandin.was.registry=" + registry.getPath(),
            "-cp", System.getProperty("java.class.path"),
            GetWASGroups.class.getName(), "-host", "localhost", "-port", "8880", "-username", "wasadmin", "-password", password,
            "-chunk", out.getPath(), "-propsfile", "none")
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
    }

    /** Over a longer old file, which must be truncated. */
    @Test
    public void writesTheGroupingFile() throws Exception
    {
        File out = tmp.newFile("was.cfg");
        // 4000 zero bytes prefill the file, so output that does not truncate leaves a tail and the
        // comparison fails.
        Files.write(out.toPath(), new byte[4000]);
        assertEquals(0, run("secret", out));
        assertEquals(new String(Files.readAllBytes(new File(getClass().getResource("/was.cfg").toURI()).toPath())),
            new String(Files.readAllBytes(out.toPath())));
    }

    @Test
    public void aRoleGivenOnlyToGroupsGetsItsOwnHeading() throws Exception
    {
        File registry = tmp.newFile("was-registry.txt");
        // The appended line grants the Operator role to group ops and to no user.
        Files.write(registry.toPath(), (new String(Files.readAllBytes(new File("../config/uis/was-registry.txt").toPath()))
            + "role Operator ops\n").getBytes());
        File out = new File(tmp.getRoot(), "was.cfg");
        assertEquals(0, run(registry, "secret", out));
        // That role gets its own block, Operator role, after the last user match, with membership
        // of ops group as its only rule.
        assertTrue(new String(Files.readAllBytes(out.toPath())).endsWith(
            "  match logonname \"userfile/alice\"\n}\n\"Operator role\"\n{\n  in src_group \"ops group\"\n}\n"));
    }

    @Test
    public void wrongPasswordFailsCleanly() throws Exception
    {
        // The file is not created beforehand, so exists() shows whether anything was written.
        File out = new File(tmp.getRoot(), "was.cfg");
        assertEquals(1, run("wrong", out));
        assertFalse(out.exists());
    }
}
