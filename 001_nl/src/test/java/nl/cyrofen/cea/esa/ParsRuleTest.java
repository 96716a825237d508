/*
 * Feeds rule text straight to ParsRule.parseRuleFile and checks the EsaRuleSet it builds. It
 * covers policy and attention rules with their groups, the significance lines of both significance
 * sections, the defaults of an empty rule, and the hidden values that initialize writes. It also
 * checks which inputs fail in the parser and which fail in the tokenizer.
 */
package nl.cyrofen.cea.esa;

import static org.junit.Assert.*;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import nl.cyrofen.cea.gensub.database.DatabaseIF;
import nl.cyrofen.cea.gensub.generating.gemdbstate.GemDbStateService;
import nl.cyrofen.cea.gensub.generating.model.GemGroup;
import nl.cyrofen.cea.gensub.generating.model.GemItem;
import nl.cyrofen.cea.gensub.generating.model.GemMeta;
import nl.cyrofen.cea.logging.NullLogger;

/** The rule file grammar of policy.pcy and groups.sig. */
public class ParsRuleTest {

    static EsaRuleSet parse(String text) throws ParseException {
        return new ParsRule(new StringReader(text)).parseRuleFile();
    }

    static String groups(GemGroup[] groups) {
        StringBuilder b = new StringBuilder();
        for (GemGroup group : groups) {
            // Drops the first four characters of each group's table name, leaving for example
            // eventtypegroup, and lists the pairs as name=group.
            b.append(group.getTableName().substring(4)).append('=').append(group.name()).append(' ');
        }
        return b.toString().trim();
    }

    @Test
    public void everySectionKind() throws Exception {
        // The text mixes three comment styles: a "#" line, a ";" tail and a "//" tail. It also
        // tests escapes: in the file, id "P\"1" gives P"1, and description "a\\b\n" gives a\b\n,
        // with the backslash and n kept as two characters.
        EsaRuleSet set = parse("\n# policy\n[Audit Policy]\n"
            + "{\n  id = \"P\\\"1\"   ; a quote in the id\n  description = \"a\\\\b\\n\"\n"
            + "  obj_group = \"O\"\n  src_group = \"S\"\n  platform_group = \"PL\"\n  origin_group = \"OR\"\n"
            + "  target_group = \"T\"\n  event_group = \"E\"\n  period_group = \"PE\"\n}\n"
            + "[Audit Attention]\n{ id = \"low\" severity = 2 }\n\n{ id = \"high\"\n severity = 7 } // second\n"
            + "[Significance]\n\"O\" in obj_group = 1\n\"S\" in src_group = 2\n\"PL\" in platform_group = 3\n"
            + "\"OR\" in origin_group = 4\n\"T\" in target_group = 5\n\"E\" in event_group = 6\n"
            + "[Audit Significance]\n\"PE\" in period_group = 7");

        assertEquals(1, set.policyRuleTableSize());
        EsaRule policy = set.getPolicyRule(0);
        assertTrue(policy.isAPolicyRule());
        assertEquals("P\"1", policy.getIDString());
        assertEquals("a\\b\\n", policy.getDescription());
        // The groups come back in a fixed order, event type first and target last, no matter in
        // which order the rule lists them.
        assertEquals("eventtypegroup=E periodgroup=PE sourcegroup=S objectgroup=O platformgroup=PL origingroup=OR targetgroup=T",
            groups(policy.getGemGroup()));

        // attention rules by descending severity
        assertEquals(2, set.attentionRuleTableSize());
        // high, with severity 7, comes first even though it is written after low, with severity 2.
        assertEquals("high", set.getAttentionRule(0).getIDString());
        assertEquals(7, set.getAttentionRule(0).getSeverity());
        assertEquals("low", set.getAttentionRule(1).getIDString());

        // getGroups keeps file order across both significance sections and prints each entry as
        // name:significance.
        assertEquals("[O:1, S:2, PL:3, OR:4, T:5, E:6, PE:7]", set.getGroups().toString());
        assertEquals("objectgroup=O sourcegroup=S platformgroup=PL origingroup=OR targetgroup=T eventtypegroup=E periodgroup=PE",
            groups((GemGroup[]) set.getGroups().toArray(new GemGroup[0])));
    }

    @Test
    public void fieldsLeftOutTakeTheirDefaults() throws Exception {
        // The first rule is empty, so it shows every default: no id, an empty description,
        // severity 3 and _ANY_ for every group.
        EsaRuleSet set = parse("[Audit Attention]\n{\n}\n{ id = \"h\" hidden }\n{ id = \"h0\" hidden = 0 }\n"
            + "{ id = \"h1\" hidden = 1 }\n{ id = \"ht\" hidden = \"TRUE\" }\n{ id = \"hx\" hidden = \"yes\" }\n");
        EsaRule rule = set.getAttentionRule(0);
        assertNull(rule.getIDString());
        assertEquals("", rule.getDescription());
        assertEquals(3, rule.getSeverity());
        assertEquals("eventtypegroup=_ANY_ periodgroup=_ANY_ sourcegroup=_ANY_ objectgroup=_ANY_ platformgroup=_ANY_ "
            + "origingroup=_ANY_ targetgroup=_ANY_", groups(rule.getGemGroup()));

        // hidden shows in the rule rows written when the set is taken into use
        final List<String> rules = new ArrayList<String>();
        // initialize writes the rules through the database; this DatabaseIF.Null subclass keeps
        // only the attention rule items, recorded as id=hidden.
        set.initialize(new DatabaseIF.Null() {
            public void create(GemItem item) {
                if (item instanceof GemMeta.AttentionRule) {
                    GemMeta.AttentionRule r = (GemMeta.AttentionRule) item;
                    rules.add(r.id() + "=" + r.hidden());
                }
            }
        }, new GemDbStateService(), new NullLogger());
        // A bare hidden, 1 and "TRUE" give true; 0 and "yes" give false, and so does leaving
        // hidden out.
        assertEquals("[null=false, h=true, h0=false, h1=true, ht=true, hx=false]", rules.toString());
    }

    @Test
    public void syntaxAndTokenErrors() throws Exception {
        // Empty input is not an error; it gives a set with no groups.
        assertTrue(parse("").getGroups().isEmpty());
        // A missing "=", a severity given as a string, a significance line without "in", and a
        // rule before any section header each raise ParseException.
        for (String text : new String[] {"[Audit Policy]\n{ id \"P1\" }\n", "[Audit Policy]\n{ severity = \"5\" }\n",
                                         "[Significance]\n\"S\" src_group = 2\n", "{ id = \"P1\" }\n"}) {
            try {
                parse(text);
                fail(text);
            } catch (ParseException expected) {
            }
        }
        try {
            parse("[Audit Policy]\n{ id = 'P1' }\n");
            fail();
        } catch (TokenMgrError expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("line 2"));
        }
    }
}
