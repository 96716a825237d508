/*
 * Parses grouping text through GroupingImpl the way the mappers read it and checks which groups,
 * aspects and person fields each kind of GEM dimension receives. It also checks GroupParser's
 * string escapes and section aliases, and that syntax errors report their line. FILE holds one
 * section of each kind under test. The grouping helper builds a GroupingImpl from a string by
 * calling setGroupingFile, setEncoding and init, in that order.
 */
package nl.cyrofen.cea.gensub.generating.grouping;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;

import nl.cyrofen.cea.gensub.generating.model.GemDimension;
import nl.cyrofen.cea.gensub.generating.model.GemGroup;
import nl.cyrofen.cea.gensub.generating.model.GemTable;
import nl.cyrofen.cea.gensub.generating.model.Reference;

/** A grouping file, read the way the mappers read it (GroupingImpl.init), groups GEM items. */
public class GroupParserTest {

    /**
     * A quoted target name is followed by rule blocks, and any one block matching places the item
     * in the target. "match" compares the whole value and "start" compares a prefix. Watched takes
     * items in Servers but not in Spare. The aspect section gives root role=admin, which Admins
     * then matches. The Epriseuser target holds three name fields.
     */
    static final String FILE =
        "# sample grouping\n"
        + "[EventGroup]\n"
        + "\"Logons\"\n"
        + "{ match eventmainclass \"Logon\" }\n"
        + "\n"
        + "[PlatformGroup]   ; by address or name\n"
        + "\"Servers\"\n"
        + "{ start platformname \"10.1.\" }\n"
        + "{ match platformname \"db\" }\n"
        + "\"Spare\"\n{ match platformname \"spare\" }\n"
        + "[PlatformDepend]\n"
        + "\"Watched\"\n"
        + "{\n  in platform_group \"Servers\"\n  out platform_group \"Spare\"\n}\n"
        + "[SourceAspects]\n"
        + "role = \"admin\"\n"
        + "{ match logonname \"root\" }\n"
        + "[SourceGroup]\n"
        + "\"Admins\"\n"
        + "{ match role \"admin\" }\n"
        + "[Epriseuser]\n"
        + "\"Ann\" \"Smith\" \"42\"\n"
        + "{ match logonname \"asmith\" }\n";

    static GroupingImpl grouping(String text) {
        GroupingImpl grouping = new GroupingImpl();
        grouping.setGroupingFile(new ByteArrayInputStream(text.getBytes()), "test_group.cfg");
        grouping.setEncoding("UTF-8");
        grouping.init();
        return grouping;
    }

    /**
     * Group names in the collection's iteration order, used to compare results as one string.
     */
    static List names(Collection groups) {
        List names = new ArrayList();
        for (Iterator i = groups.iterator(); i.hasNext();) {
            names.add(((GemGroup) i.next()).name());
        }
        return names;
    }

    /**
     * A shared platform type for every platform and origin built below.
     */
    static final Reference UNIX = new Reference(new GemTable.PlatformType("unix"));

    @Test
    public void sectionsAndRulesGroupTheItems() {
        GroupingImpl grouping = grouping(FILE);
        // Period/Platform are read as Time/Evpli; a Depend section joins its Group section
        assertEquals("[Epriseuser, EventGroup, EvpliGroup, SourceAspects, SourceGroup]",
            new TreeSet(grouping.getSections().keySet()).toString());

        assertEquals("[Servers, Watched]", names(grouping.group(new GemDimension.Platform("10.1.2.3", UNIX))).toString());
        assertEquals("[Servers, Watched]", names(grouping.group(new GemDimension.Platform("db", UNIX))).toString());
        assertEquals("[]", names(grouping.group(new GemDimension.Platform("10.2.0.1", UNIX))).toString());
        // an origin is grouped as a platform, into origin groups
        Collection origin = grouping.group(new GemDimension.Origin("10.1.9.9", UNIX));
        assertEquals("[Servers, Watched]", names(origin).toString());
        assertTrue(origin.iterator().next() instanceof GemGroup.Origin);

        // an aspect section gives the source an aspect, which a group section then matches
        GemDimension.Source root = new GemDimension.Source("root", "");
        // group() also sets the role aspect on the source, which Admins then matches.
        assertEquals("[Admins]", names(grouping.group(root)).toString());
        assertEquals("admin", root.getAspects().get("role"));
        // an Epriseuser gives the source its person
        GemDimension.Source ann = new GemDimension.Source("asmith", "");
        // The Epriseuser entry adds no group but sets the source's realname to the second field,
        // Smith.
        assertEquals("[]", names(grouping.group(ann)).toString());
        assertEquals("Smith", ann.realname());
        assertEquals("[Logons]", names(grouping.group(
            new GemDimension.EventType("Logon", "login", new Reference(new GemTable.SuccessClass("ok"))))).toString());
    }

    @Test
    public void stringsReadAndWriteTheirEscapes() throws Exception {
        // The file text holds escaped quotes, an escaped backslash and a lone backslash before
        // "user". The parser turns \" into a quote and \\ into one backslash, and keeps the lone
        // backslash as it is.
        Map sections = new GroupParser(new StringReader(
            "[EventGroup]\n\"say \\\"hi\\\" C:\\\\dir DOMAIN\\user\"\n")).groupFile();
        String name = ((Target) ((Section) sections.get("EventGroup")).getTargets().iterator().next()).name();
        assertEquals("say \"hi\" C:\\dir DOMAIN\\user", name);
        // stringify escapes every quote and every backslash, so the lone backslash is doubled.
        // null becomes an empty quoted string.
        String written = GroupParser.stringify(name);
        assertEquals("\"say \\\"hi\\\" C:\\\\dir DOMAIN\\\\user\"", written);
        assertEquals("\"\"", GroupParser.stringify(null));
        // Parsing the written form again gives back the same name.
        sections = new GroupParser(new StringReader("[EventGroup]\n" + written)).groupFile();
        assertEquals(name, ((Section) sections.get("EventGroup")).getTargets().iterator().next().toString());
        // alias maps TimeGroup to PeriodGroup and EvpliGroup to PlatformGroup.
        assertEquals("PeriodGroup", GroupParser.alias("TimeGroup"));
        assertEquals("PlatformGroup", GroupParser.alias("EvpliGroup"));
    }

    @Test
    public void errorsAreReportedWithTheirLine() {
        try {
            grouping("[EventGroup]\n\"Logons\"\n{ match eventmainclass }\n");
            fail("parsed a rule without a value");
        } catch (GroupingImpl.RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("line 3"));
        }
        try {
            grouping("[EventGroup]\n\n\"Logons\" @\n");
            fail("parsed an unknown character");
        } catch (GroupingImpl.RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("line 3"));
        }
    }
}
