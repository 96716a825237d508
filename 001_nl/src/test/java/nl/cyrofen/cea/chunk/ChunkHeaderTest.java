/*
 * Writes a chunk with ChunkHeader.writeHeader into a fresh temporary directory and reads it back
 * three ways: through the ChunkHeader file constructor, through a SubLog input stream fed by
 * BinaryChunkStream to ChunkParser, and through FastChunkHeaderParser. Every test starts from
 * newChunk, whose base path ABCDEFG gets a digit appended on disk. The header is read from
 * ABCDEFG0, and the sublog with subtype 2 writes ABCDEFG2.
 */
package nl.cyrofen.cea.chunk;

import static org.junit.Assert.*;

import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

import org.junit.Test;

/** Chunks as the mappers read them: a header written by writeHeader, a gzip sublog, the fast header parser. */
public class ChunkHeaderTest {

    /**
     * JUnit 4 makes a new instance for each test method, so each test writes into its own
     * directory.
     */
    private final File dir = tempDir();

    private static File tempDir() {
        try {
            // An initializer in a class that has only the default constructor may not throw a
            // checked exception, so the IOException is rethrown unchecked.
            return Files.createTempDirectory("chunk").toFile();
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    private ChunkHeader newChunk() throws Exception {
        // Start and end lie 3600000 ms apart, which is one hour; the fast parser test expects this
        // end time back.
        ChunkHeader chunk = new ChunkHeader("host1", "Windows", new Date(1190000000000L), new Date(1190003600000L),
                new File(dir, "ABCDEFG").getPath());
        // writtenHeaderReadsBack expects getEventSourceId to join the platform name and this value
        // with a colon, giving "Windows:1.2.7".
        chunk.setProperty("LogPlatformInstance", "1.2.7");
        chunk.setProperty("SysPlatform", "1.2.3");
        return chunk;
    }

    @Test
    public void writtenHeaderReadsBack() throws Exception {
        ChunkHeader chunk = newChunk();
        // A quote, a backslash and a newline in one value check that the header's escaping
        // survives the round trip.
        chunk.setProperty("SystemName", "say \"hi\"\\\n");
        chunk.createSubLog("5.4.3.2.1.0.1.2").setProperty("compression", "gzipfile");
        chunk.writeHeader();

        ChunkHeader read = new ChunkHeader(new File(dir, "ABCDEFG0"));
        assertEquals("host1", read.getPlatformInstanceName());
        assertEquals("Windows", read.getPlatformName());
        assertEquals(chunk.getStartTime(), read.getStartTime());
        assertEquals(chunk.getEndTime(), read.getEndTime());
        assertEquals("say \"hi\"\\\n", read.getProperty("SystemName"));
        assertEquals("Windows:1.2.7", read.getEventSourceId());
        // Two sublogs are read back for the one created here, just as the fast parser test expects
        // 12 for 11 created.
        assertEquals(2, read.sublogs().size());
        SubLog sub = read.getSubLog("5.4.3.2.1.0.1.2");
        assertEquals(2, sub.subtype());
        assertEquals("gzipfile", sub.getProperty("compression"));
    }

    @Test
    public void nonAsciiPropertyReadsBack() throws Exception {
        ChunkHeader chunk = newChunk();
        // A character outside ASCII checks the encoding that writeHeader uses.
        chunk.setProperty("SystemName", "Z\u00fcrich");
        chunk.writeHeader();
        assertEquals("Z\u00fcrich", new ChunkHeader(new File(dir, "ABCDEFG0")).getProperty("SystemName"));
    }

    @Test
    public void gzipSublogReads() throws Exception {
        ChunkHeader chunk = newChunk();
        chunk.createSubLog("5.4.3.2.1.0.1.2").setProperty("compression", "gzipfile");
        chunk.writeHeader();
        String[] lines = { "((uint) 1) = (((string) \"first line\"))\n", "((uint) 2) = (((string) \"second\"(int) -3))\n" };
        try (DataOutputStream out = new DataOutputStream(chunk.getSubLog("5.4.3.2.1.0.1.2").openOutputStream())) {
            for (String line : lines) {
                // Each line is framed as a four-byte big-endian length followed by its bytes, one
                // per char; BinaryChunkStream is expected to turn these frames back into text.
                out.writeInt(line.length());
                out.writeBytes(line);
            }
        }
        // 0x1f is the first byte of the gzip format, so this shows the sublog file on disk is
        // compressed.
        assertEquals((byte) 0x1f, Files.readAllBytes(new File(dir, "ABCDEFG2").toPath())[0]);

        SubLog sub = new ChunkHeader(new File(dir, "ABCDEFG0")).getSubLog("5.4.3.2.1.0.1.2");
        ChunkParser parser = new ChunkParser(new InputStreamReader(new BinaryChunkStream(sub.openInputStream()), "US-ASCII"));
        // Element 1 of the parsed line is the value list to the right of the "="; objBinLine
        // returns null once the sublog ends.
        List first = parser.objBinLine();
        assertEquals("first line", ((ObjValList) first.get(1)).getObjValItem(0).getString());
        ObjValList second = (ObjValList) parser.objBinLine().get(1);
        assertEquals("second", second.getObjValItem(0).getString());
        assertEquals(-3, second.getObjValItem(1).getInt());
        assertNull(parser.objBinLine());
    }

    @Test
    public void fastParserReadsAllDigitsOfTheSublogCount() throws Exception {
        ChunkHeader chunk = newChunk();
        // Eleven sublogs, plus the one counted anyway, give 12, a count with two digits.
        for (int i = 1; i <= 11; i++) {
            chunk.createSubLog("5.4.3.2.1.0.2." + i);
        }
        chunk.writeHeader();
        FastChunkHeader header = new FastChunkHeaderParser(new File(dir, "ABCDEFG0")).parse();
        assertEquals(Integer.valueOf(12), header.getSublogCount());
        assertEquals("host1", header.getAgent());
        assertEquals(new Date(1190003600000L), header.getEndTime());
        assertEquals(Integer.valueOf(7), header.getSourceInstanceId());
        assertEquals(Integer.valueOf(3), header.getSourceId());
    }
}
