/*
 * Indexes the two sample chunks, points the Indexer settings at that index through the "Indexer"
 * system property, and runs SearchManager.main for alice and then bob. It then checks the summary
 * printed for each search. The @After method undoes each global the test changes, so later tests
 * start from defaults. These globals are the static searchFactory field (cleared by reflection),
 * the system properties, the ini filename, the working folder and the proxy.
 */
package nl.cyrofen.cea.gensub.forensic;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

import nl.cyrofen.cea.gensub.generating.model.GensubIniPlatforms;
import nl.cyrofen.util.IniProperties;
import nl.cyrofen.util.inifile.GensubContext;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * SearchManager alice "[bob]" through its main, on an index of the two depot sample chunks, with
 * the GSL names from the CLMDB tables on the database stand-in and the credentials of the blrec
 * store.
 */
public class SearchManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void reset() throws Exception {
        // searchFactory is a private static field. Setting it to null keeps a value built in this
        // test from reaching the next one.
        Field factory = SearchFactory.class.getDeclaredField("searchFactory");
        factory.setAccessible(true);
        factory.set(null, null);
        System.clearProperty("Indexer");
        System.clearProperty("standin.dbdir");
        IniProperties.setFilename("gensub.ini");
        GensubContext.setWorkingFolder("");
        GensubIniPlatforms.setCSProxy((lpi, sublog) -> null);
    }

    @Test
    public void printsTheSummaryPerSourceAndTheEventsOfEachTerm() throws Exception {
        // The IndexerDaemonTest helper fills a fresh db folder with the CLMDB tables that the
        // searches read GSL names from.
        IndexerDaemonTest.createClmdb(tmp.newFolder("db"));
        File idx = tmp.newFolder("idx");
        File settings = tmp.newFile("indexer.props");
        // Backslashes would act as escapes in the properties text, so Windows paths are written
        // with forward slashes.
        Files.write(settings.toPath(), ("indexroot=" + idx.getPath().replace('\\', '/') + "\n").getBytes());
        // The files the system property Indexer names override [Indexer] of gensub.ini.
        System.setProperty("Indexer", settings.getPath());
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            Indexer.main(new String[] {idx.getPath(), "../depot/demo.1/mon0", "../depot/demo.1/tue0"});
            // The indexing output is discarded, so only the search output is matched below.
            out.reset();
            SearchManager.main(new String[] {"alice", "[bob]"});
        } finally {
            System.setOut(old);
        }
        String text = out.toString();
        // The output is split at the two "First level search" headers; alice's part runs up to
        // bob's header.
        String alice = text.substring(text.indexOf("First level search: alice"), text.indexOf("First level search: bob"));
        String bob = text.substring(text.indexOf("First level search: bob"));
        // For alice, the summary lists one source where one block was found, two of two, and then
        // two events, with no stop message.
        assertTrue(alice, alice.matches("(?s).*\\*\\*\\*\\*Summary\\*\\*\\*\\*\\*\n\\S+:1 blocks found 2 of 2.*Found 2 events\\..*"));
        assertFalse(alice, alice.contains("Search is stopping"));
        // For bob, one of one block is found and the search reports stopping. It still finds two
        // events and ends with final state 0.
        assertTrue(bob, bob.matches("(?s).*\\S+:1 blocks found 1 of 1.*Search is stopping\nFound 2 events\\..*Final state\\*\\*\\*\\*\\*0\n.*"));
    }
}
