/*
 * Checks the forensic query language at three levels. QueryParser turns text into a QueryNode
 * tree, QueryGenerator turns the same text into lucene queries, and EventMatcher applies a query
 * directly to a PlatformEvent's properties. The parse helper returns the tree's string form, so
 * expected trees read as text such as AND[a, b]. The last test checks the message that Searcher's
 * constructor throws for a malformed query.
 */
package nl.cyrofen.cea.gensub.forensic;

import static org.junit.Assert.*;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Date;

import nl.cyrofen.cea.gensub.matching.PlatformEvent;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.junit.Test;

/** The forensic query language: its grammar, the lucene query it gives, and the event matcher. */
public class QueryLanguageTest {

    /**
     * The string form is the bare term, field:term, field:prefix*, or AND[...] and OR[...] around
     * the child nodes.
     */
    private static String parse(String query) throws ParseException {
        return new QueryParser(new StringReader(query)).parse().toString();
    }

    @Test
    public void termsFieldsPhrasesAndPrefixes() throws ParseException {
        // Terms are lowercased, so WEB01 comes back as web01.
        assertEquals("web01", parse("WEB01"));
        assertEquals("user:alice", parse("user:alice"));
        assertEquals("host:web*", parse("host:web*"));
        // A quoted phrase keeps its field, is lowercased with its inner spacing unchanged (two
        // spaces stay two), and is marked quoted but not wildcard.
        QueryNode.SingleNode phrase = (QueryNode.SingleNode) new QueryParser(new StringReader("msg:\"Failed  Password\"")).parse();
        assertEquals("msg", phrase.field());
        assertEquals("failed  password", phrase.term());
        assertTrue(phrase.quoted());
        assertFalse(phrase.wildcard());
    }

    @Test
    public void andBindsTighterThanOrAndJuxtapositionIsAnd() throws ParseException {
        // Juxtaposition and explicit AND flatten into one three-child AND. Lowercase "or" works as
        // OR, and AND binds tighter, so "a or b c OR d" is a OR (b c) OR d.
        assertEquals("AND[a, b, c]", parse("a b AND c"));
        assertEquals("OR[a, AND[b, c], d]", parse("a or b c OR d"));
        // Parentheses override the precedence.
        assertEquals("AND[OR[a, b], c]", parse("(a OR b) c"));
    }

    @Test
    public void malformedQueriesAreParseExceptions() {
        // The cases are a trailing operator, an unclosed parenthesis, a field with no term, an
        // unclosed quote, empty input and a stray closing parenthesis. fail throws an
        // AssertionError, which the ParseException catch does not swallow.
        for (String bad : new String[] {"a AND", "(a OR b", "user:", "\"open", "", "a ) b"}) {
            try {
                parse(bad);
                fail("parsed " + bad);
            } catch (ParseException expected) {
            }
        }
    }

    @Test
    public void luceneQueryPerNodeKind() throws ParseException {
        QueryGenerator qg = new QueryGenerator();
        // A term gives a TermQuery. A prefix gives a PrefixQuery whose prefix drops the "*". A
        // phrase gives a PhraseQuery with one term per word.
        assertTrue(qg.parse("user:alice") instanceof TermQuery);
        assertEquals("user:web", ((PrefixQuery) qg.parse("user:web*")).getPrefix().toString());
        assertEquals(2, ((PhraseQuery) qg.parse("\"failed password\"")).getTerms().length);
        BooleanClause[] or = ((BooleanQuery) qg.parse("a OR b")).getClauses();
        BooleanClause[] and = ((BooleanQuery) qg.parse("a b")).getClauses();
        // OR clauses are optional and AND clauses are required, whether AND is written or implied.
        assertFalse(or[0].required || or[1].required);
        assertTrue(and[0].required && and[1].required);
        // with the categorizer the field is the category of the term, as in the tree index
        assertEquals("event:alice", new QueryGenerator().useCategorizer(true).parse("user:alice").toString());
    }

    private static PlatformEvent event() {
        PlatformEvent pe = new PlatformEvent("login", new Date(1709283900000L), 2); // 2024-03-01 09:05 UTC
        pe.setProperty("host", "web01");
        pe.setProperty("message", "Failed password for bob from 10.0.0.7");
        return pe;
    }

    /**
     * Each call uses a fresh matcher on a fresh event, so no query or property leaks between
     * asserts.
     */
    private static boolean match(String query) throws ParseException {
        EventMatcher em = new EventMatcher();
        em.setQuery(query);
        return em.match(event());
    }

    @Test
    public void matcherRulesOnProperties() throws ParseException {
        // A field term must equal a whole word of the property, ignoring case. That is why "web"
        // fails on web01 while web* matches. A word inside the message matches, a phrase must keep
        // its word order, and a field the event lacks never matches.
        assertTrue(match("host:WEB01"));
        assertFalse(match("host:web"));
        assertTrue(match("host:web*"));
        assertTrue(match("message:bob"));
        assertTrue(match("message:\"password for bob\""));
        assertFalse(match("message:\"bob for password\""));
        assertFalse(match("user:bob"));
        // The event time is matched as a day/time string, either as a quoted phrase or as a
        // prefix.
        assertTrue(match("platformeventtime:\"20240301/09:05:00\""));
        assertTrue(match("platformeventtime:20240301*"));
        assertTrue(match("host:db01 OR message:10.0.0.7"));
        assertFalse(match("host:web01 AND message:alice"));
        assertTrue(match("(host:db01 OR host:web01) message:failed"));
    }

    @Test
    public void termsWithoutFieldAreLeftToLucene() throws ParseException {
        EventMatcher em = new EventMatcher();
        // This parses as (anything AND host:web01) OR message:x*. The bare term makes the query
        // non-specific, and fields() lists only the fielded names, in order.
        em.setQuery("anything AND host:web01 OR message:x*");
        assertTrue(em.isNonSpecific());
        assertEquals(Arrays.asList("host", "message"), new java.util.ArrayList(em.fields()));
        // By default the bare term counts as unmatched, so both branches fail. Once it is assumed
        // to match, host:web01 carries the first branch.
        assertFalse(em.match(event()));
        em.assumeNonSpecificFieldsMatch(true);
        assertTrue(em.match(event()));
        // A new query with only fielded terms resets isNonSpecific.
        em.setQuery("host:web01");
        assertFalse(em.isNonSpecific());
    }

    @Test
    public void searcherReportsAMalformedQueryForDisplay() {
        try {
            // The constructor parses right away. Its message quotes the query and then gives the
            // parser's text, where the end of input is marked <b>EOL</b>.
            new Searcher("user:alice AND");
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Could not parse query 'user:alice AND': Encountered \"<b>EOL</b>\" at line 1"));
        }
    }
}
