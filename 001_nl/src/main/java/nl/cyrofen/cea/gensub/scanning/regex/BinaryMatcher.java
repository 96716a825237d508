package nl.cyrofen.cea.gensub.scanning.regex;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.cyrofen.util.Table;

/**
 * Matches a binary record (byte[]) against a binary pattern and decodes its references.
 *
 * <p>The pattern is a Java regular expression, searched in the record read one character per byte
 * (ISO-8859-1), so <code>\x1f</code> is the byte 0x1f (<code>\\x1f</code> in a GSL section
 * header, where a backslash escapes the next character) and <code>.</code> any byte. On top of that:
 * <ul>
 * <li><code>{name}</code> is replaced by the pattern of row <i>name</i> (columns name, value) of
 * the <i>tokens</i> table; a token may use other tokens.</li>
 * <li>Each capturing group is a reference, numbered as in the regular expression; reference 0 is
 * the whole match. A group may start with a type: <code>%n</code> unsigned integer (Long, in the
 * byte order set), <code>%s</code> signed integer (Long), <code>%t</code> time (Date = time zero +
 * integer / time divider ms), <code>%a</code> text (String); without a type it is the bytes.</li>
 * <li>A group that holds just <code>{name}</code>, with <i>name</i> a row of the <i>special</i>
 * table, is decoded by that row's value: <code>float</code> (IEEE float of 4 or double of 8
 * bytes) or <code>mul &lt;factor&gt;</code> (unsigned integer times factor, a Double).</li>
 * <li>A group followed by <code>*</code>, <code>+</code> or <code>{n,m}</code> is a List with the
 * decoded value of each repetition (its body should hold no groups of its own).</li>
 * </ul>
 * Example: <code>^\x01(%n..)(%t....)(%a[^\x00]*)</code> matches records of type 1 and gives a
 * 2-byte number, a 4-byte time and a text up to the first zero byte.
 */
class BinaryMatcher
{
    /** 1 = little endian, 2 = big endian (as in BinarySource) */
    int d_endianness = 2;
    /**
     * Raw time units per millisecond, used as a divisor. With 0.001 the raw value counts seconds,
     * so 90 gives 90000 ms.
     */
    double d_timedivider = 1;
    /**
     * Times are offsets from this point, the epoch by default.
     */
    Date d_timezero = new Date(0);

    private final Table d_tokens;
    private final Table d_special;
    private final Pattern d_pattern;
    /** per reference: type letter ('b' bytes), special value, list element pattern */
    private final List d_types = new ArrayList();
    private final List d_specials = new ArrayList();
    private final List d_elements = new ArrayList();
    private Matcher d_match = null;
    private byte[] d_record = null;

    BinaryMatcher(String pattern)
    {
        this(pattern, null, null);
    }

    BinaryMatcher(String pattern, Table tokens, Table special)
    {
        d_tokens = tokens;
        d_special = special;
        // Slot 0 is reference 0, the whole match, decoded as bytes; all three lists are indexed by
        // reference number.
        d_types.add("b");
        d_specials.add(null);
        d_elements.add(null);
        StringBuffer out = new StringBuffer();
        translate(pattern, out, new ArrayList(), 0);
        // DOTALL, so that . also matches the bytes 0x0a and 0x0d.
        d_pattern = Pattern.compile(out.toString(), Pattern.DOTALL);
    }

    void setEndianness(int endianness)
    {
        d_endianness = endianness;
    }

    void setTimeZero(Date timezero)
    {
        d_timezero = timezero;
    }

    void setTimeDivider(double divider)
    {
        d_timedivider = divider;
    }

    /** Finds the pattern in the record; the references then refer to this record. */
    boolean match(byte[] record)
    {
        d_record = record;
        // ISO-8859-1 maps each byte to the char of the same value, so string offsets are byte
        // offsets and decode gets the bytes back.
        d_match = d_pattern.matcher(new String(record, StandardCharsets.ISO_8859_1));
        // find rather than matches, so the pattern may match anywhere in the record unless it
        // starts with ^.
        if (!d_match.find())
            d_match = null;
        return d_match != null;
    }

