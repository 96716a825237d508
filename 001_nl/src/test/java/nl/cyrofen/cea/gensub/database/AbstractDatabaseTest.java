/*
 * Writes one row of each GEM table kind through BcpWriter and compares every .bcp.mapping file
 * with the expected comma-terminated fields, indexes set by hand so the rows can name them. Rows
 * are created between init and finish, and the files are read only after finish. A second test
 * subclasses BulkLoader so its database steps only record files, then drops a bcp file into the
 * watched local filesystem and checks that it is loaded once and removed.
 */
package nl.cyrofen.cea.gensub.database;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import nl.cyrofen.cea.gensub.generating.model.GemDimension;
import nl.cyrofen.cea.gensub.generating.model.GemGroup;
import nl.cyrofen.cea.gensub.generating.model.GemMeta;
import nl.cyrofen.cea.gensub.generating.model.GemTable;
import nl.cyrofen.cea.gensub.generating.model.Reference;
import nl.cyrofen.cea.logging.NullLogger;

/** The bcp writer writes each GEM row with its fields in the order AbstractDatabase documents. */
public class AbstractDatabaseTest {

    static Reference ref(GemTable table, long index) {
        table.setIndex(index);
        return new Reference(table);
    }

    @Test
    public void rowsAreWrittenInTableColumnOrder() throws Exception {
        File dir = Files.createTempDirectory("bcp").toFile();
        BcpWriter writer = new BcpWriter(dir + File.separator);
        writer.init();
        GemTable.PlatformType type = new GemTable.PlatformType("unix");
        Reference unix = ref(type, 3);
        GemDimension.Platform platform = new GemDimension.Platform("host1", unix);
        Reference host = ref(platform, 7);
        GemDimension.Origin origin = new GemDimension.Origin("gw", unix);
        ref(origin, 8);
        GemGroup.Platform servers = new GemGroup.Platform("Servers", 20);
        Reference group = ref(servers, 2);
        GemTable.Aspect aspect = new GemTable.Aspect("role", "it's");
        Reference role = ref(aspect, 5);
        GemTable.TimeZone zone = new GemTable.TimeZone("CET", "CEST", 60, true);
        ref(zone, 1);
        // A bare reference to index 4, used for every event dimension except the platform, so
        // those columns read 4.
        Reference x = new Reference(4);
        GemTable.Event event = new GemTable.Event(new Date(1104537600000L), x, x, x, x, host, x, x, new Reference(9), 6);
        ref(event, 11);
        event.setMetaData(30, 1);

        writer.create(type);
        writer.create(platform);
        writer.create(origin);
        writer.create(servers);
        writer.create(servers.newMember(group, host));
        writer.create(aspect);
        writer.create(platform.newAspectMember(host, role));
        writer.create(zone);
        writer.create(event);
        writer.create(new GemMeta.Property("section", "1"));
        writer.finish();

        assertEquals("3,'unix',", read(dir, "gem_platformtype"));
        assertEquals("7,'host1',3,", read(dir, "gem_platform"));
        assertEquals("8,'gw',3,", read(dir, "gem_origin"));
        assertEquals("2,'Servers',20,", read(dir, "gem_platformgroup"));
        // Member rows list the member's index before the group's, although newMember takes the
        // group first.
        assertEquals("7,2,", read(dir, "gem_platformmember"));
        // The apostrophe inside the quoted value is doubled.
        assertEquals("5,'role','it''s',", read(dir, "gem_aspect"));
        assertEquals("7,5,", read(dir, "gem_platformaspectmember"));
        // The flag true is written as 1 and comes before the offset 60, the reverse of the
        // constructor order.
        assertEquals("1,'CET','CEST',1,60,", read(dir, "gem_timezone"));
        // Trace: index 11, the timestamp, then 9 (the reference passed ninth), four 4s, the host's
        // 7, two 4s, the metadata 30, 0 and 1, and finally the 6 passed last.
        assertEquals("11,'2005-1-1 0:0:0.000',9,4,4,4,4,7,4,4,30,0,1,6,", read(dir, "gem_event"));
        assertEquals("'section','1',", read(dir, "gem_property"));
        assertEquals(1, writer.countEvents());
    }

    @Test(timeout = 20000)
    public void theBulkLoaderLoadsBcpFilesFromTheLocalFilesystem() throws Exception {
        File root = Files.createTempDirectory("fs").toFile();
        File gemdb = new File(root, "gemlocal");
        gemdb.mkdir();
        final List<File> loaded = Collections.synchronizedList(new ArrayList<File>());
        // Overrides every database step; intoDatabase only records the file it is given.
        BulkLoader loader = new BulkLoader("server", "eprise", "gemlocal", "user", "password", new NullLogger()) {
            public int clearGemDb(boolean sliding) { return 0; }
            public int intoDatabase(File bcpfile) { loaded.add(bcpfile); return 0; }
            public String logname(File file) { return file.getName(); }
            public int aggregate() { return 0; }
            public int postProcess(boolean recovering, int stepno) { return 0; }
        };
        Thread.sleep(500);
        // The bcp file goes into the subfolder named after the constructor's "gemlocal" argument.
        loader.localFilesystem(root.getPath());
        File bcp = new File(gemdb, "gem_property.bcp");
        assertTrue(bcp.createNewFile());
        // Polls for at most 30 × 100 ms = 3 s until the loader has taken the file away.
        for (int i = 0; i < 30 && bcp.exists(); i++) {
            Thread.sleep(100);
        }
        loader.finish();
        assertFalse(bcp.exists());
        assertEquals(Collections.singletonList(bcp), loaded);
    }

    static String read(File dir, String table) throws Exception {
        // trim drops the trailing line break, so a one-row table compares as that row.
        return new String(Files.readAllBytes(new File(dir, table + ".bcp.mapping").toPath()), "UTF-8").trim();
    }
}
