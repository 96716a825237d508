/*
 * Scans single lines with a RegexFile GSL and checks what its property operators produce: each
 * operator works on the result of the one before, tables are looked up by name, and later
 * properties can read back earlier ones. The other tests cover number conversion, bit lookups of
 * negative numbers, the required operator, and nodes whose children match a given part of the line
 * or the rest of it.
 */
package nl.cyrofen.cea.gensub.scanning;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.After;
import org.junit.Test;

import nl.cyrofen.cea.gensub.matching.PlatformEvent;

/** GSL properties: each operator gets the result of the one before it; elements and their children. */
public class OperatorChainTest {

    static final String GSL = """
            [table: hosts, name, site, prio]
            hosta = Amsterdam, 1
            hostb = Berlin, 5

            [table: bits, bit, text]
            0 = read
            1 = write
            2 = exec

            [item: ops, "^([a-z]+) ([0-9]+) (.*)$"]
            type = settype+Op
            $tmp = ref+1
            host = ref+1, uppercase, lit+_x
            site = value+$tmp, lookup+hosts+name+site+nowhere
            unknown = lit+hostz, lookup+hosts+name+site+nowhere
            best = ref+3, regex+"hosts=([a-z ]+)", lookuppriority+hosts+name+prio+site
            combined = lit+hosta;hostz, lookupcombine+hosts+name+site+;
            rights = ref+2, lookupbit+bits+bit+text+/
            hex = ref+2, tobase+16
            dec = lit+ff, hextodec
            words = ref+3, regex+"([a-z]+)=([a-z/.]+)"
            second = regexref+2
            replaced = ref+3, regex+"="+":"
            nomatch = ref+3, regex+"zzz(.)"+1+none
            file = ref+3, regex+"path=([^ ]+)", filename
            dir = ref+3, regex+"path=([^ ]+)", path
            both = values+"^(host|site)$"+/
            joined = value+host+site
            name = lit+"  mIXED case  ", normalizestring
            trimmed = lit+"  x  ", trim, lowercase
            b64 = lit+"/4A=", convert+%E+%H
            tob64 = lit+ff80, convert+%H+%E
            n = count
            start = chunkheader+starttime
            broken = lit+x, lookup+nosuchtable+a+b

            [item: num, "^num$"]
            type = settype+Num
            signed = lit+00C8, convert+%H+%I
            unsigned = lit+5, convert+%I+%i

            [item: neg, "^neg ([0-9-]+)$"]
            type = settype+Neg
            rights = ref+1, lookupbit+bits+bit+text+/

            [item: need, "^need( [a-z]+)?$"]
            type = settype+Need
            x = ref+1, required

            [node: wrap, "^wrap <([^>]*)>"]
            inner = ref+1, line

            [item: wrap.kv, "^([a-z]+)=([0-9]+)$"]
            type = settype+Wrapped
            key = ref+1

            [node: kv, "^kv"]

            [item: kv.pair, "^ ([a-z]+)=([0-9]+)"]
            type = settype+Pair
            key = ref+2, lit+!
            """;

    @After
    public void reset() {
        ScanFixture.reset();
    }

    @Test
    public void operatorsChain() throws Exception {
        // The groups are 1 hosta, 2 5, and 3 the rest of the line.
        List<PlatformEvent> events = ScanFixture.scan(GSL, "hosta 5 user=bob path=/var/log/auth.log hosts=hosta hostb");
        assertEquals(1, events.size());
        PlatformEvent pe = events.get(0);
        // lit appends, so HOSTA gets _x. hostz is not in the table, so it gives nowhere.
        // lookuppriority picks hostb (prio 5 over 1). lookupcombine keeps the unknown hostz. 5 is
        // bits 0 and 2. regexref+2 reads group 2 of the words regex. normalizestring trims and
        // capitalises only the first letter. /4A= is the base64 of FF 80. count is the 3 groups.
        // An unknown table gives an empty string.
        String[][] expected = { { "platformevent", "Op" }, { "host", "HOSTA_x" }, { "site", "Amsterdam" }, { "unknown", "nowhere" },
                { "best", "Berlin" }, { "combined", "Amsterdam;hostz" }, { "rights", "read/exec" }, { "hex", "5" }, { "dec", "255" },
                { "words", "user" }, { "second", "bob" }, { "replaced", "user:bob path:/var/log/auth.log hosts:hosta hostb" },
                { "nomatch", "none" }, { "file", "auth.log" }, { "dir", "/var/log" }, { "both", "HOSTA_x/Amsterdam" },
                { "joined", "HOSTA_xAmsterdam" }, { "name", "Mixed case" }, { "trimmed", "x" }, { "b64", "FF80" },
                { "tob64", "/4A=" }, { "n", "3" }, { "start", String.valueOf(ScanFixture.START) }, { "broken", "" }, { "$tmp", "hosta" } };
        // String.valueOf turns a missing property into "null"; the property name serves as the
        // failure message.
        for (String[] e : expected)
            assertEquals(e[0], e[1], String.valueOf(pe.getProperty(e[0])));
    }

    @Test
    public void convertKeepsSmallPositiveNumbers() throws Exception {
        PlatformEvent pe = ScanFixture.scan(GSL, "num").get(0);
        // 0x00C8 is 200.
        assertEquals("200", pe.getProperty("signed"));
        assertEquals("5", pe.getProperty("unsigned"));
    }

    @Test(timeout = 10000)
    public void lookupBitEndsOnNegativeNumbers() throws Exception {
        // -3 has every bit set except bit 1, and bits 3 to 63 have no text, so they show as their
        // numbers. The timeout fails the test if the lookup does not end.
        String rights = String.valueOf(ScanFixture.scan(GSL, "neg -3").get(0).getProperty("rights"));
        assertTrue(rights, rights.startsWith("read/exec/3/") && rights.endsWith("/62/63"));
    }

    @Test
    public void elementsAndChildren() throws Exception {
        // need has no group 1, so required drops it. wrap's line operator hands a=1 to wrap.kv.
        // kv.pair matches the rest of the line after ^kv, so " x=2" matches and " nothing" does
        // not.
        List<PlatformEvent> events = ScanFixture.scan(GSL, "need", "need abc", "wrap <a=1> tail", "kv x=2", "kv nothing");
        assertEquals("required drops the first; line gives the child its line; a child sees the rest of the line", 3, events.size());
        assertEquals("Need", events.get(0).getType());
        assertEquals(" abc", events.get(0).getProperty("x"));
        assertEquals("a", events.get(1).getProperty("key"));
        assertEquals("2!", events.get(2).getProperty("key"));
    }
}