    int referenceCount()
    {
        // Depends on the pattern alone. It counts capturing groups without reference 0, and the
        // added (?: groups are not counted.
        return d_pattern.matcher("").groupCount();
    }

    /** Reference i of the last match (0 = the whole match), decoded; null if it did not take part. */
    Object getReference(int i)
    {
        // A group that did not take part, such as one in an alternative not taken, gives null.
        if (d_match == null || d_match.group(i) == null)
            return null;
        String text = d_match.group(i);
        Pattern element = (Pattern) d_elements.get(i);
        if (element == null)
            return decode(i, text);
        List result = new ArrayList();
        Matcher m = element.matcher(text);
        // The capture of a repeated group holds the whole run, which is split again with the
        // group's body, one decode per repetition. A body that stops matching, or matches nothing,
        // ends the loop. For example, (%n..)+ on four bytes gives two Longs.
        for (int pos = 0; pos < text.length() && m.region(pos, text.length()).lookingAt() && m.end() > pos; pos = m.end())
            result.add(decode(i, m.group()));
        return result;
    }

    /** The bytes after the last match, for the children of the element. */
    Object getRemainder()
    {
        if (d_match == null)
            return null;
        // The record after the match end; it is empty when the match reaches the end.
        byte[] rest = new byte[d_record.length - d_match.end()];
        System.arraycopy(d_record, d_match.end(), rest, 0, rest.length);
        return rest;
    }

    private Object decode(int ref, String text)
    {
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        String special = (String) d_specials.get(ref);
        // A special row overrides the group's type letter.
        if (special != null) {
            if (special.equals("float"))
                return bytes.length == 8 ? (Object) new Double(Double.longBitsToDouble(number(bytes)))
                                         : (Object) new Float(Float.intBitsToFloat((int) number(bytes)));
            // Any value other than "float" is read as "mul <factor>", with its first three
            // characters dropped. "mul 0.5" on big endian bytes 00 0a gives 5.0; another form
            // fails in parseDouble.
            return new Double(number(bytes) * Double.parseDouble(special.substring("mul".length()).trim()));
        }
        switch (((String) d_types.get(ref)).charAt(0)) {
        case 'n':
            return new Long(number(bytes));
        case 's':
            // Shifting the n-byte value to the top of the long and back copies its top bit: ff fe
            // gives 0xfffe, then -2.
            return new Long(bytes.length == 0 ? 0 : number(bytes) << (64 - 8 * bytes.length) >> (64 - 8 * bytes.length));
        case 't':
            // The result is rounded to whole milliseconds after dividing.
            return new Date(d_timezero.getTime() + Math.round(number(bytes) / d_timedivider));
        case 'a':
            return text;
        default:
            // 'b' returns the raw bytes of the group.
            return bytes;
        }
    }

    /** The bytes as an unsigned number in the byte order set. */
    private long number(byte[] bytes)
    {
        long result = 0;
        for (int i = 0; i < bytes.length; i++)
            result = (result << 8) | (bytes[d_endianness == 1 ? bytes.length - 1 - i : i] & 0xff);
        return result;
    }

