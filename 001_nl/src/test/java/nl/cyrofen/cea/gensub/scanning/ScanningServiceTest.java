/*
 * Builds one chunk with nine sublogs (file, multi-line, header, xml, binary, tandem block,
 * object-value, table and null-scanner logs) and scans it the three ways the service is used: blow
 * over the whole chunk, matchNextGreedy per log source, and scanLogItem line by line on a realtime
 * chunk. blow must deliver the events merged in time order and count dropped and filtered records;
 * the per-source run must give the same events in any order. Sublog 8 yields no events but fills
 * the Sites table that the multi-line GSL looks up.
 */
package nl.cyrofen.cea.gensub.scanning;

import static nl.cyrofen.cea.gensub.scanning.ScanFixture.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import nl.cyrofen.cea.chunk.ChunkHeader;
import nl.cyrofen.cea.gensub.matching.PlatformEvent;

/**
 * The scanning service as SubMapper (blow), RealtimeMapper (scanLogItem) and the indexer
 * (matchNextGreedy per source) use it, on a chunk with a sublog of each source kind.
 */
public class ScanningServiceTest {

    /** the first line's extra blanks go by the FileSource replacement */
    static final String FILE_GSL = """
            [table: FileSource, name, value]
            replace1 = "s/  +/ /"

            [node: login, "^([0-9-]+ [0-9:]+) ([a-zA-Z]+) login"]
            when = ref+1, settime+0+"yyyy-MM-dd HH:mm:ss"
            host = ref+2

            [item: login.ok, " user=([a-z]+) result=ok"]
            type = settype+LoginOK
            user = ref+1, uppercase

            [node: note, "^#"]
            """;
    /**
     * alice's line has extra blanks that the replacement must remove before the login node
     * matches. carol's result fails the item after the node has matched, garbage matches nothing,
     * and "# note" matches a node with no item.
     */
    static final String FILE_LOG = "2024-03-01 10:00:00   hostA login user=alice result=ok\n# note\n"
            + "2024-03-01 10:05:00 hostC login user=carol result=unknown\ngarbage\n"
            + "2024-03-01 10:08:00 hostB login user=kim result=ok\n";

    /**
     * Lines from BEGIN to END form one record, and name=value lines become fields. The record text
     * is joined with blanks, so action=su is found in it. lookup+Sites reads the table built from
     * sublog 8.
     */
    static final String MULTI_GSL = """
            [table: MultiLineSource, name, value]
            startrecord = "^BEGIN"
            endrecord = "^END"
            field = "^([a-z]+)=(.*)$"
            join = " "

            [item: su, "action=su"]
            type = settype+SwitchUser
            when = value+time, settime+0+"yyyy-MM-dd HH:mm:ss"
            user = value+user, uppercase
            site = value+host, lookup+Sites+host+site+unknown
            """;

    /**
     * Columns come from the #Fields line; the item and node test a column value instead of a
     * regex.
     */
    static final String HEADER_GSL = """
            [table: HeaderLineSource, name, value]
            separator = ;
            headerline = "#Fields: (.*)"

            [item: logon, value+action=logon]
            type = settype+Logon
            when = value+time, settime+0+"yyyy-MM-dd HH:mm:ss"
            user = value+user

            [node: logoff, value+action=logoff]
            """;

    static final String XML_GSL = """
            [table: XMLSource, name, value]
            rootnode = event
            multirooted = true

            [item: login, value+/event@type=login]
            type = settype+XmlLogin
            when = value+/event/time, settime+0+ISO
            user = value+/event/user
            """;

    /**
     * The node reads the 4-byte time after the 2 length bytes. Its children match the rest of the
     * record from the type letter, so N is filtered and X is dropped.
     */
    static final String BINARY_GSL = """
            [table: BinarySource, name, value]
            fixedlength = 2
            lengthsize = 2
            integer_encoding = "big endian"
            skipbytes = 0
            time_divider = 0.001

            [node: rec, "^..(%t....)"]
            when = ref+1, settime

            [item: rec.logon, "^L(%a[a-z]+)"]
            type = settype+BinLogon
            user = ref+1

            [node: rec.noise, "^N"]
            """;

