/*
 * Groups physical lines into multi-line records: lines matching the skip pattern (blank lines by
 * default) are dropped, a record begins at a line found by the start pattern and runs to the line
 * found by the end pattern, and its lines are joined with the join string. A field pattern with
 * two groups collects name and value pairs from the record's lines into d_fielddata, which becomes
 * the event's properties. Configuration through setScanner or initialize must come before
 * setSource, which reads the first record at once.
 */
package nl.cyrofen.cea.gensub.scanning;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import nl.cyrofen.cea.gensub.matching.PlatformEvent;
import nl.cyrofen.util.DosLineReader;
import nl.cyrofen.util.Table;
import nl.cyrofen.util.TableManager;

public class MultiLineSource extends FileSource implements LogSource {

    /**
     * Pattern texts are kept beside their matchers so setCrLfMode can recompile them.
     */
    String d_skiptext = "^\\s*$";

    Matcher d_skip = Pattern.compile(d_skiptext).matcher("");

    /**
     * With the default start ^ and end $, both of which match every line, each non-skipped line is
     * a record on its own.
     */
    String d_startrecordtext = "^";

    Matcher d_startrecord = Pattern.compile(d_startrecordtext).matcher("");

    String d_endrecordtext = "$";

    Matcher d_endrecord = Pattern.compile(d_endrecordtext).matcher("");

    String d_fieldtext = null;

    Matcher d_field = null;

    private static final String LINESEP = System
            .getProperty("line.separator");

    String d_defaultjoin = LINESEP;

    /**
     * Null means d_defaultjoin is used.
     */
    String d_join = null;

    String d_separator = " ";

    HashMap map;

    String d_sweepfield = null;

    /**
     * Set when the reader returns null; lets fetchLine keep a last record whose end line never
     * came.
     */
    private boolean d_eof;

    private boolean d_crlfMode = false;

    public void setSource(Reader source) {
        d_eof = false;
        d_source = source;
        d_linecount = 0;
        reader = new BufferedReader(source);
        // In crlf mode the reader is told not to strip line ends, which is why crlfify lets $ also
        // match \r\n and the default join is empty.
        if (d_crlfMode) {
            reader = new DosLineReader(reader).stripEOL(false);
        }
        // Reads the first record at once, so the patterns and crlf mode must already be set.
        d_nextline = fetchLine();
    }

    /**
     * Sets each given regular expression and the join string; a missing end
     * record expression defaults to the start record expression.
     */
    public void initialize(String skip, String startrecord,
            String endrecord, String field, String join, boolean crlfMode) {
        if (skip != null)
            setSkip(skip);
        if (startrecord != null)
            setStartRecord(startrecord);

        // A missing end pattern copies the start one, which turns on pushback mode.
        if (endrecord == null) {
            endrecord = startrecord;
        }

        if (endrecord != null)
            setEndRecord(endrecord);
        if (field != null)
            setField(field);
        if (join != null)
            setJoinString(join);
        // Runs last so that, when the mode changes, it recompiles every pattern text set above.
        setCrLfMode(crlfMode);
    }

    public void setScanner(Scanner scanner) {
        super.setScanner(scanner);

        Table table = TableManager.getTableManager().getTable(
                "MultiLineSource" + scanner.hashCode());

        if (table != null) {

            String skip = (String) table.lookup("name", "skip", "value");
            String startrecord = (String) table.lookup("name",
                    "startrecord", "value");
            String endrecord = (String) table.lookup("name", "endrecord",
                    "value");
            String field = (String) table.lookup("name", "field", "value");

            String join = (String) table.lookup("name", "join", "value");
            String crlfMode = (String) table
                    .lookup("name", "crlfmode", "value");
            initialize(skip, startrecord, endrecord, field, join,
                    crlfMode != null && "on".equals(crlfMode));

        }
    }

    int d_recordstart = 0;

    private static final String CRLFMODEPREFIX = "(?s)";

    private final Matcher REGEXCRLFMODE = Pattern.compile("\\$").matcher("");