    /**
     * Copies the pattern to out, expanding tokens and taking the types off the groups; open holds
     * per open group its reference number (or -1) and its start in out and in the pattern.
     */
    private void translate(String pattern, StringBuffer out, List open, int depth)
    {
        // A token that uses itself fails here instead of recursing without end.
        if (depth > 10)
            throw new IllegalArgumentException("tokens nested too deep in " + pattern);
        int i = 0;
        while (i < pattern.length()) {
            char c = pattern.charAt(i);
            // An escape is copied together with its next character, so \( and \{ never start a
            // group or token.
            if (c == '\\' && i + 1 < pattern.length()) {
                out.append(pattern, i, i + 2);
                i += 2;
            } else if (c == '[') {
                int end = i + 1;
                // A ] directly after the [ is literal, and escaped characters are skipped. Groups
                // and tokens are not looked for inside a class.
                while (end < pattern.length() && (pattern.charAt(end) != ']' || end == i + 1))
                    end += pattern.charAt(end) == '\\' ? 2 : 1;
                out.append(pattern, i, Math.min(end + 1, pattern.length()));
                i = end + 1;
            } else if (c == '{' && i + 1 < pattern.length() && Character.isLetter(pattern.charAt(i + 1))) {
                // An unclosed { gives -1 here, and substring then throws.
                int end = pattern.indexOf('}', i);
                String name = pattern.substring(i + 1, end);
                Object token = d_tokens == null ? null : d_tokens.lookup("name", name, "value");
                if (token == null)
                    throw new IllegalArgumentException("unknown token {" + name + "}");
                // The token is translated in place with the same open list, so its groups take the
                // next reference numbers.
                translate(String.valueOf(token), out, open, depth + 1);
                i = end + 1;
            } else if (c == '(') {
                out.append(c);
                i++;
                int ref = -1;
                // (?<name> is rejected, while (?<= and (?<! pass because no letter follows the <.
                if (pattern.startsWith("?<", i) && i + 2 < pattern.length() && Character.isLetter(pattern.charAt(i + 2)))
                    throw new IllegalArgumentException("named groups are not supported: " + pattern);
                // Only groups not starting with ? capture and get a reference; the others get -1.
                if (!pattern.startsWith("?", i)) {
                    ref = d_types.size();
                    String type = "b";
                    // The %x prefix is left out of the output: (%n..) becomes (..).
                    if (pattern.startsWith("%", i) && i + 1 < pattern.length()) {
                        type = pattern.substring(i + 1, i + 2);
                        if ("nsta".indexOf(type) < 0)
                            throw new IllegalArgumentException("unknown reference type %" + type);
                        i += 2;
                    }
                    d_types.add(type);
                    d_specials.add(null);
                    d_elements.add(null);
                }
                // Holds the reference, the body's start in out (after the parenthesis), the body's
                // start in pattern (after the type) and the pattern text it opened in.
                open.add(new Object[] { new Integer(ref), new Integer(out.length()), new Integer(i), pattern });
            } else if (c == ')' && !open.isEmpty()) {
                Object[] group = (Object[]) open.remove(open.size() - 1);
                int ref = ((Integer) group[0]).intValue();
                int start = ((Integer) group[1]).intValue();
                i++;
                if (ref < 0) {
                    out.append(c);
                    continue;
                }
                // Identity check: the body can only be read from pattern if the group opened in
                // this same text and not in a token or its caller.
                if (group[3] == pattern) {
                    Matcher token = Pattern.compile("\\{(\\w+)\\}").matcher(pattern.substring(((Integer) group[2]).intValue(), i - 1));
                    if (token.matches() && d_special != null)
                        d_specials.set(ref, d_special.lookup("name", token.group(1), "value"));
                }
                int q = quantifierEnd(pattern, i);
                // The group is not repeated, so it stays as it is.
                if (q == i) {
                    out.append(c);
                    continue;
                }
                // The body without its parentheses becomes the element pattern used to split the
                // repetitions.
                d_elements.set(ref, Pattern.compile(out.substring(start), Pattern.DOTALL));
                // (..)+ becomes ((?:..)+), so the reference captures all repetitions at once.
                out.insert(start, "(?:");
                out.append(')').append(pattern, i, q).append(')');
                i = q;
            } else {
                out.append(c);
                i++;
            }
        }
    }

    /** The end of a repeat quantifier (*, +, {n}, {n,}, {n,m}, maybe lazy or possessive) at i, or i. */
    private static int quantifierEnd(String pattern, int i)
    {
        // Lazy and possessive suffixes are included so that they stay inside the wrapping group; a
        // lone ? is not a repeat.
        Matcher m = Pattern.compile("(?:[*+]|\\{\\d+(?:,\\d*)?\\})[?+]?").matcher(pattern);
        return m.region(i, pattern.length()).lookingAt() ? m.end() : i;
    }
}
