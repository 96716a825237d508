/*
 * Blows chunks whose sublogs each set one text-source option, then reads each event's text
 * property. ITEM fills in the match pattern, the type number and the text operators. For the
 * header and xml sources its quotes are removed, so the pattern becomes a value condition.
 */
package nl.cyrofen.cea.gensub.scanning;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import nl.cyrofen.cea.gensub.matching.PlatformEvent;

/** Settings of the text sources: escapes, continuation lines, a default header with a sweep field, a single xml document. */
public class SourceRulesTest {

    static final String ITEM = """
            [item: any, "%s"]
            type = settype+S%s
            text = %s
            """;

    @After
    public void reset() {
        ScanFixture.reset();
    }

    @Test
    public void textSourceSettings() throws Exception {
        // ^; becomes ; while ^^ stays; the empty line gives no event, and "  d  " comes through
        // trimmed. A line not starting with a digit is joined to the one before it with |, keeping
        // its blanks. With rest as the sweep field, amy's surplus columns a;b;c go to rest and z
        // stays in end. One document with multirooted false still gives an event for each event
        // element, and skip gives none.
        ScanFixture f = new ScanFixture()
                .sublog(1, "escapes", "FileSource", "RegexFile", """
                        [table: FileSource, name, value]
                        escapeCharacter = ^
                        deEscape = ;
                        """ + String.format(ITEM, ".+", 1, "ref+0"), "a^;b^^c\n\n  d  \n")
                .sublog(2, "continued", "MultiLineSource", "RegexFile", """
                        [table: MultiLineSource, name, value]
                        startrecord = "^[0-9]"
                        join = "|"
                        """ + String.format(ITEM, ".+", 2, "ref+0"), "1 first\n  more\n2 second\n")
                .sublog(3, "swept", "HeaderLineSource", "ListFile", """
                        [table: HeaderLineSource, name, value]
                        separator = ;
                        defaultheaderline = "user;rest;end"
                        sweepfield = rest
                        """ + String.format(ITEM.replace("\"%s\"", "%s"), "value+user=.", 3, "value+user, lit+:, value+rest, lit+:, value+end"),
                        "amy;a;b;c;z\nbob;d;z\n")
                .sublog(4, "document", "XMLSource", "ListFile", """
                        [table: XMLSource, name, value]
                        rootnode = event
                        multirooted = false
                        """ + String.format(ITEM.replace("\"%s\"", "%s"), "value+/event/user=.", 4, "value+/event/user"),
                        "<log><event><user>x</user></event><skip/><event><user>y</user></event></log>");
        f.service().blow();
        List<String> texts = new ArrayList<String>();
        for (PlatformEvent pe : f.events)
            texts.add(pe.getType() + " " + pe.getProperty("text"));
        // Natural string order, so the check does not depend on the order in which blow delivers
        // events across sublogs.
        texts.sort(null);
        assertEquals(Arrays.asList("S1 a;b^^c", "S1 d", "S2 1 first|  more", "S2 2 second", "S3 amy:a;b;c:z", "S3 bob:d:z",
                "S4 x", "S4 y"), texts);
    }

    @Test
    public void lastSweepFieldTakesTheSurplusColumns() throws Exception {
        // rest is the last column, so it takes a;b with the separator kept.
        ScanFixture f = new ScanFixture().sublog(1, "swept", "HeaderLineSource", "ListFile", """
                [table: HeaderLineSource, name, value]
                separator = ;
                defaultheaderline = "user;rest"
                sweepfield = rest
                """ + String.format(ITEM.replace("\"%s\"", "%s"), "value+user=.", 1, "value+user, lit+:, value+rest"),
                "amy;a;b\n");
        f.service().blow();
        assertEquals(1, f.events.size());
        assertEquals("amy:a;b", f.events.get(0).getProperty("text"));
    }

    @Test
    public void quotedValueMayStartAtLineEnd() throws Exception {
        // rest's quoted value opens at the end of the first line and closes on the next; the
        // quotes go and the line break stays in the value.
        ScanFixture f = new ScanFixture().sublog(1, "multiline", "HeaderLineSource", "ListFile", """
                [table: HeaderLineSource, name, value]
                separator = ;
                defaultheaderline = "user;rest;end"
                """ + String.format(ITEM.replace("\"%s\"", "%s"), "value+user=.", 1, "value+user, lit+:, value+rest, lit+:, value+end"),
                "amy;\"\nx\";z\n");
        f.service().blow();
        assertEquals(1, f.events.size());
        assertEquals("amy:\nx:z", f.events.get(0).getProperty("text"));
    }
}
