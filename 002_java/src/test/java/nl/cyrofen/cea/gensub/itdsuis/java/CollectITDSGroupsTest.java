/*
 * Starts one in-memory LDAP directory for the whole class, loaded from the itds.ldif sample and
 * listening on a free loopback port. CollectITDSGroups.main then runs in a separate JVM, with
 * host, port, credentials and output file in one ~Key?value argument string. Success must exit 0
 * and write exactly the itds.cfg resource, even over a longer old file. A wrong password must exit
 * 1 and leave no file behind.
 */
package nl.cyrofen.cea.gensub.itdsuis.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/** Runs the collector's main in its own JVM against an in-memory directory holding Server/config/uis/itds.ldif. */
public class CollectITDSGroupsTest
{
    private static InMemoryDirectoryServer s_server;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startDirectory() throws Exception
    {
        // The directory accepts entries only under these three base DNs.
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("cn=configuration", "cn=ibmpolicies", "o=sample");
        // A null schema turns off schema checking, so the LDIF entries load as they are.
        config.setSchema(null);
        // Only cn=root with password secret can bind; the wrong-password test depends on this.
        config.addAdditionalBindCredentials("cn=root", "secret");
        // Port 0 lets the system choose a free port, which getListenPort reads back when the
        // arguments are built.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        s_server = new InMemoryDirectoryServer(config);
        // true clears any existing entries before the import; the path is relative to the working
        // folder.
        s_server.importFromLDIF(true, "../config/uis/itds.ldif");
        s_server.startListening();
    }

    @AfterClass
    public static void stopDirectory()
    {
        // true also closes connections that are still open.
        s_server.shutDown(true);
    }

    private int run(String password, File out) throws Exception
    {
        // The child runs with this JVM and class path. Its output is discarded and its exit code
        // returned, so only the code and the written file are checked.
        return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
            CollectITDSGroups.class.getName(), "~LDAPHost?127.0.0.1~LDAPPort?" + s_server.getListenPort(),
            "~UserName?cn=root~Password?" + password + "~Filename?" + out)
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
    }

    /** Over a longer old file (truncated); the missing member cn=Gone leaves John paired with his own DN. */
    @Test
    public void writesTheGroupingFile() throws Exception
    {
        File out = tmp.newFile("itds.cfg");
        // 4000 zero bytes prefill the file, so output that does not truncate leaves a tail and the
        // comparison fails.
        Files.write(out.toPath(), new byte[4000]);
        assertEquals(0, run("secret", out));
        assertEquals(new String(Files.readAllBytes(new File(getClass().getResource("/itds.cfg").toURI()).toPath())),
            new String(Files.readAllBytes(out.toPath())));
    }

    @Test
    public void wrongPasswordFailsCleanly() throws Exception
    {
        // The file is not created beforehand, so exists() shows whether the collector wrote
        // anything.
        File out = new File(tmp.getRoot(), "itds.cfg");
        assertEquals(1, run("wrong", out));
        assertFalse(out.exists());
    }
}
