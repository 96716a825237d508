/*
 * Runs SyntaxChecker on a GSL file with faults on several lines. The messages must go to standard
 * error as path: line N, message, in line order. The check helper swaps System.err for a buffer
 * around checkSyntax and restores it in a finally block, so the real stream comes back even when
 * the assertion fails.
 */
package nl.cyrofen.cea.testtool;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

import nl.cyrofen.cea.gensub.scanning.ScanFixture;

/** SyntaxChecker as TestTool uses it: the platform's scanner from ./gensub.ini, errors per file and line, sorted. */
public class SyntaxCheckerTest {

    @After
    public void reset() {
        // Resets the shared ScanFixture after each test, so every test starts from the same
        // scanner setup.
        ScanFixture.reset();
    }

    private static String check(String gsl, boolean expected) throws Exception {
        SyntaxChecker checker = new SyntaxChecker();
        // Arbitrary#1 names the platform whose scanner checks the file.
        checker.setScanner("Arbitrary#1");
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream old = System.err;
        System.setErr(new PrintStream(err, true));
        try {
            assertEquals(expected, checker.checkSyntax(gsl));
        } finally {
            System.setErr(old);
        }
        // Returns everything checkSyntax wrote to standard error while it was redirected.
        return err.toString();
    }

    @Test
    public void reportsEachErrorWithFileAndLineSorted() throws Exception {
        File gsl = File.createTempFile("broken", ".gsl");
        gsl.deleteOnExit();
        Files.write(gsl.toPath(), ("[item: orphan.child, \"x\"]\n"
                + "type = settype+A\n"
                + "\n"
                + "[node]\n"
                + "[node: login, \"^(x) login\"]\n"
                + "when = ref+1, nosuchop+2\n"
                + "user = regex+.*\n"
                + "[item: login, \"^(x) login\"]\n"
                + "[item: login]\n").getBytes());
        String out = check(gsl.getPath(), false);
        String[] lines = out.split("\\R");
        String[] expected = { "line 1, the parent node orphan is not found", "line 4, ", "line 6, nonexistent operand in: login (nosuchop+2)",
                "line 7, missing parameter in: login (regex+.*)", "line 8, there is already ", "line 9, " };
        // The line count catches extra or missing messages; the joined output serves as the
        // failure message.
        assertEquals(String.join("\n", lines), expected.length, lines.length);
        for (int i = 0; i < expected.length; i++)
            assertTrue(lines[i], lines[i].startsWith(gsl.getPath() + ": " + expected[i]));
    }
}
