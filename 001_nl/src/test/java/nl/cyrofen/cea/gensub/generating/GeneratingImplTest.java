/*
 * Builds a GeneratingImpl wired as the mapper wires it: a GemDbStateService, a BcpWriter into a
 * temporary folder, and the unix grouping read from a GEM database folder that GemEvents.gemdb
 * prepares. It feeds in items and checks the bcp mapping files and the events the analyzer
 * receives. The first test checks that repeated items are written once and carry their groups. The
 * second lowers keylimit so items move out of memory into the state folder's file, then checks
 * that they come back as equal references. IniProperties is reset before and after each test
 * because the second test adds an extra ini file.
 */
package nl.cyrofen.cea.gensub.generating;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nl.cyrofen.cea.gensub.database.BcpWriter;
import nl.cyrofen.cea.gensub.generating.gemdbstate.GemDbStateService;
import nl.cyrofen.cea.gensub.generating.grouping.GroupingImpl;
import nl.cyrofen.cea.gensub.generating.model.EventInfo;
import nl.cyrofen.cea.gensub.generating.model.GemDimension;
import nl.cyrofen.cea.gensub.generating.model.GemGroup;
import nl.cyrofen.cea.gensub.generating.model.GemMeta;
import nl.cyrofen.cea.gensub.generating.model.GemTable;
import nl.cyrofen.cea.gensub.generating.model.GensubIniPlatforms;
import nl.cyrofen.cea.gensub.generating.model.Reference;
import nl.cyrofen.util.IniProperties;

/**
 * GeneratingImpl set up as SubMapper sets it up (state, bcp writer, the platform's grouping from
 * the GEM database folder), fed the items the GML functions create.
 */
public class GeneratingImplTest {

    /**
     * A fresh folder per test holds the gemdb copy, the bcp output and the state.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The following fields are set by generating() and read by rows() and the asserts.
     */
    File d_gemdb;
    File d_bcp;
    BcpWriter d_database;
    /**
     * Collects every EventInfo the state hands to its analyzer, in arrival order.
     */
    GemEvents.Recorder d_analyzer = new GemEvents.Recorder();

    /**
     * Running both before and after means an ini list left by the keylimit test cannot reach
     * another test.
     */
    @Before
    @After
    public void resetIni() {
        IniProperties.setFilenames(null);
        IniProperties.resetIniFile();
    }

    /**
     * Call at most once per test, because tmp.newFolder throws when "gemdb" or "bcp" already
     * exists. The grouping is read from the copied folder for platform "unix".
     */
    GeneratingImpl generating(GemDbStateService state) throws Exception {
        GensubIniPlatforms.setFilename("gensub.ini");
        d_gemdb = GemEvents.gemdb(tmp.newFolder("gemdb"));
        d_bcp = tmp.newFolder("bcp");
        // The tests read the bcp files only after finish() has been called.
        d_database = new BcpWriter(d_bcp + File.separator);
        d_database.init();
        state.setAnalyzer(d_analyzer);
        GeneratingImpl generating = new GeneratingImpl();
        generating.setState(state);
        generating.setDatabase(d_database);
        generating.setGrouping(GroupingImpl.newGrouper("unix", d_gemdb.getPath()));
        return generating;
    }

    String rows(String table) throws Exception {
        // Reads one table's mapping file as UTF-8 and trims the trailing newline. Each line is one
        // row of comma-terminated values.
        return new String(Files.readAllBytes(new File(d_bcp, table + ".bcp.mapping").toPath()), "UTF-8").trim();
    }

