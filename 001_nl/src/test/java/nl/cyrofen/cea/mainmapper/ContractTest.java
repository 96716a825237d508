/*
 * Fixes how ContractParser reads time literals and offsets, and how Contract's start, end and load
 * times are built from them. It also covers two helpers the mapper relies on: Schedule counting a
 * year day back from the year's end, and ChunkTree picking the newest header of each matched
 * directory. A literal is fourteen digits read as GMT. An offset has the same fourteen digits
 * after a leading minus. Anything else must throw IllegalArgumentException.
 */
package nl.cyrofen.cea.mainmapper;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;

import nl.cyrofen.cea.logging.NullLogger;
import nl.cyrofen.util.Schedule;

/**
 * The times and offsets of the mapper's contract, as its commands read them through ContractParser.
 */
public class ContractTest {

    @Test
    public void aTimeLiteralIsGmtYyyyMMddHHmmss() {
        // The literal is read in GMT, so the millisecond value does not depend on the default time
        // zone of the machine running the test.
        assertEquals(1709288100000L, ContractParser.parseTimeLiteral("20240301101500").getTime());
        assertEquals(new Date(1709288100000L), new Contract.EndTime("20240301101500").endtime());
        Contract.StartTime fixed = new Contract.StartTime("20240301101500");
        assertEquals(new Date(1709288100000L), fixed.starttime());
        // A start time given as a literal is fixed, so sliding() is false.
        assertFalse(fixed.sliding());
    }

    @Test
    public void neverIsNoTimeAndNowLoadsAtOnce() {
        // never parses to null rather than throwing; LoadTime is built from it here with its
        // second argument true.
        assertNull(ContractParser.parseTimeLiteral("never"));
        Contract.LoadTime never = new Contract.LoadTime("never", true);
        assertTrue(never.never());
        assertFalse(never.loadNow());
        Contract.LoadTime now = new Contract.LoadTime("now");
        // now carries no load time of its own; loadNow() tells the caller to load at once.
        assertNull(now.loadtime());
        assertTrue(now.loadNow());
    }

    @Test
    public void anOffsetIsAPeriodInSecondsBeforeTheLoadTime() {
        // Fields are -YYYYMMDDhhmmss: -00000007000000 is 7 days, 7 × 86400 = 604800 seconds.
        assertEquals(7 * 86400, ContractParser.parseOffset("-00000007000000"));
        // a year counts 365 days, a month 30
        assertEquals((365 + 30 + 1) * 86400 + 3600 + 120 + 3, ContractParser.parseOffset("-00010101010203"));
        Contract.StartTime sliding = new Contract.StartTime("-00000001000000");
        assertTrue(sliding.sliding());
        assertEquals(86400, sliding.offset());
        // A sliding start is the reference time minus the offset: one day is 86400000 ms earlier.
        assertEquals(new Date(1709288100000L - 86400000L), sliding.starttime(new Date(1709288100000L)));
    }

    @Test
    public void aYearDayCountedBackFromTheEndIsTheLastDayOfTheYear() {
        // The element starting with -1 counts back from the end of the year, so due() from a
        // moment in mid-year gives the start of the year's last day.
        Schedule schedule = new Schedule(0, 0, Schedule.DONTCARE, Schedule.DONTCARE, Schedule.DONTCARE,
                Schedule.DONTCARE, new Schedule().element(-1, 0, 0));
        assertEquals(new GregorianCalendar(2025, Calendar.DECEMBER, 31).getTime(),
                schedule.due(new GregorianCalendar(2025, Calendar.JUNE, 1, 12, 0).getTime()));
    }

    @Test
    public void theNewestChunksAreTheNewestHeaderOfEachMatchedDirectory() throws Exception {
        File depot = Files.createTempDirectory("depot").toFile();
        // Each row is a directory name followed by the header files created in it; c.2 stays
        // empty.
        String[][] dirs = { { "a.2", "10000000", "30000000" }, { "b.2", "20000000" }, { "c.2" } };
        for (String[] dir : dirs) {
            File d = new File(depot, dir[0]);
            d.mkdir();
            for (int i = 1; i < dir.length; i++) {
                new File(d, dir[i]).createNewFile();
            }
        }
        ChunkTree tree = new ChunkTree(new Date(0), null);
        // The wildcard *.2 matches all three directories.
        tree.add(new File(depot, "*.2"));
        List results = new ArrayList();
        // Only directories that hold headers give a result, and only their newest one: 30000000
        // for a.2 and 20000000 for b.2. The empty c.2 gives nothing.
        tree.getNewestChunks(results, new NullLogger());
        // Sorted so that the check does not depend on the order in which results are added.
        Collections.sort(results);
        assertEquals(Arrays.asList(new File(depot, "a.2/30000000"), new File(depot, "b.2/20000000")), results);
    }

    @Test
    public void aBadLiteralIsRefused() {
        // Each is refused: month 13, a day past the end of February, thirteen digits, separators,
        // now (which LoadTime handles on its own), and empty input.
        String[] bad = { "20241301000000", "20240230000000", "2024030110150", "2024-03-01", "now", "" };
        for (String literal : bad) {
            try {
                ContractParser.parseTimeLiteral(literal);
                fail(literal);
            } catch (IllegalArgumentException expected) {
            }
        }
        // An offset needs the leading minus and exactly fourteen digits, with nothing after them.
        for (String offset : new String[] { "00000007000000", "-0000000700000", "-00000007000000x" }) {
            try {
                ContractParser.parseOffset(offset);
                fail(offset);
            } catch (IllegalArgumentException expected) {
            }
        }
        try {
            // A start time that is neither a literal nor an offset is refused in the constructor.
            new Contract.StartTime("-7 days");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
