/*
 * Blows a one-sublog chunk of a 3-byte header and one binary record through BinaryFile and checks
 * the single event's properties. The GSL's integer_encoding line is filled in per test: left out,
 * every group kind is checked; set to little endian, only the integer groups and the binex match
 * are checked.
 */
package nl.cyrofen.cea.gensub.scanning;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

import nl.cyrofen.cea.gensub.matching.PlatformEvent;

/** BinaryFile's pattern form (tokens, special, typed and repeated references), its byte order and the binex operator. */
public class BinaryScanningTest {

    /**
     * The %s takes the encoding line; %% survives String.format as a single %. skipbytes 3 passes
     * the HDR header, and ^.. in the item passes the record's 2 length bytes.
     */
    static final String GSL = """
            [table: BinarySource, name, value]
            fixedlength = 2
            lengthsize = 2
            skipbytes = 3
            time_zero = "1 Jan 2000 00:00:00 UTC"
            time_divider = 0.001
            %s

            [table: tokens, name, value]
            u16 = ..
            word = "{u16}"
            price = ....
            real = ....

            [table: special, name, value]
            price = mul 0.01
            real = float

            [item: rec, "^..R(%%n{word})(%%s{u16})({price})({real})(%%t....)(%%n[^;])*;(%%a.*)"]
            type = settype+Rec
            u = ref+1
            s = ref+2
            price = ref+3
            real = ref+4
            when = ref+5, settime
            list = ref+6
            second = ref+6+2
            text = ref+7
            n = count
            bx = ref+0, binex+"R(%%n..)"
            """;

    /** a 3-byte file header, then one record; its length in little endian, as BinarySource reads it by default */
    static final byte[] LOG = { 'H', 'D', 'R', 25, 0, 'R', 1, 2, (byte) 0xff, (byte) 0xfe, 0, 0, 0x30, 0x39,
            0x3f, (byte) 0xc0, 0, 0, 0, 0, 0x0e, 0x10, 7, 8, 9, ';', 'o', 'k' };

    @After
    public void reset() {
        ScanFixture.reset();
    }

    private static PlatformEvent scan(String encoding) throws Exception {
        ScanFixture f = new ScanFixture().sublog(1, "Bin", "BinarySource", "BinaryFile", String.format(GSL, encoding), LOG);
        f.service().blow();
        assertEquals(1, f.events.size());
        return f.events.get(0);
    }

    @Test
    public void bigEndianByDefault() throws Exception {
        PlatformEvent pe = scan("");
        // 00 00 0e 10 is 3600, counted from time_zero, which shows as 01:00:00 UTC.
        assertEquals("Rec 01:00:00", ScanFixture.show(pe));
        assertEquals("2000-01-01", ScanFixture.format("yyyy-MM-dd", pe.getDate()));
        // 01 02 read unsigned: 0x0102 = 258.
        assertEquals(258L, pe.getProperty("u"));
        // ff fe read signed: -2.
        assertEquals(-2L, pe.getProperty("s"));
        // 00 00 30 39 is 12345; mul 0.01 makes it 123.45.
        assertEquals(123.45, (Double) pe.getProperty("price"), 1e-9);
        assertEquals(1.5f, pe.getProperty("real"));
        // The repeated group keeps each repeat in a list; ref+6+2 takes the second one.
        assertEquals(Arrays.asList(7L, 8L, 9L), pe.getProperty("list"));
        assertEquals(8L, pe.getProperty("second"));
        assertEquals("ok", pe.getProperty("text"));
        // count gives the pattern's 7 groups, as an Integer.
        assertEquals(7, pe.getProperty("n"));
        // binex matches R(%n..) against the whole match, so it reads u's bytes 01 02 again.
        assertEquals(258L, pe.getProperty("bx"));
    }

    @Test
    public void littleEndianWhenTheGslSaysSo() throws Exception {
        PlatformEvent pe = scan("integer_encoding = \"little endian\"");
        // With the order reversed, 02 01 is 513 and fe ff is -257.
        assertEquals(513L, pe.getProperty("u"));
        assertEquals(-257L, pe.getProperty("s"));
        assertEquals("binex gets the byte order of its element", 513L, pe.getProperty("bx"));
    }
}
