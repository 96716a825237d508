/*
 * Builds the event path that SubMapper.blow sets up: a GeneratingImpl with a GemDbStateService
 * whose analyzer combines Esa with the recorder d_events, a BcpWriter into a temporary folder, and
 * the unix grouper over a folder prepared by GemEvents.gemdb. Tests send events through
 * GemEvents.event. They then read back both the EventInfo objects the recorder keeps and the
 * .bcp.mapping file the writer leaves for each table.
 */
package nl.cyrofen.cea.esa;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nl.cyrofen.cea.gensub.database.BcpWriter;
import nl.cyrofen.cea.gensub.generating.GemEvents;
import nl.cyrofen.cea.gensub.generating.GeneratingImpl;
import nl.cyrofen.cea.gensub.generating.gemdbstate.GemDbStateService;
import nl.cyrofen.cea.gensub.generating.gemdbstate.MultiEventAnalyzer;
import nl.cyrofen.cea.gensub.generating.grouping.GroupingImpl;
import nl.cyrofen.cea.gensub.generating.model.EventAnalyzer;
import nl.cyrofen.cea.gensub.generating.model.EventInfo;
import nl.cyrofen.cea.gensub.generating.model.GensubIniPlatforms;
import nl.cyrofen.cea.logging.NullLogger;

/**
 * Esa as SubMapper.blow sets it up: the policy.pcy and groups.sig of the GEM database folder, the
 * bcp writer and the state; events reach it through GeneratingImpl.
 */
public class EsaTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    File d_gemdb;
    File d_bcp;
    BcpWriter d_database;
    GemEvents.Recorder d_events = new GemEvents.Recorder();

    GeneratingImpl generating(String groupssig) throws Exception {
        GensubIniPlatforms.setFilename("gensub.ini");
        // Esa reads policy.pcy from this folder; groups.sig is written only when the test supplies
        // one.
        d_gemdb = GemEvents.gemdb(tmp.newFolder("gemdb"));
        if (groupssig != null) {
            Files.write(new File(d_gemdb, "groups.sig").toPath(), groupssig.getBytes("ISO-8859-1"));
        }
        d_bcp = tmp.newFolder("bcp");
        // The writer gets the folder path with a trailing separator; rows later reads each table
        // file from that folder.
        d_database = new BcpWriter(d_bcp + File.separator);
        d_database.init();
        GemDbStateService state = new GemDbStateService(tmp.newFolder("state").getPath());
        Esa esa = new Esa(d_gemdb + "/policy.pcy", d_gemdb + "/groups.sig", new NullLogger(), d_database, state);
        // The tests expect the events kept by the recorder to already carry Esa's marks.
        state.setAnalyzer(new MultiEventAnalyzer(new EventAnalyzer[] {esa, d_events}));
        GeneratingImpl generating = new GeneratingImpl();
        generating.setState(state);
        generating.setDatabase(d_database);
        generating.setGrouping(GroupingImpl.newGrouper("unix", d_gemdb.getPath()));
        return generating;
    }

    String rows(String table) throws Exception {
        // finish flushes the writer so the table file is complete before it is read; trim drops
        // the final line break.
        d_database.finish();
        return new String(Files.readAllBytes(new File(d_bcp, table + ".bcp.mapping").toPath()), "UTF-8").trim();
    }

    @Test
    public void policyRulesAndAttentionRulesMarkTheEvents() throws Exception {
        // no groups.sig: the mapper goes on without it
        GeneratingImpl g = generating(null);
        // 60000 ms and 120000 ms are one and two minutes after the epoch, which gem_event shows as
        // '1970-1-1 0:1:0.000' and '1970-1-1 0:2:0.000'.
        GemEvents.event(g, "host1", "root", "Logon", new Date(60000), new HashMap());
        GemEvents.event(g, "host2", "guest", "Logon", new Date(120000), new HashMap());

        EventInfo server = d_events.events.get(0);
        assertFalse(server.isPolicyException());
        assertTrue(server.isAttentionCase());
        assertEquals(5, server.getAttentionSeverity());
        // The root logon on host1 breaks attention rule A1, with severity 5; the guest logon on
        // host2 is a policy exception instead.
        assertEquals("[A1]", server.getBrokenRuleIds().toString());
        EventInfo guest = d_events.events.get(1);
        assertTrue(guest.isPolicyException());
        assertFalse(guest.isAttentionCase());

        // significance 10 of the groups, a tenth inside the policy, raised to the severity of the case
        assertEquals("1,'1970-1-1 0:1:0.000',1,1,1,1,1,1,1,1,5,0,0,1,\n"
            + "2,'1970-1-1 0:2:0.000',1,1,1,1,2,2,2,2,10,0,1,1,", rows("gem_event"));
        assertEquals("1,1,", rows("gem_attention"));
        // The audit attention row names rule A1, its severity 5 and its description.
        assertEquals("1,1,0,0,0,1,0,0,5,'A1','logon on a server',0,", rows("gem_auditattention"));
        assertEquals("0,0,1,0,0,0,0,'',", rows("gem_auditpolicy"));
    }

    @Test
    public void groupsSigSetsTheSignificanceOfGroups() throws Exception {
        // A single significance line for the group Servers in platform_group; after it, the event
        // from host1 carries 40 both on itself and on its origin.
        GeneratingImpl g = generating("[Significance]\n\"Servers\" in platform_group = 40\n");
        GemEvents.event(g, "host1", "guest", "Logon", new Date(60000), new HashMap());

        EventInfo info = d_events.events.get(0);
        assertTrue(info.isPolicyException());
        assertEquals(40, info.getEvent().significance());
        assertEquals(40, info.getOrigin().getSignificance());
        // The leading line break means the Servers row is not the first row of gem_platformgroup.
        assertTrue(rows("gem_platformgroup").contains("\n1,'Servers',40,"));
    }

    @Test
    public void aRuleFileThatDoesNotParseStopsTheAnalyzer() throws Exception {
        File policy = new File(GemEvents.gemdb(tmp.newFolder("gemdb")), "policy.pcy");
        // "{ id }" has no "= value", so parsing fails and the Esa constructor throws an
        // EsaException whose message starts with the parser's own.
        Files.write(policy.toPath(), "[Audit Policy]\n{ id }\n".getBytes());
        try {
            new Esa(policy.getPath(), policy.getParent() + "/groups.sig", new NullLogger(), null, new GemDbStateService());
            fail();
        } catch (EsaException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Parse error; Encountered \" \"}\""));
        }
    }
}
