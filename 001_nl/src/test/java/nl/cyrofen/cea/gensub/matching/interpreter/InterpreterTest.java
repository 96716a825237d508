package nl.cyrofen.cea.gensub.matching.interpreter;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nl.cyrofen.cea.chunk.ChunkHeader;
import nl.cyrofen.cea.gensub.generating.GeneratingIF;
import nl.cyrofen.cea.gensub.generating.model.GemItem;
import nl.cyrofen.cea.gensub.generating.model.GemTable;
import nl.cyrofen.cea.gensub.generating.model.GensubIniPlatforms;
import nl.cyrofen.cea.gensub.generating.model.Reference;
import nl.cyrofen.cea.gensub.matching.PlatformEvent;
import nl.cyrofen.cea.logging.StringLogger;

/** The GML matcher as SubMapper drives it: newInterpreter, events, finish, flushState. */
public class InterpreterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A request and its response (same id) make one GEM event; the last id per host is remembered
     * and the responses are counted until the end.
     */
    static final String WEB_GML = String.join("\n",
        "// web server: a request and its response make one GEM event",
        "key PlatformRefKey(platformtype, platformname)",
        "key ObjectRefKey(objecttype, objectpath, objectname)",
        "key SourceRefKey(realname, logonname)",
        "key StreamRefKey(description)",
        "key DetailKey(id, note = \"none\")",
        "initial state Pair",
        "  trigger slot Req: Pair.platformevent eq \"request\",",
        "          slot Resp: Pair.platformevent eq \"response\"",
        "          when Req.id eq Resp.id",
        "  platformtype := \"web\"",
        "  platformname := Req.host",
        "  platform := GetPlatform(PlatformRefKey)",
        "  origin := GetOrigin(PlatformRefKey)",
        "  target := GetTarget(PlatformRefKey)",
        "  objecttype := \"page\"",
        "  objectpath := Path(Req.url)",
        "  objectname := Filename(Req.url)",
        "  object := GetObject(ObjectRefKey)",
        "  logonname := Lowercase(Req.user)",
        "  realname := Append(\"user \", logonname)",
        "  source := GetSource(SourceRefKey)",
        "  description := \"web requests\"",
        "  stream := GetStream(StreamRefKey)",
        "  eventmainclass := \"Access\"",
        "  id := Req.id",
        "  if Resp.code < 400 then",
        "    successclass := \"Success\"",
        "    eventclass := \"Read\"",
        "  else",
        "    successclass := \"Failure\"",
        "    case Resp.code",
        "      404: eventclass := \"Not found\"",
        "      401, 403: eventclass := \"Denied\"",
        "                note := \"login required\"",
        "      else eventclass := \"Error\"",
        "    endcase",
        "  endif",
        "  chunk := \"Req,Resp\"",
        "  eventtimestamp := Resp.platformeventtime",
        "  GetEvent(DetailKey)",
        "  Remember(\"hits\", platformname, id)",
        "endstate",
        "once initial state Start",
        "  responses := 0",
        "  MoveTo(Counting)",
        "endstate",
        "state Counting",
        "  trigger Counting.platformevent eq \"response\"",
        "  responses := Sum(responses, 1)",
        "endstate",
        "once final state Done",
        "  Print(responses, \" responses, last id on web1: \", Recall(\"hits\", \"web1\"))",
        "endstate",
        "");

    /** Records what the matcher creates. */
    static class Recorder implements GeneratingIF {
        List<GemItem> items = new ArrayList<GemItem>();

        public Reference create(GemItem item) {
            items.add(item);
            return new Reference(item);
        }

        public Reference getNextEvent() {
            return null;
        }
    }

    static PlatformEvent event(String type, long time, String... namevalues) {
        PlatformEvent pe = new PlatformEvent(type, new Date(time), 1);
        for (int i = 0; i < namevalues.length; i += 2)
            pe.setProperty(namevalues[i], namevalues[i + 1]);
        return pe;
    }

    /** Names the GML in the platform ini of the test, as [GML] of gensub.ini does, and loads it. */
    Interpreter newInterpreter(String text) throws Exception {
        File gml = tmp.newFile("web.gml");
        Files.write(gml.toPath(), text.getBytes("ISO-8859-1"));
        File ini = tmp.newFile("gensub.ini");
        Files.write(ini.toPath(), ("[Grouping]\nweb = web_group.cfg\n[GML]\nweb = " + gml.getPath() + "\n").getBytes("ISO-8859-1"));
        GensubIniPlatforms.setFilename(ini.getPath());
        return Interpreter.newInterpreter("web");
    }

    @Test
    public void matchesRequestsAndResponsesIntoGemEvents() throws Exception {
        Interpreter interpreter = newInterpreter(WEB_GML);
        StringLogger log = new StringLogger();
        interpreter.setLogSink(log);
        Recorder generator = new Recorder();
        interpreter.setGenerator(generator);
        interpreter.setLocalFilesystem(tmp.getRoot().getPath());
        interpreter.setChunkHeader(new ChunkHeader("web1", "web", new Date(0), new Date(60000), "access.log"));

        interpreter.addEvent(event("request", 1000, "id", "1", "host", "web1", "user", "JDoe", "url", "/shop/cart.html"));
        interpreter.addEvent(event("request", 2000, "id", "2", "host", "web1", "user", "ann", "url", "/admin/index.html"));
        interpreter.addEvent(event("response", 3000, "id", "2", "code", "403"));
        interpreter.addEvent(event("response", 4000, "id", "1", "code", "200"));
        interpreter.addEvent(event("request", 5000, "id", "3", "host", "web1", "user", "bob", "url", "/x"));

        List<GemItem> events = new ArrayList<GemItem>();
        for (GemItem item : generator.items)
            if (item instanceof GemTable.Event) events.add(item);
        assertEquals(2, events.size());
        String denied = GemTable.toString(events.get(0));
        assertTrue(denied, denied.contains("failure=1") && denied.contains("note=login required") && denied.contains("id=2"));
        String read = GemTable.toString(events.get(1));
        assertTrue(read, read.contains("failure=0") && read.contains("note=none") && read.contains("id=1"));

        interpreter.flushState("gemdb");
        File state = tmp.getRoot().listFiles((d, n) -> n.startsWith("gemdb.tables."))[0];
        assertEquals("1", interpreter.getTable("hits").get("web1"));
        assertFalse(state.exists());

        interpreter.finish();
        assertTrue(log.toString(), log.toString().contains("print:2 responses, last id on web1: 1"));
    }

    @Test
    public void aBrokenGmlNamesItsFileAndLine() throws Exception {
        try {
            newInterpreter("initial state A\n  x := GetEvent()\nendstate\n");
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().matches("GML Parsing .*web.gml failed:.*"
                + "wrong number of parameters \\(0\\) for GetEvent at line 2, column 8\\."));
        }
    }
}
