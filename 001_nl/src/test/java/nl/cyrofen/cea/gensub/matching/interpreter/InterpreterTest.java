/*
 * Loads a web-server GML script through a temporary platform ini, wires the interpreter to a GEM
 * generator that writes bcp files, and feeds it request and response events. The tests compare the
 * rows written per table, the remembered tables after flushState and the lines printed by the
 * final state. Because the ini filename is static, every test points it at its own ini and the
 * @After method restores it. Two shorter tests check how and/or conditions chain and what message
 * a GML that fails to parse produces.
 */
package nl.cyrofen.cea.gensub.matching.interpreter;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nl.cyrofen.cea.chunk.ChunkHeader;
import nl.cyrofen.cea.gensub.generating.model.GensubIniPlatforms;
import nl.cyrofen.cea.gensub.matching.GemOutput;
import nl.cyrofen.cea.gensub.matching.PlatformEvent;
import nl.cyrofen.cea.logging.StringLogger;

/** The GML matcher as SubMapper drives it: newInterpreter, events, finish, flushState. */
public class InterpreterTest {

    /**
     * Each test gets a fresh folder; newFile throws if the name already exists, so newInterpreter
     * may be called only once per test.
     */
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

    /**
     * Arguments alternate names and values, so their count must be even; the int argument is the
     * time divided by 1000, so 3000 gives 3, the value that ends each gem_chunkmember row.
     */
    static PlatformEvent event(String type, long time, String... namevalues) {
        PlatformEvent pe = new PlatformEvent(type, new Date(time), (int) (time / 1000));
        for (int i = 0; i < namevalues.length; i += 2)
            pe.setProperty(namevalues[i], namevalues[i + 1]);
        return pe;
    }

    @After
    public void shippedPlatforms() {
        // GensubIniPlatforms keeps its filename statically; without this reset, later tests would
        // look platforms up in a deleted temporary ini.
        GensubIniPlatforms.setFilename("gensub.ini");
    }

    /** Names the GML in the platform ini of the test, as [GML] of gensub.ini does, and loads it. */
    Interpreter newInterpreter(String text) throws Exception {
        File gml = tmp.newFile("web.gml");
        Files.write(gml.toPath(), text.getBytes("ISO-8859-1"));
        File ini = tmp.newFile("gensub.ini");
        // The [Grouping] entry names web_group.cfg, which webGem writes into the GEM database
        // folder; the [GML] entry points at the script just written.
        Files.write(ini.toPath(), ("[Grouping]\nweb = web_group.cfg\n[GML]\nweb = " + gml.getPath() + "\n").getBytes("ISO-8859-1"));
        GensubIniPlatforms.setFilename(ini.getPath());
        // The platform web is looked up through the filename set on the line above, so that call
        // must come first.
        return Interpreter.newInterpreter("web");
    }

    /** GEM output of platform web1 (group "Web servers"), handed to the interpreter with web1's chunk header. */
    GemOutput webGem(Interpreter interpreter) throws Exception {
        File gemdb = tmp.newFolder("gemdb");
        // One group, Web servers, matching platform name web1, the host every request in these
        // tests carries.
        Files.write(new File(gemdb, "web_group.cfg").toPath(),
            "[PlatformGroup]\n\"Web servers\"\n{ match platformname \"web1\" }\n".getBytes("ISO-8859-1"));
        // GemOutput creates its state and bcp folders under the temporary root.
        GemOutput gem = new GemOutput(tmp.getRoot(), "web", gemdb);
        interpreter.setGenerator(gem.generating);
        // flushState later writes its gemdb.tables. file into this folder.
        interpreter.setLocalFilesystem(tmp.getRoot().getPath());
        interpreter.setChunkHeader(new ChunkHeader("web1", "web", new Date(0), new Date(60000), "access.log"));
        return gem;
    }

