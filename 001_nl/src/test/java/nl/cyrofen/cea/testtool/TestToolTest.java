/*
 * Calls TestTool.main as the command line would and checks three outcomes. They are a CSV of the
 * events kept from sample.log, a syntax error reported on standard error with no output file, and
 * the usage line when -g is absent. Each test gets its own temporary directory holding a copy of
 * sample.log. After each test the GSL proxy is replaced by one that returns null, so a proxy set
 * during main does not reach the next test.
 */
package nl.cyrofen.cea.testtool;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

import nl.cyrofen.cea.gensub.generating.model.GensubIniPlatforms;

import org.junit.After;
import org.junit.Test;

/** TestTool through its main, from Server/run with the sample.gsl and sample.log shipped there. */
public class TestToolTest {

    /**
     * JUnit 4 creates a new instance for every test method, so each test gets its own directory.
     */
    private final File dir = tempDir();

    private static File tempDir() {
        try {
            return Files.createTempDirectory("testtool").toFile();
        } catch (java.io.IOException e) {
            // Rethrown unchecked because a field initializer cannot throw a checked exception.
            throw new RuntimeException(e);
        }
    }

    @After
    public void resetGslProxy() {
        GensubIniPlatforms.setCSProxy((lpi, sublog) -> null);
    }

    private File log() throws Exception {
        File log = new File(dir, "sample.log");
        // The copy puts the log in the temporary directory, where the first test's listing checks
        // that nothing else was written beside it.
        Files.copy(new File("sample.log").toPath(), log.toPath());
        return log;
    }

    @Test
    public void writesTheKeptEventsAsCsv() throws Exception {
        File out = new File(dir, "out.csv");
        TestTool.main(new String[] {"testtool", "-f", log().getPath(), "-g", "sample.gsl", "-o", out.getPath()});
        List<String> rows = Files.readAllLines(out.toPath());
        // The time columns are expected in Date.toString form, which follows the default time
        // zone, so they are built the same way rather than written out.
        String d1 = new Date(1709287200000L).toString(), d2 = new Date(1709287260000L).toString(),
                d3 = new Date(1709287320000L).toString();
        assertEquals(",platformevent,platformeventtime,when,host,type,user,sublogname,sublogtype", rows.get(0));
        // A header row plus three events.
        assertEquals(4, rows.size());
        // endsWith skips the leading column, whose content is not checked.
        assertTrue(rows.get(1).endsWith(",LoginOK," + d1 + "," + d1 + ",hostA,LoginOK,ALICE,Arbitrary Log,1"));
        assertTrue(rows.get(2).endsWith(",LoginFailed," + d2 + "," + d2 + ",hostB,LoginFailed,bob,Arbitrary Log,1"));
        // no type: its column stays empty, the later ones stay in place
        assertTrue(rows.get(3), rows.get(3).endsWith(",unknown," + d3 + "," + d3 + ",hostC,,carol,Arbitrary Log,1"));
        // Only the output and the copied log may be in the directory.
        assertEquals(List.of("out.csv", "sample.log"), List.of(dir.list()).stream().sorted().toList());
        // No test_run_index file may appear in the parent of the working folder either.
        assertFalse(new File("..\\test_run_index").exists());
    }

    @Test
    public void aGslSyntaxErrorIsReportedWithItsLine() throws Exception {
        File gsl = new File(dir, "bad.gsl");
        Files.write(gsl.toPath(), ("[node: login, \"^(\\\\S+) login\"]\nhost = ref+1\nwhen = nosuchop+2\n\n"
                + "[item: login.ok, \" ok\"]\ntype = settype+LoginOK\n").getBytes());
        File out = new File(dir, "out.csv");
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream old = System.err;
        System.setErr(new PrintStream(err, true));
        try {
            TestTool.main(new String[] {"testtool", "-f", log().getPath(), "-g", gsl.getPath(), "-o", out.getPath()});
        } finally {
            System.setErr(old);
        }
        assertTrue(err.toString(), err.toString().contains(gsl.getPath() + ": line 3, nonexistent operand in: login (nosuchop+2)"));
        // On a syntax error no CSV file is created at all.
        assertFalse(out.exists());
    }

    @Test
    public void withoutGslOnlyTheUsage() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            // Without -g, main prints only the usage line on standard output.
            TestTool.main(new String[] {"testtool", "-f", "sample.log"});
        } finally {
            System.setOut(old);
        }
        assertEquals("Usage: testtool -f <test file> -g <GSL file> [-o <output file>]", out.toString().trim());
    }
}
