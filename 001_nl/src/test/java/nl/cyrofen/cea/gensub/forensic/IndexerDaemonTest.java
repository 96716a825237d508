package nl.cyrofen.cea.gensub.forensic;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import nl.cyrofen.cea.gensub.generating.model.GensubIniPlatforms;
import nl.cyrofen.rdbms.Rdbms;
import nl.cyrofen.rdbms.RdbmsFactory;
import nl.cyrofen.util.IniProperties;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.Lock;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * IndexerDaemon X on a copy of the install (run/, log/, depot/ with the two sample chunks) and the
 * CLMDB tables of Server/config/clmdb.sql on the database stand-in, run in its own JVM and stopped
 * by the test.
 */
public class IndexerDaemonTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File d_run;
    private Process d_daemon;
    private Lock d_busy;

    /** The CLMDB tables on the stand-in in dbdir, as README makes them. */
    static void createClmdb(File dbdir) throws Exception {
        // Set before any Rdbms call. The SQL path, like the other relative paths of these tests,
        // is resolved against the working folder.
        System.setProperty("standin.dbdir", dbdir.getPath());
        IniProperties.setFilename("gensub.ini");
        Rdbms rdbms = RdbmsFactory.getRdbms("LOCALDB2");
        rdbms.openConnection("DB2ADMIN", "db2admin");
        rdbms.changeDatabase("CLMDB");
        rdbms.execute(new String(Files.readAllBytes(new File("../config/clmdb.sql").toPath()), "UTF-8"));
        rdbms.closeConnection();
    }

    @Before
    public void install() throws Exception {
        // start passes this database folder on to the daemon, so createClmdb must run before any
        // start.
        createClmdb(tmp.newFolder("db"));
        d_run = tmp.newFolder("run");
        // The daemon, run in run/, writes log/IndexerDaemon.X.log beside it, and the test reads
        // that file.
        tmp.newFolder("log");
        for (String f : new String[] {"gensub.ini", "blrec.idx", "blrec.val", "demo.gsl"})
            Files.copy(new File(f).toPath(), new File(d_run, f).toPath());
        // Each '1' file is copied before its '0' chunk; the waits look only at the '0' chunks.
        for (String f : new String[] {"mon1", "mon0", "tue1", "tue0"})
            drop(f, f);
    }

    @After
    public void reset() throws Exception {
        // Kills a daemon left by a failed test, and waits so it is gone before the temporary
        // folder is removed.
        if (d_daemon != null)
            d_daemon.destroyForcibly().waitFor();
        if (d_busy != null)
            d_busy.release();
        System.clearProperty("standin.dbdir");
        IniProperties.setFilename("gensub.ini");
        // Restores the static settings that createClmdb and construct change, so later tests in
        // this JVM start from gensub.ini.
        GensubIniPlatforms.setCSProxy((lpi, sublog) -> null);
    }

    /** Copies a sample chunk file of Server/depot into the depot under the name chunk. */
    private void drop(String from, String chunk) throws Exception {
        // The depot sits beside run/, so the daemon names a chunk ../depot/demo.1/<chunk>, which
        // is the name info looks for.
        File to = new File(tmp.getRoot(), "depot/demo.1/" + chunk);
        to.getParentFile().mkdirs();
        Files.copy(new File("../depot/demo.1/" + from).toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Runs IndexerDaemon.main and, as a short interval, wakes its thread each time it sleeps
     * between two passes.
     */
    public static class ShortPasses {
        public static void main(String[] args) throws Exception {
            // IndexerDaemon.main runs on its own thread so this one can keep waking it.
            Thread main = new Thread(() -> IndexerDaemon.main(args));
            main.setDaemon(true);
            main.start();
            for (;;) {
                // Every 200 ms, any thread with IndexerDaemon.run third on its stack is
                // interrupted, cutting short its wait for the next pass. The loop never ends: the
                // process stops only when the test destroys it.
                Thread.sleep(200);
                for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
                    StackTraceElement[] stack = t.getValue();
                    if (stack.length > 2 && stack[2].getClassName().equals(IndexerDaemon.class.getName())
                            && stack[2].getMethodName().equals("run"))
                        t.getKey().interrupt();
                }
            }
        }
    }

    /** Writes Server/run/gensub.ini to ini with these [Indexer] settings. */
    private static void settings(File ini, String indexer) throws Exception {
        String settings = new String(Files.readAllBytes(new File("gensub.ini").toPath()), "UTF-8");
        // Only the exact line "indexroot = idx" ending in \n is replaced; without it the settings
        // are written back unchanged.
        Files.write(ini.toPath(), settings.replace("indexroot = idx\n", indexer).getBytes("UTF-8"));
    }

    private void start(String indexer) throws Exception {
        settings(new File(d_run, "gensub.ini"), indexer);
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), ShortPasses.class.getName(), "X");
        // System properties do not reach the child JVM, so the database folder goes as an
        // environment variable.
        pb.environment().put("STANDIN_DBDIR", System.getProperty("standin.dbdir"));
        // Output is appended, so out.txt keeps what both daemons print across a restart.
        d_daemon = pb.directory(d_run).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File(d_run, "out.txt"))).start();
    }

    private void stop() throws Exception {
        // This is a plain destroy, and waitFor ensures the daemon is gone before the test goes on.
        // Clearing the field stops reset from killing it again.
        d_daemon.destroy();
        d_daemon.waitFor();
        d_daemon = null;
    }

    /** The chunk info document of a depot chunk in the daemon's meta index, or null. */
    private Document info(String chunk) {
        try {
            // Any failure, such as reading while the daemon writes, counts as not found, so await
            // tries again.
            IndexReader ir = IndexReader.open(new File(d_run, "idx/meta/7"));
            try {
                for (int i = 0; i < ir.maxDoc(); i++)
                    if (!ir.isDeleted(i) && ("../depot/demo.1/" + chunk).equals(ir.document(i).get("chunk name")))
                        return ir.document(i);
            } finally {
                ir.close();
            }
        } catch (Exception whileTheDaemonWrites) {
        }
        return null;
    }

    private boolean indexed(String chunk, String md5) {
        Document doc = info(chunk);
        // A null md5 accepts any GSL checksum.
        return doc != null && "Indexed".equals(doc.get("STATUS")) && (md5 == null || md5.equals(doc.get("md51")));
    }

    private void await(String what, BooleanSupplier done) throws Exception {
        // Polls every 200 ms and fails after 90 seconds.
        for (long end = System.currentTimeMillis() + 90000; !done.getAsBoolean(); Thread.sleep(200))
            assertTrue("waiting for " + what, System.currentTimeMillis() < end);
    }

    /** The commands in the daemon's command store. */
    private List<?> store() {
        // Returns null while the file is missing or half written; the callers read it again on the
        // next poll.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(d_run, "IndexerDaemon.7.cmd")))) {
            return (List<?>) in.readObject();
        } catch (Exception whileTheDaemonWrites) {
            return null;
        }
    }

    private static boolean holds(List<?> commands, String chunk) {
        for (Object c : commands)
            if (c instanceof IndexingCommand && ((Command) c).getChunk().getName().equals(chunk))
                return true;
        return false;
    }

    @Test
    public void indexesTheDepotNewChunksAndChangedGslAndRecoversItsCommandsAfterARestart() throws Exception {
        // New chunks and changed GSL files on every pass (an interval other than minute, hour or
        // day checks the GSL files on every pass).
        start("indexroot = idx\nchunks_time_interval = 0\ngsl_time_interval = every pass\n");
        await("the two chunks", () -> indexed("mon0", null) && indexed("tue0", null));
        assertTrue(new File(d_run, "idx/20240301/7/demo.1/segments").exists());
        assertTrue(new File(d_run, "idx/20240302/7/demo.1/segments").exists());
        String md5 = info("mon0").get("md51");

        drop("tue1", "wed1");
        drop("tue0", "wed0");
        await("the chunk dropped in later", () -> indexed("wed0", null));

        File gsl = new File(d_run, "demo.gsl");
        Files.write(gsl.toPath(), "# changed\n".getBytes(), StandardOpenOption.APPEND);
        // This is the checksum the daemon must store in md51 once it re-indexes with the changed
        // file.
        String changed = new MD5Check().getMD5Summ(gsl);
        assertNotEquals(md5, changed);
        // Passes that come while a chunk is re-indexed queue it again: wait until the store is empty.
        await("re-indexing with the changed GSL", () -> indexed("mon0", changed) && indexed("tue0", changed)
              && indexed("wed0", changed) && store() != null && store().isEmpty());

        String log = new String(Files.readAllBytes(new File(tmp.getRoot(), "log/IndexerDaemon.X.log").toPath()));
        assertFalse(log, log.contains(" failed:"));

        // The meta index is busy (locked by another writer) when the next chunk comes: its command
        // stays in the store, and the daemon is stopped.
        d_busy = FSDirectory.getDirectory(new File(d_run, "idx/meta/7"), false).makeLock("write.lock");
        // obtain fails while the daemon holds the lock, so it is retried until this test gets it.
        await("the meta index", () -> { try { return d_busy.obtain(); } catch (Exception e) { return false; } });
        drop("mon1", "thu1");
        drop("mon0", "thu0");
        // Exactly one command, for thu0, which the daemon keeps because the meta index is locked.
        await("the stored command", () -> store() != null && store().size() == 1 && holds(store(), "thu0"));
        // The daemon is stopped with the lock still held, so the chunk is left only in the command
        // store.
        stop();
        d_busy.release();
        d_busy = null;
        assertFalse(indexed("thu0", null));

        // Restarted with the shipped settings, whose first look into the depot is a minute away:
        // only the command store has the chunk indexed before that.
        start("indexroot = idx\n");
        await("the recovered command", () -> indexed("thu0", null) && store() != null && store().isEmpty());
        String out = new String(Files.readAllBytes(new File(d_run, "out.txt").toPath()));
        // This line shows the chunk came from the store, not from a look into the depot.
        assertTrue(out, out.contains("CommandStore: recovered 1 commands from IndexerDaemon.7.cmd"));
    }

    /** The daemon as main makes it, with these [Indexer] settings. */
    private void construct(String indexer) throws Exception {
        File ini = new File(tmp.getRoot(), "gensub.ini");
        settings(ini, indexer);
        IniProperties.setFilename(ini.getPath());
        new IndexerDaemon("X");
    }

    @Test
    public void gslStartTimeDefaultsForMinuteAndHourIntervals() throws Exception {
        construct("indexroot = idx\ngsl_time_interval = minute\n");
        construct("indexroot = idx\ngsl_time_interval = hour\n");
    }
}