    /**
     * For example, in crlf mode ERR$ becomes (?s)ERR(?:\r?\n|$), and (?s) also lets . match line
     * ends.
     */
    private String crlfify(String regex) {
        if (d_crlfMode) {
            if (regex != null) {
                REGEXCRLFMODE.reset(regex);
                // Connect the $ with the \n or \r\n following it for every $.
                return CRLFMODEPREFIX
                        + REGEXCRLFMODE.replaceAll("(?:\\\\r?\\\\n|\\$)");
            }
            return null;
        }
        return regex;
    }

    public void setSkip(String regex) {
        try {
            d_skiptext = regex;
            d_skip = Pattern.compile(crlfify(regex)).matcher("");
        } catch (PatternSyntaxException pse) {
            throw new ScanningInitialisationException(
                    "MultiLineSource, skip: Invalid regular expression, "
                            + regex, pse);
        }
    }

    /**
     * True when start and end patterns have the same text: the line that ends one record also
     * starts the next, so it is held back for the next fetchLine.
     */
    private boolean d_pushbackmode = false;

    public void setStartRecord(String regex) {
        try {
            d_startrecordtext = regex;
            d_startrecord = Pattern.compile(crlfify(regex)).matcher("");
            // Recomputed by both setters, so they may be called in either order.
            d_pushbackmode = d_endrecordtext.equals(d_startrecordtext);

        } catch (PatternSyntaxException pse) {
            throw new ScanningInitialisationException(
                    "MultiLineSource, startrecord: Invalid regular expression, "
                            + regex, pse);
        }
    }

    public void setEndRecord(String regex) {
        try {
            d_endrecordtext = regex;
            d_endrecord = Pattern.compile(crlfify(regex)).matcher("");
            d_pushbackmode = d_endrecordtext.equals(d_startrecordtext);

        } catch (PatternSyntaxException pse) {
            throw new ScanningInitialisationException(
                    "MultiLineSource, endrecord: Invalid regular expression, "
                            + regex, pse);
        }
    }

    public void setField(String regex) {
        try {
            d_fieldtext = regex;
            d_field = Pattern.compile(crlfify(regex)).matcher("");
        } catch (PatternSyntaxException pse) {
            throw new ScanningInitialisationException(
                    "MultiLineSource, field: Invalid regular expression, "
                            + regex, pse);
        }

        // Group 1 gives the field name and group 2 its value.
        if (d_field.groupCount() != 2) {
            throw new ScanningInitialisationException(
                    "MultiLineSource, field: regular expression must specify two expressions in parentheses: "
                            + regex);
        }
    }

    /*
     * Compile the regular expressions with the changed and crlfified regular
     * expressions. @param on true if crlf is to be used, instead of lf
     */
    void setCrLfMode(boolean on) {
        // Nothing is recompiled when the mode is unchanged.
        if (on != d_crlfMode) {
            d_crlfMode = on;

            // If crlfmode is on, then we start an empty join, otherwise we have
            // a newline.
            d_defaultjoin = (d_crlfMode ? "" : LINESEP);
            try {
                d_skip = Pattern.compile(crlfify(d_skiptext)).matcher("");
            } catch (PatternSyntaxException pse) {
                throw new ScanningInitialisationException(
                        "MultiLineSource: Problem changing crlf mode: illegal regex for 'skip': "
                                + crlfify(d_skiptext)
                                + " from "
                                + d_skiptext, pse);
            }

            try {
                d_startrecord = Pattern.compile(crlfify(d_startrecordtext))
                        .matcher("");
            } catch (PatternSyntaxException pse) {
                throw new ScanningInitialisationException(
                        "MultiLineSource: Problem changing crlf mode: illegal regex for 'startrecord': "
                                + crlfify(d_startrecordtext)
                                + " from "
                                + d_startrecordtext, pse);
            }

            try {
                d_endrecord = Pattern.compile(crlfify(d_endrecordtext))
                        .matcher("");
            } catch (PatternSyntaxException pse) {
                throw new ScanningInitialisationException(
                        "MultiLineSource: Problem changing crlf mode: illegal regex for 'endrecord': "
                                + crlfify(d_endrecordtext)
                                + " from "
                                + d_endrecordtext, pse);
            }

            if (d_fieldtext != null) {
                try {
                    d_field = Pattern.compile(crlfify(d_fieldtext))
                            .matcher("");
                } catch (PatternSyntaxException pse) {
                    throw new ScanningInitialisationException(
                            "MultiLineSource: Problem changing crlf mode: illegal regex for 'field': "
                                    + crlfify(d_fieldtext)
                                    + " from "
                                    + d_fieldtext, pse);
                }
            }
        }
    }

