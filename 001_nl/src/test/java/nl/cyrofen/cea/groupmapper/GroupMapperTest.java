/*
 * Drives GroupMapper.work() end to end against a temporary GEM directory and a database that only
 * records created rows. It then reads back the unix grouping, the props file and those rows, and
 * checks that the written grouping file survives a reload and save unchanged. The .groups file
 * points at a grouping chunk under ../config, so the working folder must sit one level below
 * config. GensubIniPlatforms.setFiles has to run before groupingNames() is evaluated for the
 * constructor. A second test checks findGroupingSet on a directory that does not exist.
 */
package nl.cyrofen.cea.groupmapper;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

import nl.cyrofen.cea.gensub.database.DatabaseIF;
import nl.cyrofen.cea.gensub.generating.grouping.GroupingImpl;
import nl.cyrofen.cea.gensub.generating.model.GemDimension;
import nl.cyrofen.cea.gensub.generating.model.GemGroup;
import nl.cyrofen.cea.gensub.generating.model.GemItem;
import nl.cyrofen.cea.gensub.generating.model.GemTable;
import nl.cyrofen.cea.gensub.generating.model.GensubIniPlatforms;
import nl.cyrofen.cea.gensub.generating.model.Reference;
import nl.cyrofen.cea.logging.SimpleLogger;

/** GroupMapper.work() picks the grouping set and builds each platform's grouping, as MainMapper calls it. */
public class GroupMapperTest {

    /**
     * Puts the default grouping factory back after each test, so a factory installed while a test
     * ran does not reach later tests.
     */
    @After
    public void resetFactory() {
        GroupingImpl.setFactory(new GroupingImpl.GroupingFactory());
    }

    /**
     * Collects the names of GemGroup objects in iterator order and returns them as List.toString,
     * e.g. [Servers], so a grouping result compares as one string.
     */
    static String names(Collection groups) {
        List names = new ArrayList();
        for (Iterator i = groups.iterator(); i.hasNext();) {
            names.add(((GemGroup) i.next()).name());
        }
        return names.toString();
    }

    @Test
    public void workBuildsThePlatformGrouping() throws Exception {
        File dir = Files.createTempDirectory("groupmapper").toFile();
        File gemdb = new File(dir, "GEM1");
        // The .groups file holds nothing but the absolute path of the GRPHOST0 chunk, resolved
        // from the working folder.
        Files.write(new File(dir, "GEM1.groups").toPath(),
            new File("../config/grouping/chunks/GRPHOST0").getAbsolutePath().getBytes());
        final List rows = new ArrayList();
        // Every create call adds the item's toString to rows, so the groupingUserSection row can
        // be looked for afterwards; all other database methods come from DatabaseIF.Null.
        DatabaseIF database = new DatabaseIF.Null() {
            public void create(GemItem item) {
                rows.add(item.toString());
            }
        };
        GensubIniPlatforms.setFiles(new File("gensub.ini"), new File("../config/mappers"));

        // The groups argument is gemdb plus .groups, the same file written above; work() must
        // report success with true.
        assertTrue(new GroupMapper(database, gemdb.getPath(), GensubIniPlatforms.groupingNames(),
            gemdb + ".groups", "20060101000000", "1", null, new SimpleLogger(System.out)).work());
        // Builds the unix grouping from the same GEM directory that work() wrote into.
        GroupingImpl grouping = GroupingImpl.newGrouper("unix", gemdb.getPath());

        // the committed set's groups, the grouping chunk's groups, and the "Other" groups
        Reference unix = new Reference(new GemTable.PlatformType("unix"));
        assertEquals("[Servers]", names(grouping.group(new GemDimension.Platform("10.1.2.3", unix))));
        assertEquals("[Other Platforms]", names(grouping.group(new GemDimension.Platform("10.9.9.9", unix))));
        assertEquals("[Administrators]", names(grouping.group(new GemDimension.Source("root", ""))));
        assertEquals("[Operators]", names(grouping.group(new GemDimension.Source("operator", ""))));
        assertTrue(new File(gemdb, "policy.pcy").exists());

        // work() leaves the section, the user grouping section and both set stamps in GEM1.props.
        Properties props = new Properties();
        props.load(new FileInputStream(gemdb + ".props"));
        assertEquals("1", props.getProperty("section"));
        assertEquals("matching", props.getProperty("groupingUserSection"));
        assertTrue(props.getProperty("groupingUserSet").endsWith("20000101000000"));
        assertEquals("20060101000000", props.getProperty("groupingAutoSet"));
        // The whole row list is the failure message, so a mismatch shows every row that was
        // created.
        assertTrue(rows.toString(), rows.contains("groupingUserSection,matching,"));

        // the grouping file written reads back and writes again unchanged
        File written = new File(gemdb, "unix_group.cfg");
        // A fresh GroupingImpl reads the written unix_group.cfg with the mapper's encoding; init()
        // comes after both setters so the file is parsed with them.
        GroupingImpl again = new GroupingImpl();
        again.setGroupingFile(written);
        again.setEncoding(GroupMapper.CFG_ENCODING);
        again.init();
        StringWriter out = new StringWriter();
        again.accept(new SaveGrouping(new PrintWriter(out)));
        // Saving the reloaded grouping must reproduce the file's bytes exactly, decoded as UTF-8.
        assertEquals(new String(Files.readAllBytes(written.toPath()), "UTF-8"), out.toString());
    }

    @Test
    public void noGroupingSetWithoutItsDirectory() {
        File missing = new File("no/such/committed");
        // assertSame, not assertEquals: a missing committed directory comes back as the very File
        // instance passed in.
        assertSame(missing, GroupMapper.findGroupingSet(missing, GroupMapper.MAXDATE));
    }
}
