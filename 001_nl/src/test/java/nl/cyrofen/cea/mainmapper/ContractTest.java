package nl.cyrofen.cea.mainmapper;

import static org.junit.Assert.*;

import java.util.Date;

import org.junit.Test;

/**
 * The times and offsets of the mapper's contract, as its commands read them through ContractParser.
 */
public class ContractTest {

    @Test
    public void aTimeLiteralIsGmtYyyyMMddHHmmss() {
        assertEquals(1709288100000L, ContractParser.parseTimeLiteral("20240301101500").getTime());
        assertEquals(new Date(1709288100000L), new Contract.EndTime("20240301101500").endtime());
        Contract.StartTime fixed = new Contract.StartTime("20240301101500");
        assertEquals(new Date(1709288100000L), fixed.starttime());
        assertFalse(fixed.sliding());
    }

    @Test
    public void neverIsNoTimeAndNowLoadsAtOnce() {
        assertNull(ContractParser.parseTimeLiteral("never"));
        Contract.LoadTime never = new Contract.LoadTime("never", true);
        assertTrue(never.never());
        assertFalse(never.loadNow());
        Contract.LoadTime now = new Contract.LoadTime("now");
        assertNull(now.loadtime());
        assertTrue(now.loadNow());
    }

    @Test
    public void anOffsetIsAPeriodInSecondsBeforeTheLoadTime() {
        assertEquals(7 * 86400, ContractParser.parseOffset("-00000007000000"));
        // a year counts 365 days, a month 30
        assertEquals((365 + 30 + 1) * 86400 + 3600 + 120 + 3, ContractParser.parseOffset("-00010101010203"));
        Contract.StartTime sliding = new Contract.StartTime("-00000001000000");
        assertTrue(sliding.sliding());
        assertEquals(86400, sliding.offset());
        assertEquals(new Date(1709288100000L - 86400000L), sliding.starttime(new Date(1709288100000L)));
    }

    @Test
    public void aBadLiteralIsRefused() {
        String[] bad = { "20241301000000", "20240230000000", "2024030110150", "2024-03-01", "now", "" };
        for (String literal : bad) {
            try {
                ContractParser.parseTimeLiteral(literal);
                fail(literal);
            } catch (IllegalArgumentException expected) {
            }
        }
        for (String offset : new String[] { "00000007000000", "-0000000700000", "-00000007000000x" }) {
            try {
                ContractParser.parseOffset(offset);
                fail(offset);
            } catch (IllegalArgumentException expected) {
            }
        }
        try {
            new Contract.StartTime("-7 days");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
