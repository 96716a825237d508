package nl.cyrofen.cea.gensub;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import nl.cyrofen.cea.gensub.generating.GeneratingIF;
import nl.cyrofen.cea.gensub.generating.model.GemItem;
import nl.cyrofen.cea.gensub.generating.model.GemTable;
import nl.cyrofen.cea.gensub.generating.model.Reference;
import nl.cyrofen.util.MainCallException;

/** The built-in exception GML maps a failure into its GEM items. */
public class ExceptionMapperTest {

    static class Recorder implements GeneratingIF {
        List<String> tables = new ArrayList<String>();
        GemItem last;

        public Reference create(GemItem item) {
            tables.add(item.getTableName());
            last = item;
            return new Reference(item);
        }

        public Reference getNextEvent() {
            return null;
        }
    }

    @Test
    public void mapsAnExceptionIntoItsGemItems() {
        Recorder generator = new Recorder();
        ExceptionMapper mapper = new ExceptionMapper().generator(generator).event("Mapping", "Failed chunk");
        mapper.date(new Date(7000)).map(new MainCallException("chunk unreadable", MainCallException.CHUNKFILEERROR));

        assertEquals("[gem_platformtype, gem_platform, gem_platformtype, gem_origin, gem_platformtype, gem_target,"
            + " gem_objecttype, gem_object, gem_source, gem_stream, gem_timezone, gem_period, gem_successclass,"
            + " gem_eventtype, gem_event]", generator.tables.toString());
        String event = GemTable.toString(generator.last);
        assertTrue(event, event.contains("message=chunk unreadable") && event.contains("maincallnumber=48")
            && event.contains("exceptiontype=nl.cyrofen.util.MainCallException"));
    }
}