    @Test
    public void anEventWritesEachRowOnceWithItsGroupsAndReachesTheAnalyzer() throws Exception {
        GemDbStateService state = new GemDbStateService(tmp.newFolder("state").getPath());
        GeneratingImpl g = generating(state);
        Map details = new HashMap();
        details.put("terminal", "tty1");
        details.put("logontime", new Date(1000));
        // Both events share host, user and event type. The second carries only the terminal
        // detail, not logontime.
        Reference first = GemEvents.event(g, "host1", "root", "Logon", new Date(60000), details);
        Map again = new HashMap();
        again.put("terminal", "tty1");
        Reference second = GemEvents.event(g, "host1", "root", "Logon", new Date(120000), again);

        // a second create of an item gives the first one's reference, grouped
        Reference unix = g.create(new GemTable.PlatformType("unix"));
        Reference host = g.create(new GemDimension.Platform("host1", unix));
        // Creating an equal item again returns the very same Reference object instead of a new
        // row.
        assertSame(host, g.create(new GemDimension.Platform("host1", unix)));
        assertEquals("[Servers:10]", host.asDimension().getGroups().toString());
        assertEquals(10, host.asDimension().getSignificance());
        // Two events used indexes 1 and 2, so the next one is 3.
        assertEquals(3, g.getNextEvent().getIndex());
        // finish writes out the buffered rows before the files are read.
        d_database.finish();

        // Each dimension row appears once with index 1, despite two events and the extra creates
        // above.
        assertEquals("1,'host1',1,", rows("gem_platform"));
        assertEquals("1,'Servers',10,", rows("gem_platformgroup"));
        assertEquals("1,1,", rows("gem_platformmember"));
        assertEquals("1,'Servers',10,", rows("gem_origingroup"));
        assertEquals("1,1,", rows("gem_targetmember"));
        assertEquals("1,'root','root',", rows("gem_source"));
        assertEquals("1,'Admins',10,", rows("gem_sourcegroup"));
        assertEquals("1,'role','admin',", rows("gem_aspect"));
        assertEquals("1,1,", rows("gem_sourceaspectmember"));
        assertEquals("1,'Logons',10,", rows("gem_eventtypegroup"));
        assertEquals("1,'UTC','UTC',0,0,", rows("gem_timezone"));
        assertEquals("1,'unix',1,", rows("gem_stream"));
        // Event times of 60000 and 120000 ms are written as one and two minutes past the epoch.
        // All dimension columns point at row 1.
        assertEquals("1,'1970-1-1 0:1:0.000',1,1,1,1,1,1,1,1,0,0,0,1,\n"
            + "2,'1970-1-1 0:2:0.000',1,1,1,1,1,1,1,1,0,0,0,1,", rows("gem_event"));
        // The shared terminal=tty1 detail is one row that both events reference. The logontime
        // Date(1000) becomes a time detail one second past the epoch, linked only to the first
        // event.
        assertEquals("1,'terminal','tty1',", rows("gem_eventdetail"));
        assertEquals("1,1,\n2,1,", rows("gem_eventdetailmember"));
        assertEquals("1,'logontime','1970-1-1 0:0:1.000',", rows("gem_timedetail"));
        assertEquals("1,1,", rows("gem_timedetailmember"));
        // Both events are members of chunk 1.
        assertEquals("1,1,1,1,\n2,1,1,1,", rows("gem_chunkmember"));

        // The analyzer received both events in creation order. getGroups is indexed by the GemMeta
        // constants, and the source aspect comes from the grouping.
        assertEquals(2, d_analyzer.events.size());
        EventInfo info = d_analyzer.events.get(0);
        assertEquals(first.getIndex(), info.getEvent().getIndex());
        assertEquals(second.getIndex(), d_analyzer.events.get(1).getEvent().getIndex());
        assertEquals("[Admins:10]", info.getGroups()[GemMeta.SOURCE_GROUP].toString());
        assertEquals("[Servers:10]", info.getGroups()[GemMeta.TARGET_GROUP].toString());
        assertEquals("[Logons:10]", info.getGroups()[GemMeta.EVENT_GROUP].toString());
        assertEquals("{role=admin}", info.getSource().getAspects().toString());
    }

    @Test
    public void withASmallKeylimitItemsSwapToTheJdbmFileAndComeBack() throws Exception {
        File ini = tmp.newFile("keylimit.ini");
        try (FileWriter w = new FileWriter(ini)) {
            // Sets keylimit to 3 in the [SubMapper] section, read after gensub.ini in the list
            // below.
            w.write("[SubMapper]\nkeylimit = 3\n");
        }
        IniProperties.setFilenames(Arrays.asList(new File("gensub.ini"), ini));
        File statedir = tmp.newFolder("state");
        GemDbStateService state = new GemDbStateService(statedir.getPath());
        GeneratingImpl g = generating(state);

        Reference unix = g.create(new GemTable.PlatformType("unix"));
        Reference host1 = g.create(new GemDimension.Origin("host1", unix));
        // With the platform type and five origins, more items exist than keylimit allows, so some
        // are written to the state folder's "gemitems" file.
        for (int i = 2; i <= 5; i++) {
            g.create(new GemDimension.Origin("host" + i, unix));
        }
        assertTrue(new File(statedir, "gemitems").length() > 0);

        // Creating host1 again gives a Reference equal to the first but holding a different item
        // object, read back from the file.
        Reference restored = g.create(new GemDimension.Origin("host1", unix));
        assertEquals(host1, restored);
        assertNotSame(host1.getItem(), restored.getItem());
        GemGroup servers = state.getReference(new GemGroup.Origin("Servers")).asGroup();
        // The restored item points at the same Servers group object the state holds and at the
        // live unix type item, not at copies.
        assertSame(servers, restored.asDimension().getGroups().iterator().next());
        assertSame(unix.getItem(), restored.asOrigin().type().getItem());
        d_database.finish();
        // There are still five origin rows, so the restore did not write host1 a second time.
        assertEquals(5, rows("gem_origin").split("\n").length);
    }
}
