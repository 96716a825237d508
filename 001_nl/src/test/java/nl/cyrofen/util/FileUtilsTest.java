package nl.cyrofen.util;

import static org.junit.Assert.*;

import java.io.StringWriter;

import org.junit.Test;

/** systemCall hands the command's output to the caller's writer and returns its exit code. */
public class FileUtilsTest {

    @Test
    public void systemCallWritesOutputAndKeepsTheWriterOpen() throws Exception {
        // close() fails the test, so systemCall has to leave the caller's writer open.
        StringWriter out = new StringWriter() {
            public void close() {
                fail("the caller's writer must stay open");
            }
        };
        assertEquals(0, FileUtils.systemCall("echo hello", out));
        // Both calls share the writer, so the output accumulates; "false" exits with 1.
        assertEquals(1, FileUtils.systemCall("false", out));
        assertTrue(out.toString(), out.toString().contains("hello"));
    }
}