    /**
     * Fields go by number: 1 is the action, 2 the user, 3 the time in seconds.
     */
    static final String OBJVAL_GSL = """
            [item: logon, ref+1=LOGON]
            type = settype+ObjLogon
            user = ref+2
            when = ref+3, settime
            """;

    /**
     * Its sublog is named Sites, the table that MULTI_GSL looks up by host.
     */
    static final String TABLE_GSL = """
            [item: row, "^([a-z]+)=([A-Za-z]+)$"]
            host = ref+1
            site = ref+2
            """;

    /** every source kind, each with its scanner and GSL */
    static ScanFixture allKinds() throws Exception {
        // hank's record starts a 4096-byte block whose rest is zeros; ivan's record follows the
        // block.
        byte[] block = new byte[4096];
        byte[] first = concat(record("2024-03-01 10:05:00", 'L', "hank"), new byte[2]);
        System.arraycopy(first, 0, block, 0, first.length);
        // judy's time in whole seconds, written with six zero decimals in the object-value lines.
        long judy = utc("2024-03-01 10:07:00").getTime() / 1000;
        return new ScanFixture()
                .sublog(1, "File Log", "FileSource", "RegexFile", FILE_GSL, FILE_LOG)
                .sublog(2, "Multi Log", "MultiLineSource", "RegexFile", MULTI_GSL,
                        "BEGIN\ntime=2024-03-01 10:01:00\nuser=bob\nhost=hostb\naction=su\nEND\nBEGIN\naction=noise\nEND\n")
                .sublog(3, "Header Log", "HeaderLineSource", "ListFile", HEADER_GSL,
                        "#Fields: time;user;action\n2024-03-01 10:02:00;dave;logon\n2024-03-01 10:02:30;erin;logoff\n")
                .sublog(4, "Xml Log", "XMLSource", "ListFile", XML_GSL,
                        "<event type=\"login\"><time>2024-03-01T10:03:00Z</time><user>frank</user></event>\n"
                        + "<event type=\"other\"><time>2024-03-01T10:03:30Z</time></event>\n")
                .sublog(5, "Binary Log", "BinarySource", "BinaryFile", BINARY_GSL,
                        concat(record("2024-03-01 10:04:00", 'L', "gina"), record("2024-03-01 10:04:10", 'N', ""),
                                record("2024-03-01 10:04:20", 'X', "x")))
                .sublog(6, "Tandem Log", "TandemBlockSource", "BinaryFile", BINARY_GSL,
                        concat(block, record("2024-03-01 10:06:00", 'L', "ivan")))
                .sublog(7, "ObjVal Log", "ObjValSource", "RegexListFile", OBJVAL_GSL,
                        objval("((uint) 1) = (((string) \"LOGON\"(string) \"judy\"(time) " + judy + ".000000))",
                               "((uint) 2) = (((string) \"LOGOFF\"(string) \"judy\"(time) " + judy + ".000000))"))
                .sublog(8, "Sites", "FileTableSource", "RegexFile", TABLE_GSL, "hosta=Amsterdam\nhostb=Berlin\n")
                .sublog(9, "Null Log", "FileSource", "NullScanner", FILE_GSL, "2024-03-01 10:09:00 hostA login user=x result=ok\n");
    }

    /**
     * Nine events, from sublogs 1 to 7 only, in time order, so File Log's kim comes last. Only
     * bob's host is in the Sites table.
     */
    static final List<String> EXPECTED = Arrays.asList(
            "LoginOK 10:00:00 user=ALICE site=null sublogname=File Log sublogtype=1",
            "SwitchUser 10:01:00 user=BOB site=Berlin sublogname=Multi Log sublogtype=2",
            "Logon 10:02:00 user=dave site=null sublogname=Header Log sublogtype=3",
            "XmlLogin 10:03:00 user=frank site=null sublogname=Xml Log sublogtype=4",
            "BinLogon 10:04:00 user=gina site=null sublogname=Binary Log sublogtype=5",
            "BinLogon 10:05:00 user=hank site=null sublogname=Tandem Log sublogtype=6",
            "BinLogon 10:06:00 user=ivan site=null sublogname=Tandem Log sublogtype=6",
            "ObjLogon 10:07:00 user=judy site=null sublogname=ObjVal Log sublogtype=7",
            "LoginOK 10:08:00 user=KIM site=null sublogname=File Log sublogtype=1");

