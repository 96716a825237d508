/*
 * Tests how event times are parsed, using the shared scan, utc, format and START helpers of
 * ScanFixture. The named formats of CRMDateFormat are tested on their own. The GSL script is
 * scanned in several ways, each line picking an item by its prefix: fixed offsets, a named zone,
 * epoch seconds, dates without a year, and guessed formats. Two tests change the chunk so that the
 * chunk's DateTimeFormat1 takes over from the script's format. reset clears the fixture's shared
 * state after each test.
 */
package nl.cyrofen.cea.gensub.scanning;

import static nl.cyrofen.cea.gensub.scanning.ScanFixture.*;
import static org.junit.Assert.*;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;

import nl.cyrofen.cea.chunk.ChunkHeader;
import nl.cyrofen.cea.gensub.matching.PlatformEvent;
import nl.cyrofen.util.CRMDateFormat;

/** Event times: the date formats, settime's zones and years, the chunk's format, setflexibletime's guesses. */
public class DateParsingTest {

    /**
     * Each item captures the text after its keyword. The "off" item reads at +2, so "2024-03-01
     * 12:00" is expected as 10:00. The "zone" item reads at Amsterdam time, CET in March, so 11:00
     * becomes 10:00 too.
     */
    static final String GSL = """
            [item: off, "^off (.*)$"]
            when = ref+1, settime+2+"yyyy-MM-dd HH:mm"

            [item: zone, "^zone (.*)$"]
            when = ref+1, settime+Europe/Amsterdam+"yyyy-MM-dd HH:mm"

            [item: native, "^native (.*)$"]
            when = ref+1, settime

            [item: noyear, "^noyear (.*)$"]
            when = ref+1, settime+0+"MMM dd HH:mm:ss"

            [item: flex, "^flex (.*)$"]
            when = ref+1, setflexibletime+0+"yyyy-MM-dd HH:mm:ss"
            """;

    @After
    public void reset() {
        ScanFixture.reset();
    }

    private static List<String> times(List<PlatformEvent> events) {
        List<String> result = new ArrayList<String>();
        for (PlatformEvent pe : events)
            result.add(format("yyyy-MM-dd HH:mm:ss", pe.getDate()));
        return result;
    }

    @Test
    public void namedAndStrictFormats() throws Exception {
        CRMDateFormat c = new CRMDateFormat("c", Locale.US);
        // Format "c" reads epoch seconds, so 1709287200 s gives 1709287200000 ms.
        assertEquals(1709287200000L, c.parse("1709287200").getTime());
        // The fraction .250000 adds 250 ms to the result.
        assertEquals(1709287200250L, c.parse("1709287200.250000", null, null).getTime());
        assertEquals("c", c.toString());
        CRMDateFormat iso = new CRMDateFormat("ISO", Locale.US);
        // 11:00 at +01:00 is 10:00 UTC.
        assertEquals(utc("2024-03-01 10:00:00"), iso.parse("2024-03-01T11:00:00+01:00"));
        assertEquals("ISO", iso.toPattern());
        // Both strings must fail: the first has a leading letter before the seconds, and the
        // second names February 30, a date that does not exist.
        for (String[] bad : new String[][] { { "c", "x1709287200" }, { "yyyy-MM-dd", "2024-02-30" } }) {
            try {
                new CRMDateFormat(bad[0], Locale.US).parse(bad[1]);
                fail(bad[1]);
            } catch (ParseException expected) {
            }
        }
        try {
            // An unknown pattern is refused when the format is built, before any parse is tried.
            new CRMDateFormat("qq", Locale.US);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void settimeZonesYearsAndBadYears() throws Exception {
        List<PlatformEvent> events = scan(GSL, "off 2024-03-01 12:00", "zone 2024-03-01 11:00", "native 1709287200",
                "noyear Dec 31 23:00:00", "noyear Jan 01 01:00:00", "off 1800-01-01 00:00");
        assertEquals("the year 1800 makes the event bad", Arrays.asList("2024-03-01 10:00:00", "2024-03-01 10:00:00",
                "2024-03-01 10:00:00", "2024-12-31 23:00:00", "2025-01-01 01:00:00"), times(events));
    }

    @Test
    public void theChunksFormatWins() throws Exception {
        ScanFixture f = new ScanFixture().sublog(1, "Lines", "FileSource", "RegexFile", GSL, "");
        // The chunk's format replaces the item's own. 10:00 AM read at the item's +2 gives 08:00.
        f.chunk.setProperty("DateTimeFormat1", "dd/MM/yyyy hh:mm t");
        f.service().scanLogItem("off 01/03/2024 10:00 AM");
        assertEquals(Arrays.asList("2024-03-01 08:00:00"), times(f.events));
    }

    @Test
    public void aChunkWithoutAFormatGetsTheScriptsFormatAgain() throws Exception {
        ScanFixture f = new ScanFixture().sublog(1, "Lines", "FileSource", "RegexFile", GSL, "");
        f.chunk.setProperty("DateTimeFormat1", "dd/MM/yyyy hh:mm t");
        ScanningServiceImpl service = f.service();
        service.scanLogItem("off 01/03/2024 10:00 AM");
        // This chunk sets no DateTimeFormat1, so after setChunk the script's format applies again:
        // 12:00 at +2 gives 10:00.
        ChunkHeader plain = new ChunkHeader("host1", "Multi", START, utc("2024-03-02 00:00:00"), new File(f.dir, "plain.").getPath());
        plain.createSubLog("5.4.3.2.1.0.13.1");
        // The data file is the chunk's path prefix "plain." followed by the sublog number 1, and
        // it is written empty.
        f.write("plain.1", new byte[0]);
        service.setChunk(plain);
        service.scanLogItem("off 2024-03-01 12:00");
        assertEquals(Arrays.asList("2024-03-01 08:00:00", "2024-03-01 10:00:00"), times(f.events));
    }

    @Test
    public void setflexibletimeRecognisesOtherFormats() throws Exception {
        // 03/01/2024 is read month first, as March 1. 13/02/2024 cannot have month 13, so it is
        // read day first, as February 13. 1709287500 is 300 s after 10:00, so 10:05. 11:04 at
        // +01:00 gives 10:04.
        List<PlatformEvent> events = scan(GSL, "flex 2024-03-01 10:00:00", "flex 03/01/2024 10:01:00", "flex 13/02/2024 10:02:00",
                "flex Mar 01 10:03:00 2024", "flex 2024-03-01T11:04:00+01:00", "flex 1709287500", "flex 03/01/2019 10:06:00");
        List<String> times = times(events);
        assertEquals(Arrays.asList("2024-03-01 10:00:00", "2024-03-01 10:01:00", "2024-02-13 10:02:00", "2024-03-01 10:03:00",
                "2024-03-01 10:04:00", "2024-03-01 10:05:00"), times.subList(0, 6));
        // The last line is parsed but rejected by the chunk, so the event keeps a time that does
        // not start with 2019.
        assertFalse("too old for the chunk: the event keeps its own time", times.get(6).startsWith("2019"));
    }
}
