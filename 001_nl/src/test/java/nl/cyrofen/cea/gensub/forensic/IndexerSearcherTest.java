/*
 * Runs Indexer once over the two sample depot chunks into a temporary folder, then checks the
 * folder tree it leaves and what Searcher prints for various queries. The index path is a static
 * field set in the @BeforeClass method, and every test reads that same index. Both mains print to
 * System.out, so stdout swaps in a buffer around each call. search keeps only the lines that start
 * with "[lc=", which are the printed events. The last test checks MergingIndexer's stop flag
 * without running it.
 */
package nl.cyrofen.cea.gensub.forensic;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nl.cyrofen.cea.gensub.generating.model.GensubIniPlatforms;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Indexer on the two sample chunks of the depot (Server/depot/demo.1, one day each), then Searcher
 * on that index, both through their mains.
 */
public class IndexerSearcherTest {

    /**
     * Set once by indexTheSampleChunks before any test runs; each test finds the index under this
     * folder.
     */
    private static File idx;

    /**
     * System.out is replaced by an autoflushing buffer while job runs. The finally block restores
     * the previous stream even when job throws, so a failing main does not leave later tests
     * printing into a lost buffer.
     */
    private static String stdout(Runnable job) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            job.run();
        } finally {
            System.setOut(old);
        }
        return out.toString();
    }

    @BeforeClass
    public static void indexTheSampleChunks() throws Exception {
        // The proxy given here returns null for every lpi and sublog it is asked about, and it is
        // in place before Indexer.main runs.
        GensubIniPlatforms.setCSProxy((lpi, sublog) -> null); // gsl#1 of gensub.ini
        // The index goes into an "idx" subfolder of a fresh temporary directory, so each run
        // starts without an earlier index.
        idx = new File(Files.createTempDirectory("forensic").toFile(), "idx");
        // The first argument is the index root and the rest are the chunks, given as paths
        // relative to the working directory. The printed output is dropped; the tests use only the
        // index on disk.
        stdout(() -> Indexer.main(new String[] {idx.getPath(), "../depot/demo.1/mon0", "../depot/demo.1/tue0"}));
    }

    /** The events Searcher prints for the query. */
    private static List<String> search(String query) {
        List<String> events = new ArrayList<>();
        // Header lines, counts and the no-results message do not start with "[lc=" and are
        // skipped.
        for (String line : stdout(() -> Searcher.main(new String[] {idx.getPath(), query})).split("\n")) {
            if (line.startsWith("[lc=")) events.add(line);
        }
        return events;
    }

    @Test
    public void treeIndexPerDayServerAndSourceWithTheTimesOfItsEvents() throws Exception {
        // The tree is day folder, then one folder per server, then one folder per source; the
        // first chunk's day must hold exactly one server.
        File[] servers = new File(idx, "20240301").listFiles();
        assertEquals(1, servers.length);
        // Besides the per-day indexes, "meta" holds a lucene index for each server.
        assertTrue(new File(idx, "meta/" + servers[0].getName() + "/segments").exists());
        assertTrue(new File(idx, "20240302/" + servers[0].getName() + "/demo.1/segments").exists());
        // The reader is closed before the asserts; the Document read from it remains usable
        // afterwards.
        IndexReader ir = IndexReader.open(new File(servers[0], "demo.1"));
        Document doc = ir.document(0);
        ir.close();
        // Each document keeps the first and last event times of its chunk as day/time strings, and
        // the chunk path exactly as it was passed to Indexer.
        assertEquals("20240301/09:00:00", doc.get(Indexer.START_TIME));
        assertEquals("20240301/11:30:00", doc.get(Indexer.END_TIME));
        assertEquals("../depot/demo.1/mon0", doc.get(Indexer.CHUNKNAME));
    }

    @Test
    public void fieldQueryFindsTheEventsOfBothChunks() {
        List<String> events = search("user:alice");
        assertEquals(2, events.size());
        // The expected text is built with Date.toString in the default time zone, just as the
        // printed event is, so the check holds in any zone. The first chunk's event comes before
        // the second's.
        assertTrue(events.get(0).contains("platformeventtime=" + new Date(1709283600000L) + ","));
        assertTrue(events.get(1).contains("platformeventtime=" + new Date(1709367300000L) + ","));
        for (String event : events) assertTrue(event, event.contains("user=alice,"));
    }

    @Test
    public void phraseMatchesConsecutiveWords() {
        // The lowercase phrase matches "Failed password", so case does not count.
        List<String> events = search("\"failed password\"");
        assertEquals(3, events.size());
        for (String event : events) assertTrue(event, event.contains("message=Failed password for "));
        // Reversing the words gives nothing, so the phrase must be consecutive and in order.
        assertEquals(3, search("message:\"failed password\"").size());
        assertEquals(0, search("message:\"password failed\"").size());
    }

    @Test
    public void wildcardMatchesThePrefix() {
        List<String> events = search("host:web0*");
        assertEquals(5, events.size());
        for (String event : events) assertTrue(event, event.contains("host=web0"));
        assertEquals(2, search("host:web0* AND from:10.0.0.7").size());
    }

    @Test
    public void nothingForATermThatIsNotThere() {
        assertEquals(0, search("user:mallory").size());
        // A bare term with no hits prints this message instead of any event lines.
        assertTrue(stdout(() -> Searcher.main(new String[] {idx.getPath(), "mallory"})).contains("No results found for query"));
    }

    @Test
    public void stoppingTheMergingIndexerStopsItsOwnBoundaryLoop() {
        // Only the stop flag is checked here; the indexer is never started.
        MergingIndexer mi = new MergingIndexer(new Searcher("alice"));
        mi.requestStop();
        assertTrue(mi.stoprequested());
    }
}
