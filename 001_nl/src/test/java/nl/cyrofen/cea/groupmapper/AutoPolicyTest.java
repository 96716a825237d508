/*
 * Runs AutoPolicy.main with a chunk list file and a target folder, then checks the grouping files
 * it writes under platform and host names. With a timestamp as the third argument and no chunks,
 * it copies a stored automatic set instead. Exit codes are checked in a child JVM. Paths such as
 * ../config and ../bin are relative to the working directory, so the tests must run from a folder
 * beside them.
 */
package nl.cyrofen.cea.groupmapper;

import static org.junit.Assert.*;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Date;

import org.junit.Test;

import nl.cyrofen.cea.chunk.ChunkHeader;
import nl.cyrofen.cea.chunk.SubLog;

/** AutoPolicy writes the automatic grouping set from grouping chunks, or copies a stored one. */
public class AutoPolicyTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own temp folder.
     */
    private final File dir = tempDir();

    /**
     * A field initializer cannot throw a checked exception here, so the IOException is wrapped.
     */
    private static File tempDir() {
        try {
            return Files.createTempDirectory("autopolicy").toFile();
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** A grouping chunk as an agent sends it: Option1 names the grouping, the sublog holds it. */
    static File groupingChunk(File dir, String name, String option1, String text) throws Exception {
        ChunkHeader chunk = new ChunkHeader("host1", "unix", new Date(0), new Date(1000), new File(dir, name).getPath());
        chunk.setProperty("Option1", option1);
        SubLog sublog = chunk.createSubLog("5.4.3.2.1.0.13.1");
        // The header is written before the sublog data. The returned path, the name with 0
        // appended, is what goes into the list.
        chunk.writeHeader();
        try (OutputStream out = sublog.openOutputStream()) {
            out.write(text.getBytes("ISO-8859-1"));
        }
        return new File(dir, name + "0");
    }

    private File list(String... chunks) throws Exception {
        File list = new File(dir, "chunks.lst");
        // One path per line with no trailing newline; called with no arguments, it writes an empty
        // list.
        Files.write(list.toPath(), String.join("\n", chunks).getBytes());
        return list;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void writesOneCfgPerPlatformAndMachine() throws Exception {
        // null.props is removed first so that the last assert reflects this run only.
        new File("null.props").delete();
        File shipped = new File("../config/grouping/chunks/GRPHOST0");
        // A second chunk from the same platform and host as the shipped one, holding one non-ASCII
        // character.
        File second = groupingChunk(dir, "GRPSECO", "unix_group.cfg", "[SourceGroup]\n\"Op\u00e9rateurs\"\n");
        File todir = new File(dir, "policy");
        AutoPolicy.main(new String[] {list(shipped.getAbsolutePath(), second.getPath()).getPath(), todir.getPath()});

        assertTrue(read(new File(todir, "unix/host1.cfg")).contains("\"Operators\""));
        // the same machine again gets a counter; the chunk's ISO-8859-1 becomes UTF-8
        assertEquals("[SourceGroup]\n\"Op\u00e9rateurs\"\n", read(new File(todir, "unix/host11.cfg")));
        // no user policy section: nothing stored for it
        assertFalse(new File("null.props").exists());
    }

    @Test
    public void copiesTheNewestAutomaticSetAtTheDate() throws Exception {
        File todir = new File(dir, "policy");
        // Without a timestamp and with no chunks, nothing is written and the target folder is not
        // even created.
        AutoPolicy.main(new String[] {list().getPath(), todir.getPath()});
        assertFalse(todir.exists());
        AutoPolicy.main(new String[] {list().getPath(), todir.getPath(), "20060101000000"});
        assertEquals(read(new File("../config/grouping/automatic/20000101000000/unix/host1.cfg")),
            read(new File(todir, "unix/host1.cfg")));
    }

    @Test
    public void exitsWithItsCodes() throws Exception {
        File bad = groupingChunk(dir, "GRPBADO", "unix.cfg", "");
        // An Option1 of unix.cfg gives 202; a list without a target folder gives 59.
        assertEquals(202, run(list(bad.getPath()).getPath(), new File(dir, "policy").getPath()));
        assertEquals(59, run(list().getPath()));
    }

    /** Runs AutoPolicy in its own JVM from Server/bin, as its users do. */
    private static int run(String... args) throws Exception {
        String[] command = new String[args.length + 4];
        command[0] = System.getProperty("java.home") + "/bin/java";
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = AutoPolicy.class.getName();
        System.arraycopy(args, 0, command, 4, args.length);
        // waitFor returns the child's exit value; its output is dropped.
        return new ProcessBuilder(command).directory(new File("../bin")).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
    }
}