    /**
     * Returns the next line, taking a held-back line first; that line is not counted again or
     * tested against the skip pattern, while every line read from the reader is counted even if
     * skipped.
     */
    private String readLine() {
        String line = null;

        do {
            try {
                if (d_pushbackmode && d_pushbackbuffer != null) {
                    line = d_pushbackbuffer;
                    d_pushbackbuffer = null;
                    return line;
                }

                line = reader.readLine();
                d_eof = (line == null);
                d_linecount++;

            } catch (IOException e) {
                throw new ScanningException(e);
            }
        } while (line != null && d_skip.reset(line).find());

        return line;
    }

    private boolean search(Matcher m, String line) {
        m.reset(line);
        return m.find();
    }

    private String d_pushbackbuffer = null;

    /**
     * Appends the lines after the start line up to and including the end line to result, adding
     * each field pair found, and returns the last line examined, or null at end of input. In
     * pushback mode the end line is checked first and not appended, but saved in d_pushbackbuffer.
     */
    private String readRecord(String line, StringBuffer result) {
        // For example, with start and end both ^ERR and lines ERR a, detail, ERR b, the record is
        // ERR a plus detail, and ERR b is pushed back to start the next one.
        if (d_pushbackmode)
            line = readLine();

        while (line != null && !search(d_endrecord, line)) {
            if (!d_pushbackmode)
                line = readLine();
            if (line != null) {
                result.append(d_join == null ? d_defaultjoin : d_join);
                result.append(line);
            }

            if (line != null && d_field != null && search(d_field, line)) {
                d_fielddata.put(d_field.group(1), d_field.group(2));
            }

            if (d_pushbackmode)
                line = readLine();
        }

        if (d_pushbackmode)
            d_pushbackbuffer = line;

        return line;
    }

    private Map d_fielddata = new HashMap();

    /**
     * Reads up to a start line, records its line number, then lets readRecord add the rest; field
     * data from the previous record is cleared first.
     */
    protected Object fetchLine() {
        d_fielddata.clear();

        String line = null;
        StringBuffer result = new StringBuffer(80);

        do {
            line = readLine();
        } while (line != null && !search(d_startrecord, line));

        // For a pushed-back start line this is still its own number, because d_linecount was
        // raised when it was first read and not since.
        d_recordstart = d_linecount;

        if (line != null) {
            if (d_field != null && search(d_field, line)) {
                // name and value don't need to be trimmed
                d_fielddata.put(d_field.group(1), d_field.group(2));
            }
            result.append(line);

        }

        line = readRecord(line, result);

        // A record whose end never came is still returned at end of input if it has text; with no
        // start line found, result is empty and null is returned.
        if (line != null || d_eof && result.length() != 0) {
            return result.toString();
        } else {
            return null;
        }
    }

    public int matchNextGreedy(PlatformEvent pe) throws ScanningException {
        int res = -1;

        while (res != LogSource.MATCHED && hasNext()) {
            try {
                // d_fielddata still holds the fields of d_nextline, having been filled by the
                // fetchLine that produced it; the fetchLine below clears it for the next record.
                pe.setProperties(d_fielddata);
                res = d_scanner.matchLine(this, d_nextline, pe);
                // Events carry the number of the record's first line, not the current line.
                pe.setLineCount(d_recordstart);
                pe.setSubLogNumber(d_sublogtype);
                d_nextline = fetchLine();

            } catch (ScanningException e) {
                throw new ScanningException("read failed at line "
                        + d_linecount + ":" + d_nextline, e);
            }

        }

        return res;
    }

    /**
     * @param joinchar
     *            the string used to replace the end of line markers.
     */
    public void setJoinString(String joinchar) {
        d_join = joinchar;
    }

}
