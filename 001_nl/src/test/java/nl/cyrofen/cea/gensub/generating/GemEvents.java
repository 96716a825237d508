package nl.cyrofen.cea.gensub.generating;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import nl.cyrofen.cea.gensub.generating.model.EventAnalyzer;
import nl.cyrofen.cea.gensub.generating.model.EventInfo;
import nl.cyrofen.cea.gensub.generating.model.GemDimension;
import nl.cyrofen.cea.gensub.generating.model.GemTable;
import nl.cyrofen.cea.gensub.generating.model.Reference;

/** Test help: GEM items made the way the GML functions make them, and a GEM database folder. */
public class GemEvents {

    /**
     * One event of mainclass on host by user at time, with its dimensions, as GetPlatform,
     * GetOrigin, GetTarget, GetSource, GetObject, GetStream and GetEvent create them.
     */
    public static Reference event(GeneratingIF g, String host, String user, String mainclass, Date time, Map details) {
        Reference unix = g.create(new GemTable.PlatformType("unix"));
        Reference platform = g.create(new GemDimension.Platform(host, unix));
        Reference origin = g.create(new GemDimension.Origin(host, unix));
        Reference target = g.create(new GemDimension.Target(host, unix));
        Reference source = g.create(new GemDimension.Source(user, user));
        Reference file = g.create(new GemTable.ObjectType("file"));
        Reference object = g.create(new GemDimension.Object(file, "/etc", "passwd"));
        Reference stream = g.create(new GemTable.Stream(g.getNextEvent(), "unix"));
        Reference zone = g.create(new GemTable.TimeZone("UTC", "UTC", 0, false));
        // The period starts at the quarter hour (900000 ms). For example, 60000 and 120000 ms both
        // give 0, so two events a minute apart share one period.
        Reference period = g.create(new GemDimension.Period(new Date(time.getTime() / 900000 * 900000), zone));
        Reference success = g.create(new GemTable.SuccessClass("Success"));
        Reference type = g.create(new GemDimension.EventType(mainclass, "login", success));
        GemTable.Event event = new GemTable.Event(time, period, object, type, source, platform, target, origin, stream, 1);
        event.setDetails(details);
        Reference evt = g.create(event);
        // Each call uses the same chunk, so every event of a test joins that one chunk.
        Reference chunk = g.create(new GemTable.Chunk("ABCDEFG0", new Date(0), new Date(3600000)));
        g.create(new GemTable.ChunkMember(evt, chunk, 1, 1));
        return evt;
    }

    /** A GEM database folder as GroupMapper leaves it: the grouping and the policy file. */
    public static File gemdb(File dir) throws Exception {
        for (String name : new String[] {"unix_group.cfg", "policy.pcy"}) {
            // The files are resources beside this class on the test class path; if one is missing,
            // the copy fails.
            try (InputStream in = GemEvents.class.getResourceAsStream(name)) {
                Files.copy(in, new File(dir, name).toPath());
            }
        }
        return dir;
    }

    /** An analyzer that keeps what it is handed. */
    public static class Recorder implements EventAnalyzer {
        public final List<EventInfo> events = new ArrayList<EventInfo>();

        public void analyze(EventInfo event) {
            events.add(event);
        }

        /**
         * Nothing is buffered, so flush has nothing to do.
         */
        public void flush(boolean close) {
        }
    }
}
