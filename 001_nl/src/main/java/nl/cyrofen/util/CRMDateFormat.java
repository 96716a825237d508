package nl.cyrofen.util;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A strict SimpleDateFormat that also knows two named patterns: "c", the CRM native time
 * (decimal seconds since 1970 UTC with an optional fraction, as in "1700000000.250000"), and
 * "ISO" (yyyy-MM-dd'T'HH:mm:ssXXX, e.g. "2004-01-21T11:12:37+01:00").
 */
public class CRMDateFormat extends SimpleDateFormat implements CRMDateParser {

    public static final String NATIVE = "c";
    public static final String ISO = "ISO";
    private static final String ISO_PATTERN = "yyyy-MM-dd'T'HH:mm:ssXXX";

    /** NATIVE, ISO or null for a plain SimpleDateFormat pattern */
    private String d_named = null;

    public CRMDateFormat() {
        super();
        setLenient(false);
    }

    public CRMDateFormat(String pattern, Locale locale) {
        // SimpleDateFormat rejects "c" and "ISO" as patterns, so the named forms go through the
        // overridden applyPattern after super returns, once d_named's initializer has run.
        super("", locale);
        setLenient(false);
        applyPattern(pattern);
    }

    /** Accepts "c", "ISO" or a SimpleDateFormat pattern (IllegalArgumentException if bad). */
    public void applyPattern(String pattern) {
        if (NATIVE.equals(pattern)) {
            // The empty pattern sits behind "c"; parse reads the native form by hand.
            super.applyPattern("");
        } else if (ISO.equals(pattern)) {
            super.applyPattern(ISO_PATTERN);
        } else {
            super.applyPattern(pattern);
            // Plain patterns leave d_named null, so toPattern reports the compiled pattern.
            pattern = null;
        }
        d_named = pattern;
    }

    public String toPattern() {
        return d_named != null ? d_named : super.toPattern();
    }

    public Date parse(String text, ParsePosition pos) {
        if (!NATIVE.equals(d_named)) {
            return super.parse(text, pos);
        }
        int start = pos.getIndex();
        int i = digits(text, start);
        // No digits, or more than 18, is an error at start; 18 digits always fit Long.parseLong. A
        // sign is not accepted.
        if (i == start || i - start > 18) {
            pos.setErrorIndex(start);
            return null;
        }
        long millis = Long.parseLong(text.substring(start, i)) * 1000;
        // A dot counts only when a digit follows it; otherwise parsing stops before the dot.
        if (i + 1 < text.length() && text.charAt(i) == '.' && digits(text, i + 1) > i + 1) {
            int fraction = i + 1;
            i = digits(text, fraction);
            // The first three fraction digits are the milliseconds, padded on the right: ".25"
            // adds 250 and ".250000" adds 250. Later digits are consumed but ignored.
            millis += Long.parseLong((text.substring(fraction, Math.min(i, fraction + 3)) + "00").substring(0, 3));
        }
        pos.setIndex(i);
        return new Date(millis);
    }

    private static int digits(String text, int from) {
        while (from < text.length() && Character.isDigit(text.charAt(from))) {
            from++;
        }
        return from;
    }

    /** The chunk boundaries are not used here; CRMFlexibleDateParser checks them. */
    public Date parse(String text, Date chunkStart, Date chunkEnd) throws ParseException {
        // A null result from the parse above becomes a ParseException here.
        return parse(text);
    }

    public String toString() {
        return toPattern();
    }
}
