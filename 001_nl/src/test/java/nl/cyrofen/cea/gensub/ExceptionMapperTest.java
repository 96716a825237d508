/*
 * Maps a MainCallException through ExceptionMapper into a GemOutput over a temporary gemdb folder
 * and checks the rows of each GEM table. The mapper is set up by chained calls (generator, event,
 * date) before map, and gem.finish must come before rows are read. The platform file is set first
 * because GemOutput is built after it.
 */
package nl.cyrofen.cea.gensub;

import static org.junit.Assert.*;

import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nl.cyrofen.cea.gensub.generating.GemEvents;
import nl.cyrofen.cea.gensub.generating.model.GensubIniPlatforms;
import nl.cyrofen.cea.gensub.matching.GemOutput;
import nl.cyrofen.util.MainCallException;

/** The built-in exception GML maps a failure into its GEM items. */
public class ExceptionMapperTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void mapsAnExceptionIntoItsGemItems() throws Exception {
        // Static setting, read when the output below is created.
        GensubIniPlatforms.setFilename("gensub.ini");
        GemOutput gem = new GemOutput(tmp.getRoot(), "unix", GemEvents.gemdb(tmp.newFolder("gemdb")));
        ExceptionMapper mapper = new ExceptionMapper().generator(gem.generating).event("Mapping", "Failed chunk");
        // A fixed Date keeps the timestamp in the gem_event row predictable.
        mapper.date(new Date(7000)).map(new MainCallException("chunk unreadable", MainCallException.CHUNKFILEERROR));
        gem.finish();

        assertEquals("1,'1970-1-1 0:0:7.000',1,1,1,1,1,1,1,1,0,0,0,1,", gem.rows("gem_event"));
        assertEquals("1,'ExtendIT',1,", gem.rows("gem_platform"));
        assertEquals("1,1,'objectpath','objectname',", gem.rows("gem_object"));
        assertEquals("1,'Failed chunk','Mapping',1,", gem.rows("gem_eventtype"));
        assertEquals("1,'Warning',", gem.rows("gem_successclass"));
        // The exception yields three details: its main call number, its message and its class
        // name.
        assertEquals("1,'maincallnumber','48',\n2,'message','chunk unreadable',\n"
            + "3,'exceptiontype','nl.cyrofen.util.MainCallException',", gem.rows("gem_eventdetail"));
        // Each of the remaining tables must hold exactly one row.
        for (String table : new String[] {"gem_platformtype", "gem_origin", "gem_target", "gem_objecttype",
                "gem_source", "gem_stream", "gem_timezone", "gem_period"})
            assertEquals(table, 1, gem.rows(table).split("\n").length);
    }
}
