/*
 * Parses small broken GML scripts and checks that the first line of each error message names the
 * problem and where it occurred, by line and usually column.
 */
package nl.cyrofen.cea.gensub.matching.parser;

import static org.junit.Assert.*;

import java.io.StringReader;

import org.junit.Test;

import nl.cyrofen.cea.gensub.matching.syntax.RootNode;

/** The parse-time checks of the GML grammar, each naming where it failed. */
public class GMLParserTest {

    /**
     * Grammar errors arrive as ParseException and lexical ones as TokenMgrError, an Error, so both
     * are caught; a script that parses fails the test, and the return after fail only satisfies
     * the compiler.
     */
    static String parseError(String gml) {
        try {
            new GMLParser(new StringReader(gml)).TranslationUnit(new RootNode("test.gml"));
        } catch (ParseException e) {
            return e.getMessage();
        } catch (TokenMgrError e) {
            return e.getMessage();
        }
        fail("parsed: " + gml);
        return null;
    }

    @Test
    public void refusesAnUnknownFunction() {
        String message = parseError("initial state A\n  x := Frobnicate(1)\nendstate\n");
        // Column 8 is where Frobnicate starts, after the indent and x :=.
        assertTrue(message, message.startsWith("unknown function Frobnicate at line 2, column 8"));
    }

    @Test
    public void refusesAWrongArgumentCount() {
        String message = parseError("initial state A\n  Listen(x)\nendstate\n");
        assertTrue(message, message.startsWith("wrong number of parameters (1) for Listen at line 2"));
    }

    @Test
    public void refusesADuplicateState() {
        String message = parseError("initial state A\nendstate\nstate B\nendstate\nstate A\nendstate\n");
        assertTrue(message, message.startsWith("duplicate state A at line 5, column 7"));
    }

    @Test
    public void reportsASyntaxErrorWithItsLine() {
        String message = parseError("key K(a)\ninitial state A\n  a := \"x\"\n  if a eq \"x\" then\n  endstate\n");
        assertTrue(message, message.startsWith("Encountered \" \"endstate\" ") && message.contains(" at line 5, column 3."));
        // A single quote is no token, so the lexer stops at it in column 8.
        message = parseError("initial state A\n  a := 'x'\nendstate\n");
        assertTrue(message, message.startsWith("Lexical error at line 2, column 8"));
    }
}
