/*
 * Round trips each ObjValItem type through toString and createFromString, nested and empty lists
 * included. It also checks the escapes of ChunkParser.stringify and destringify. A bad type name
 * must fail in the parser, while an unclosed string must fail in the tokenizer.
 */
package nl.cyrofen.cea.chunk;

import static org.junit.Assert.*;

import java.io.StringReader;

import org.junit.Test;

/** The ObjVal text format: every item type round trips through toString and the parser; string escapes. */
public class ObjValTest {

    /**
     * Compares both the text and equals, then returns the parsed item so the caller can check its
     * typed getter.
     */
    private static ObjValItem roundTrip(ObjValItem item) throws Exception {
        ObjValItem back = ObjValItem.createFromString(item.toString());
        assertEquals(item.toString(), back.toString());
        assertEquals(item, back);
        return back;
    }

    @Test
    public void everyTypeRoundTrips() throws Exception {
        assertEquals(-5, roundTrip(new ObjValItem(-5)).getInt());
        ObjValItem uint = new ObjValItem();
        // 4000000000 is above Integer.MAX_VALUE, which is 2147483647, so getUInt has to return it
        // as a long.
        uint.setUint("4000000000");
        assertEquals(4000000000L, roundTrip(uint).getUInt());
        assertEquals(1.5f, roundTrip(new ObjValItem(1.5f)).getFloat(), 0f);
        assertEquals("5.4.3.2.1.0.1.1", roundTrip(ObjValItem.objIdCreate("5.4.3.2.1.0.1.1")).getValue());
        assertEquals("tab\there", roundTrip(new ObjValItem("tab\there")).getString());
        ObjValItem octets = new ObjValItem();
        // The bytes are hex pairs separated by colons: 0a is 10, and ff is -1 as a signed byte.
        octets.setOctstr("0a:ff");
        assertArrayEquals(new byte[] { 10, -1 }, roundTrip(octets).getData());
        ObjValItem time = new ObjValItem();
        // The time is in seconds with a fraction, so 1190000000.25 s becomes 1190000000250 ms.
        time.setTime("1190000000.250000");
        assertEquals(1190000000250L, roundTrip(time).getTime().getTime());

        // An empty octstr and an empty item nested inside a list check that type and size survive
        // even when there is no value to print.
        ObjValItem emptyOctets = new ObjValItem();
        emptyOctets.setOctstr("");
        ObjValItem inner = new ObjValItem();
        inner.add(emptyOctets);
        inner.add(new ObjValItem());
        ObjValItem nested = new ObjValItem();
        nested.add(new ObjValItem(7, false));
        nested.add(inner);
        ObjValItem back = roundTrip(nested);
        assertEquals("octstr", back.get(1).get(0).getType());
        assertEquals(0, back.get(1).get(1).size());
    }

    @Test
    public void pointerIsReadAsItsOwnType() throws Exception {
        ObjValItem pointer = ObjValItem.createFromString("(pointer) 1234");
        assertEquals("pointer", pointer.getType());
        assertEquals("(pointer) 1234", pointer.toString());
    }

    @Test
    public void stringEscapes() throws Exception {
        String s = "quote\" back\\ nl\n cr\r tab\t bell\007";
        String raw = ChunkParser.stringify(s);
        // A quote or a backslash gets a backslash in front; newline, return and tab become
        // letters; the bell character, code 7, becomes the octal escape \007.
        assertEquals("\"quote\\\" back\\\\ nl\\n cr\\r tab\\t bell\\007\"", raw);
        assertEquals(s, ChunkParser.destringify(raw));
        assertEquals("\"\"", ChunkParser.stringify(null));
        // destringify also accepts hex \x41 for A, octal \102 for B, and \b and \f; an unknown
        // escape such as \q becomes the plain letter.
        assertEquals("AB\b\fq", ChunkParser.destringify("\"\\x41\\102\\b\\f\\q\""));
        assertEquals(s, ObjValItem.createFromString("(string) " + raw).getString());
    }

    @Test
    public void louiseLineAndErrors() throws Exception {
        ObjValList line = new ChunkParser(new StringReader("((objval)((uint) 1(uint) 6000)(objval)())\n")).ObjValList();
        assertEquals(6000, line.getObjValItem(0).get(1).getInt());
        try {
            ObjValItem.createFromString("(bogus) 1");
            fail();
        } catch (ParseException expected) {
        }
        try {
            ObjValItem.createFromString("(string) \"open");
            fail();
        } catch (TokenMgrError expected) {
        }
    }
}
