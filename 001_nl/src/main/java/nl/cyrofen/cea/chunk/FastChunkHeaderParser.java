/*
 * Pulls a few header values out of a chunk header file's text with regular expressions instead of
 * a full parse. The constructor reads the whole file into str. parse then matches record 0 and two
 * required platform entries, followed by optional named string entries, and fills a
 * FastChunkHeader. Call setReadIsm7(true) before parse to also pick up the "ism7" entry.
 */
package nl.cyrofen.cea.chunk;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Regex based parser of chunk header files.
 */
public class FastChunkHeaderParser implements IChunkHeaderParser {
    private String str;

    private boolean readIsm7 = false;

    private static final Pattern PATTERN_AGENT_TIME_SUBLOGS;
    private static final Pattern PATTERN_SOURCEINSTANCEIX;
    private static final Pattern PATTERN_SOURCEIX;

    private static final String ISM7_FLAG = "ism7";

    static {
        // Group 1 is the first quoted string of record 0, groups 2 and 3 are the start and end
        // seconds, and group 4 is the sublog count. The second quoted string is skipped.
        PATTERN_AGENT_TIME_SUBLOGS = Pattern.compile(
                "\\(\\(uint\\) 0\\) = \\(\\(\\(objval\\) \\(\\(string\\) \"(.+?)\"" +
                "\\(string\\) \".+?\"" +
                "\\(time\\) (\\d+)\\.000000" + // start time
                "\\(time\\) (\\d+)\\.000000" + // end time
                "\\(uint\\) (\\d+)");

        // Captures the last of three dot-separated numbers in the value, e.g. "1.2.37" yields 37.
        PATTERN_SOURCEINSTANCEIX = Pattern.compile(
                "\\(\\(string\\) \"LogPlatformInstance\"\\) = \\(\\(\\(string\\) \"" +
                "\\d+\\.\\d+\\.(\\d+)" +
                "\"\\)\\)");

        PATTERN_SOURCEIX = Pattern.compile(
                "\\(\\(string\\) \"SysPlatform\"\\) = \\(\\(\\(string\\) \"" +
                "\\d+\\.\\d+\\.(\\d+)" +
                "\"\\)\\)");
    }

    private static final int MSEC_IN_SEC = 1000;

    private static final int GROUP_AGENT = 1;
    private static final int GROUP_STARTTIME = 2;
    private static final int GROUP_ENDTIME = 3;
    private static final int GROUP_SUBLOG_COUNT = 4;

    private static final int GROUP_SOURCEINSTANCEIX = 1;

    private static final int GROUP_SOURCEIX = 1;

    public FastChunkHeaderParser(File file) throws IOException {
        // FileReader uses the platform default charset, unlike the configurable encoding in
        // ChunkHeader.
        BufferedReader reader = new BufferedReader(new FileReader(file));

        StringBuffer strBuf = new StringBuffer();
        int ch;
        while ((ch = reader.read()) != -1) {
            strBuf.append((char) ch);
        }
        this.str = strBuf.toString();
        readIsm7 = false;

        reader.close();
    }

    public FastChunkHeader parse() throws ParseException {
        FastChunkHeader header = new FastChunkHeader();

        String systemNameParam;
        String timeZone;
        String timeZoneDST;
        String dstParam;
        String timeZoneOffsetParam;
        try {
            // If a required pattern is not found, group() throws IllegalStateException, which is
            // rethrown as ParseException.
            Matcher matcher = PATTERN_AGENT_TIME_SUBLOGS.matcher(str);
            matcher.find();
            header.setAgent(matcher.group(GROUP_AGENT));
            header.setStartTime(strToDate(matcher.group(GROUP_STARTTIME)));
            header.setEndTime(strToDate(matcher.group(GROUP_ENDTIME)));
            header.setSublogCount(new Integer(matcher.group(GROUP_SUBLOG_COUNT)));

            matcher = PATTERN_SOURCEINSTANCEIX.matcher(str);
            matcher.find();
            header.setSourceInstanceId(new Integer(matcher.group(GROUP_SOURCEINSTANCEIX)));

            matcher = PATTERN_SOURCEIX.matcher(str);
            matcher.find();
            header.setSourceId(new Integer(matcher.group(GROUP_SOURCEIX)));

            // Giving the locals a value here lets the finally block below read them.
            systemNameParam = null;
            timeZone = null;
            timeZoneDST = null;
            dstParam = null;
            timeZoneOffsetParam = null;
        } catch (Exception ex) {
            throw new ParseException(ex.getMessage());
        }

        // The optional names are looked up in order, and the first missing one ends the lookups,
        // so later ones stay null even if present; e.g. with no "timezone" entry, dst and offset
        // are not read.
        try {
            systemNameParam = getParam("SystemName");
            timeZone = getParam("timezone");
            timeZoneDST = getParam("timezone_dst");
            dstParam = getParam("daylight_saving");
            timeZoneOffsetParam = getParam("timezone_offset");
        } catch (Exception ex) {
            // missing optional parameters are not an error
        } finally {
            header.setAuditedMachine(systemNameParam);
            header.setTimeZone(timeZone);
            header.setTimeZoneDST(timeZoneDST);
            try {
                // A value that is not an integer raises a ParseException.
                if (dstParam != null) header.setDst(new Integer(dstParam));
                if (timeZoneOffsetParam != null) header.setTimeZoneOffset(new Integer(timeZoneOffsetParam));
            } catch (Exception ex) {
                throw new ParseException(ex.getMessage());
            }
        }
        if (readIsm7) header.setIsm7(getSafeIsm7());

        return header;
    }

    /**
     * A missing entry yields null instead of an exception.
     */
    private String getSafeIsm7() {
        try {
            return getParam(ISM7_FLAG);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Matches the first entry with this name and returns its quoted value up to the first closing
     * quote followed by "))". Throws IllegalStateException when there is no such entry.
     */
    private String getParam(String name) {
        Pattern pattern = Pattern.compile(
                "\\(\\(string\\) \"" + name + "\"\\) = " + "\\(\\(\\(string\\) \"(.+?)\"\\)\\)"
        );
        Matcher matcher = pattern.matcher(str);
        matcher.find();
        return matcher.group(1);
    }

    /**
     * Converts whole seconds to a Date, e.g. "2" gives 2000 ms.
     */
    private Date strToDate(String str) {
        return new Date(new Long(str).longValue() * MSEC_IN_SEC);
    }

    public boolean isReadIsm7() {
        return readIsm7;
    }

    public void setReadIsm7(boolean readIsm7) {
        this.readIsm7 = readIsm7;
    }

}
