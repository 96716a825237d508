/*
 * Two runs against one GEM database. Run one creates the tables with SqlGenerator and writes one
 * event through JdbcDatabaseImpl. Run two starts a new GemDbStateService in its own folder, loads
 * the rows with load(), and checks the references, groups, aspects and chunks, and that new
 * indexes continue after the loaded ones. A groups.sig file then changes the Servers significance.
 * After an Esa is built on the state, processChanges writes the change, which is checked with
 * plain JDBC. The standin.dbdir property and the ini settings are cleared before and after each
 * run.
 */
package nl.cyrofen.cea.gensub.generating.gemdbstate;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Date;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nl.cyrofen.cea.esa.Esa;
import nl.cyrofen.cea.gem.SqlGenerator;
import nl.cyrofen.cea.gensub.database.JdbcDatabaseImpl;
import nl.cyrofen.cea.gensub.generating.GemEvents;
import nl.cyrofen.cea.gensub.generating.GeneratingImpl;
import nl.cyrofen.cea.gensub.generating.grouping.GroupingImpl;
import nl.cyrofen.cea.gensub.generating.model.GemDimension;
import nl.cyrofen.cea.gensub.generating.model.GemTable;
import nl.cyrofen.cea.gensub.generating.model.GensubIniPlatforms;
import nl.cyrofen.cea.gensub.generating.model.Reference;
import nl.cyrofen.cea.logging.NullLogger;
import nl.cyrofen.util.IniProperties;

/**
 * The state against a GEM database on the DB2 stand-in, its tables made from the GEM model
 * Server/config/gem/gem.ini: a run writes an event (as the realtime mapper does, through
 * JdbcDatabaseImpl), the next run recovers its state with load(), and groups.sig changes that
 * processChanges() writes back (as MainMapper runs them).
 */
public class GemDbStateServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    @After
    public void reset() {
        IniProperties.setFilenames(null);
        IniProperties.resetIniFile();
        IniProperties.setIgnoreCase(false);
        System.clearProperty("standin.dbdir");
    }

    @Test
    public void loadRecoversTheStateAndProcessChangesWritesNewSignificance() throws Exception {
        // The database lives in a fresh temporary folder named by this property.
        System.setProperty("standin.dbdir", tmp.newFolder("db").getPath());
        // Return code 0 means the GEM tables were created from gem.ini under schema GEM1.
        assertEquals(0, SqlGenerator.generate(new String[] {"-DBS", "localdb2", "-INI", "../config/gem/gem.ini",
                                                            "-DBO", "-CON", "DB2ADMIN/db2admin/GEM1", "-CREATE"}));
        IniProperties.setFilename("gensub.ini");
        GensubIniPlatforms.setFilename("gensub.ini");
        File gemdb = GemEvents.gemdb(tmp.newFolder("gemdb"));
        JdbcDatabaseImpl database = new JdbcDatabaseImpl("LOCALDB2", "GEM1", "DB2ADMIN", "db2admin");

        GeneratingImpl g = new GeneratingImpl();
        // Run one's state is used only for writing; its folder is never read again.
        g.setState(new GemDbStateService(tmp.newFolder("run1").getPath()));
        g.setDatabase(database);
        g.setGrouping(GroupingImpl.newGrouper("unix", gemdb.getPath()));
        HashMap details = new HashMap();
        details.put("terminal", "tty1");
        GemEvents.event(g, "host1", "root", "Logon", new Date(60000), details);

        // A separate folder ensures that only the database carries data over to run two.
        GemDbStateService state = new GemDbStateService(tmp.newFolder("run2").getPath());
        state.load("LOCALDB2", "GEM1", "DB2ADMIN", "db2admin");
        Reference unix = state.getReference(new GemTable.PlatformType("unix"));
        Reference host = state.getReference(new GemDimension.Platform("host1", unix));
        // host1 comes back with index 1, and its groups and the source's aspects are rebuilt from
        // the group and member tables.
        assertEquals(1, host.getIndex());
        assertEquals("[Servers:10]", host.asDimension().getGroups().toString());
        GemDimension root = state.getReference(new GemDimension.Source("root", "root")).asDimension();
        assertEquals("[Admins:10]", root.getGroups().toString());
        assertEquals("{role=admin}", root.getAspects().toString());
        assertEquals("[ABCDEFG0]", state.loadedChunks().toString());
        // indexes go on after the loaded rows
        assertEquals(2, state.getNextEvent().getIndex());
        // One event and one detail were loaded, so the next event, a new platform and a new
        // terminal detail each get index 2.
        assertEquals(2, state.create(new GemDimension.Platform("host2", unix)).getIndex());
        assertEquals(2, state.create(new GemTable.EventDetail("terminal", "tty2")).getIndex());

        // Raises the Servers platform group from significance 10 to 40.
        Files.write(new File(gemdb, "groups.sig").toPath(), "[Significance]\n\"Servers\" in platform_group = 40\n".getBytes());
        // The Esa object is not kept. processChanges on the next line writes to the database what
        // the Esa set up on the state.
        new Esa(gemdb + "/policy.pcy", gemdb + "/groups.sig", new NullLogger(), database, state);
        state.processChanges("LOCALDB2", "GEM1", "DB2ADMIN", "db2admin");
        // Exactly one Servers row must remain: index 1 is kept and the significance now reads 40.
        try (Connection c = DriverManager.getConnection("jdbc:db2://localhost:50000/SECURITY", "DB2ADMIN", "db2admin");
             ResultSet rs = c.createStatement().executeQuery("select platformgroupix, platformgroupsignificance"
                 + " from GEM1.gem_platformgroup where platformgroupname = 'Servers'")) {
            assertTrue(rs.next());
            assertEquals(1, rs.getInt(1));
            assertEquals(40, rs.getInt(2));
            assertFalse(rs.next());
        }
    }
}