    @Test
    public void matchesRequestsAndResponsesIntoGemEvents() throws Exception {
        Interpreter interpreter = newInterpreter(WEB_GML);
        StringLogger log = new StringLogger();
        interpreter.setLogSink(log);
        GemOutput gem = webGem(interpreter);

        // Request 3 is never answered, so only two GEM events appear; ann's pair completes first,
        // at 3000 with code 403, so it becomes event 1 and its object, source and event type each
        // get id 1.
        interpreter.addEvent(event("request", 1000, "id", "1", "host", "web1", "user", "JDoe", "url", "/shop/cart.html"));
        interpreter.addEvent(event("request", 2000, "id", "2", "host", "web1", "user", "ann", "url", "/admin/index.html"));
        interpreter.addEvent(event("response", 3000, "id", "2", "code", "403"));
        interpreter.addEvent(event("response", 4000, "id", "1", "code", "200"));
        interpreter.addEvent(event("request", 5000, "id", "3", "host", "web1", "user", "bob", "url", "/x"));

        gem.finish();
        // Timestamps come from the response, 3 and 4 seconds after the epoch; nothing is written
        // for request 3.
        assertEquals("1,'1970-1-1 0:0:3.000',1,1,1,1,1,1,1,1,0,1,0,1,\n"
            + "2,'1970-1-1 0:0:4.000',1,1,2,2,2,1,1,1,0,0,0,1,", gem.rows("gem_event"));
        assertEquals("1,1,'/admin','index.html',\n2,1,'/shop','cart.html',", gem.rows("gem_object"));
        // Lowercase turns JDoe into jdoe, and realname puts user before the logon name.
        assertEquals("1,'ann','user ann',\n2,'jdoe','user jdoe',", gem.rows("gem_source"));
        assertEquals("1,'Denied','Access',1,\n2,'Read','Access',2,", gem.rows("gem_eventtype"));
        // Code 403 takes the 401, 403 branch and sets note to login required; code 200 leaves note
        // at its key default none, so each event gets a note row and then an id row.
        assertEquals("1,'note','login required',\n2,'id','2',\n3,'note','none',\n4,'id','1',", gem.rows("gem_eventdetail"));
        assertEquals("1,'Web servers',10,", gem.rows("gem_platformgroup"));
        // Each event lists both slots named in chunk: event 1 holds ann's request at 2 s and its
        // response at 3 s, event 2 the request at 1 s and the response at 4 s.
        assertEquals("1,1,0,2,\n1,1,0,3,\n2,1,0,1,\n2,1,0,4,", gem.rows("gem_chunkmember"));

        // flushState saves the remembered tables to a file whose name starts with gemdb.tables.;
        // if none were written, indexing [0] would throw.
        interpreter.flushState("gemdb");
        File state = tmp.getRoot().listFiles((d, n) -> n.startsWith("gemdb.tables."))[0];
        // Remember runs once per completed pair, and id 1's pair completes last, so web1 holds 1
        // rather than 2.
        assertEquals("1", interpreter.getTable("hits").get("web1"));
        assertFalse(state.exists());

        // finish runs the once final state Done; Start had moved to Counting, which added 1 for
        // each of the two responses, and Recall shows web1's last id.
        interpreter.finish();
        assertTrue(log.toString(), log.toString().contains("print:2 responses, last id on web1: 1"));
    }

    @Test
    public void eventsAreMadeWhenTheFirstChunkNameIsNoSavedEvent() throws Exception {
        // Nope names no slot of the state, yet the pair must still produce its event.
        Interpreter interpreter = newInterpreter(WEB_GML.replace("chunk := \"Req,Resp\"", "chunk := \"Nope,Resp\""));
        interpreter.setLogSink(new StringLogger());
        GemOutput gem = webGem(interpreter);

        interpreter.addEvent(event("request", 1000, "id", "1", "host", "web1", "user", "JDoe", "url", "/shop/cart.html"));
        interpreter.addEvent(event("response", 4000, "id", "1", "code", "200"));

        gem.finish();
        assertEquals("1,'1970-1-1 0:0:4.000',1,1,1,1,1,1,1,1,0,0,0,1,", gem.rows("gem_event"));
    }

    @Test
    public void conditionsChainLeftToRightAfterAFalseAnd() throws Exception {
        Interpreter interpreter = newInterpreter(String.join("\n",
            "initial state A",
            "  if A.x eq \"2\" and A.x eq \"2\" or A.x eq \"1\" then Print(\"yes\") else Print(\"no\") endif",
            "endstate", ""));
        StringLogger log = new StringLogger();
        interpreter.setLogSink(log);
        // With x = 1 both eq "2" tests are false, so the and is false; the or still tests x eq 1,
        // which is true, so yes is printed.
        interpreter.addEvent(event("any", 0, "x", "1"));
        assertEquals("print:yes\n", log.toString());
    }

    @Test
    public void aBrokenGmlNamesItsFileAndLine() throws Exception {
        try {
            newInterpreter("initial state A\n  x := GetEvent()\nendstate\n");
            // fail throws AssertionError, an Error, so the catch below cannot swallow it.
            fail();
        } catch (RuntimeException e) {
            // newInterpreter wraps the parser's message in a RuntimeException that names the GML
            // file's path.
            assertTrue(e.getMessage(), e.getMessage().matches("GML Parsing .*web.gml failed:.*"
                + "wrong number of parameters \\(0\\) for GetEvent at line 2, column 8\\."));
        }
    }
}
