package nl.cyrofen.cea.gensub.scanning;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import nl.cyrofen.cea.chunk.ChunkHeader;
import nl.cyrofen.cea.gensub.generating.GeneratingIF;
import nl.cyrofen.cea.gensub.generating.model.GensubIniPlatforms;
import nl.cyrofen.cea.gensub.matching.PlatformEvent;
import nl.cyrofen.cea.gensub.matching.Reservoir;
import nl.cyrofen.cea.logging.StringLogger;
import nl.cyrofen.util.IniProperties;
import nl.cyrofen.util.TableManager;

/**
 * A chunk of platform "Multi" in a temp folder: per sublog its log, GSL file and the gensub.ini
 * lines naming its log source and scanner. Chunk time: 2024-03-01 UTC.
 */
public class ScanFixture implements Reservoir {

    /**
     * Chunk start; the chunk runs one day, to 2024-03-02 00:00 UTC.
     */
    public static final Date START = utc("2024-03-01 00:00:00");
    public final File dir;
    public final ChunkHeader chunk;
    public final StringLogger log = new StringLogger();
    public final List<PlatformEvent> events = new ArrayList<PlatformEvent>();
    private final StringBuilder ini = new StringBuilder("[platform: Multi]\ngrouping = multi_group.cfg\ngml = multi.gml\n");

    public ScanFixture() throws Exception {
        dir = Files.createTempDirectory("gsl").toFile();
        // Sublog data files are the path "chunk." followed by the sublog number; see sublog.
        chunk = new ChunkHeader("host1", "Multi", START, utc("2024-03-02 00:00:00"), new File(dir, "chunk.").getPath());
    }

    /** Sublog n (1..9): read by source with scanner, scanned with the GSL text. */
    public ScanFixture sublog(int n, String name, String source, String scanner, String gsl, byte[] log) throws Exception {
        // ISO-8859-1 writes one byte per char, so binary texts and GSL bytes go through unchanged.
        File gslFile = write("s" + n + ".gsl", gsl.getBytes(StandardCharsets.ISO_8859_1));
        // Numbered keys (#n) tie the name, source, scanner and GSL to the same sublog; n must
        // match the file "chunk.n" written below.
        ini.append("sublogname#" + n + " = " + name + "\nlogsource#" + n + " = " + source + "\nscanner#" + n + " = "
                + scanner + "\ngsl#" + n + " = " + gslFile.getPath() + "\n");
        chunk.createSubLog("5.4.3.2.1.0.13." + n);
        write("chunk." + n, log);
        return this;
    }

    public ScanFixture sublog(int n, String name, String source, String scanner, String gsl, String log) throws Exception {
        return sublog(n, name, source, scanner, gsl, log.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** Writes gensub.ini and makes it the settings file, as the mappers do. */
    public File settings() throws Exception {
        // The file must be in place before the ini settings are reset, so the reset reads the new
        // file rather than an older cached one.
        File f = write("gensub.ini", ini.toString().getBytes(StandardCharsets.ISO_8859_1));
        GensubIniPlatforms.setFiles(f, new File(dir, "mappers"));
        IniProperties.setFilename(f.getPath());
        IniProperties.resetIniFile();
        return f;
    }

    /** A scanning service on the chunk, set up as SubMapper does. */
    public ScanningServiceImpl service() throws Exception {
        // settings comes first: init reads gensub.ini to find each sublog's source and scanner.
        settings();
        ScanningServiceImpl service = new ScanningServiceImpl();
        service.setLogSink(log);
        service.setShowUnmatchedStat(true, true);
        service.setChunk(chunk);
        service.addReservoir(this);
        service.init();
        return service;
    }

    /** The events of lines scanned one at a time (as RealtimeMapper does) with a RegexFile GSL. */
    public static List<PlatformEvent> scan(String gsl, String... lines) throws Exception {
        // The log is empty; lines arrive only through scanLogItem.
        ScanFixture f = new ScanFixture().sublog(1, "Lines", "FileSource", "RegexFile", gsl, "");
        ScanningServiceImpl service = f.service();
        for (String line : lines)
            service.scanLogItem(line);
        return f.events;
    }

    public File write(String name, byte[] data) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), data);
        return f;
    }

    public static void reset() {
        // Clears the global ini file and tables so that no test sees another test's settings.
        IniProperties.setFilenames(null);
        IniProperties.resetIniFile();
        TableManager.getTableManager().clear();
    }

    /** type, UTC time and the given properties of an event */
    public static String show(PlatformEvent pe, String... keys) {
        StringBuilder sb = new StringBuilder(pe.getType() + " " + format("HH:mm:ss", pe.getDate()));
        for (String key : keys)
            sb.append(" " + key + "=" + pe.getProperty(key));
        return sb.toString();
    }

    public static Date utc(String text) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            return f.parse(text);
        } catch (Exception e) {
            // A bad date in a test fails at once instead of giving a null time.
            throw new IllegalArgumentException(text);
        }
    }

    public static String format(String pattern, Date d) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    public static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts)
            out.write(p, 0, p.length);
        return out.toByteArray();
    }

    /** One binary record: 2-byte length of the whole record and 4-byte time in seconds (big endian), a type letter, text. */
    public static byte[] record(String time, char type, String text) {
        // The length counts the whole record: for "gina", 2 + 4 + 1 + 4 = 11.
        int length = 2 + 4 + 1 + text.length();
        long secs = utc(time).getTime() / 1000;
        byte[] r = new byte[length];
        r[0] = (byte) (length >> 8);
        r[1] = (byte) length;
        for (int i = 0; i < 4; i++)
            r[2 + i] = (byte) (secs >> (24 - 8 * i));
        r[6] = (byte) type;
        // Copies text.length() bytes, which is right only because ISO-8859-1 has one byte per
        // char.
        System.arraycopy(text.getBytes(StandardCharsets.ISO_8859_1), 0, r, 7, text.length());
        return r;
    }

    /** Text lines in the binary chunk stream framing: a 4-byte length before each */
    public static byte[] objval(String... lines) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String line : lines) {
            // The length covers the trailing "\n". Only the low two of the four bytes are set, so
            // a line must stay under 65536 bytes.
            byte[] b = (line + "\n").getBytes(StandardCharsets.ISO_8859_1);
            out.write(new byte[] { 0, 0, (byte) (b.length >> 8), (byte) b.length }, 0, 4);
            out.write(b, 0, b.length);
        }
        return out.toByteArray();
    }

    /**
     * The service's events land here; the other Reservoir methods do nothing.
     */
    public void addEvent(PlatformEvent pevent) {
        events.add(pevent);
    }

    public void finish() {
    }

    public void setGenerator(GeneratingIF gen) {
    }

    public GeneratingIF getGenerator() {
        return null;
    }

    public void setChunkHeader(ChunkHeader chunkheader) {
    }
}