    @After
    public void reset() {
        ScanFixture.reset();
    }

    /**
     * Each event is shown as its type, its UTC time and the four properties that tell where it
     * came from.
     */
    private static List<String> show(List<PlatformEvent> events) {
        List<String> result = new ArrayList<String>();
        for (PlatformEvent pe : events)
            result.add(ScanFixture.show(pe, "user", "site", "sublogname", "sublogtype"));
        return result;
    }

    @Test
    public void subMapperBlowsEverySourceKindInTimeOrder() throws Exception {
        ScanFixture f = allKinds();
        ScanningServiceImpl service = f.service();
        service.blow();
        assertEquals(EXPECTED, show(f.events));
        assertEquals("carol's unknown result, the noise record, other xml, 'X', LOGOFF and 'garbage'",
                6, service.getDroppedRecordsCount());
        assertEquals("'# note', erin's logoff, 'N'", 3, service.getFilteredRecordsCount());
        // host is set by the login node, yet it appears on the item's event.
        assertEquals("hostA", f.events.get(0).getProperty("host"));
    }

    @Test
    public void indexerMatchesEachSourceInTurn() throws Exception {
        ScanFixture f = allKinds();
        ScanningServiceImpl service = f.service();
        List<PlatformEvent> events = new ArrayList<PlatformEvent>();
        // Every source's events are collected; with nine expected, the table and null-scanner
        // sublogs must add none.
        for (LogSource ls : service.getLogSources()) {
            // A fresh event for each match, seeded with the source's line count; 0 from
            // matchNextGreedy means an event was filled.
            PlatformEvent pe = new PlatformEvent(ls.getLineCount());
            pe.setChunkHeader(f.chunk);
            while (ls.matchNextGreedy(pe) == 0) {
                // Here the caller sets these, because the expected strings need them.
                pe.setProperty("sublogname", ls.subLogName());
                pe.setProperty("sublogtype", Integer.valueOf(ls.getSubLogType()));
                events.add(pe);
                pe = new PlatformEvent(ls.getLineCount());
                pe.setChunkHeader(f.chunk);
            }
            ls.close();
        }
        List<String> shown = show(events);
        // Sources are read one after another, not merged by time, so both lists are sorted before
        // they are compared.
        Collections.sort(shown);
        List<String> expected = new ArrayList<String>(EXPECTED);
        Collections.sort(expected);
        assertEquals(expected, shown);
    }

    @Test
    public void realtimeMapperScansSingleItems() throws Exception {
        ScanFixture f = new ScanFixture().sublog(1, "File Log", "FileSource", "RegexFile", FILE_GSL, "");
        // Only the settings are written; the fixture's chunk is not used, and the lines come from
        // scanLogItem.
        f.settings();
        ChunkHeader ch = new ChunkHeader("Realtime", "Multi", new Date(), new Date(), "Realtime");
        ScanningService scanning = new ScanningServiceImpl();
        scanning.setLogSink(f.log);
        scanning.setChunk(ch);
        scanning.addReservoir(f);
        scanning.init();
        // This line has single blanks, so the replacement has nothing to do; garbage gives no
        // event.
        scanning.scanLogItem("2024-03-01 10:00:00 hostA login user=alice result=ok");
        scanning.scanLogItem("garbage");
        scanning.scanLogItem("2024-03-01 10:08:00 hostB login user=kim result=ok");
        assertEquals(Arrays.asList("LoginOK 10:00:00 user=ALICE site=null sublogname=File Log sublogtype=1",
                "LoginOK 10:08:00 user=KIM site=null sublogname=File Log sublogtype=1"), show(f.events));
    }
}
