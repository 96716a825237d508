/*
 * Shared conversion helpers for the interpreter functions in this package. Subclasses use them to
 * turn loosely typed values taken from the interpreter stack or from an Incarnation into
 * references, strings, dates and numbers. getValue swaps blank or missing variables for the marker
 * "UNINIT", so callers reading through it never receive null.
 */
package nl.cyrofen.cea.gensub.matching.functions;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.util.Date;

import nl.cyrofen.cea.gensub.generating.model.Reference;
import nl.cyrofen.cea.gensub.matching.interpreter.Incarnation;

class FunctionBase {

    public FunctionBase() {}

    /**
     * A null value or one that is not a Reference both yield null; the failed cast is caught
     * rather than thrown.
     */
    Reference asReference(Object value) {
        Reference result;
        try {
            result = (Reference) value;
        } catch (ClassCastException cce) {
            result = null;
        }
        return result;
    }

    String asString(Object value) {
        String result = null;
        if (value != null)
            result = value.toString();
        return result;
    }

    /**
     * Tries three forms in turn: a Date as it is, then a decimal string of epoch milliseconds (for
     * example "60000" gives one minute past the epoch), then the default-locale date format. A
     * null value passes the first cast, so it comes back as null.
     */
    Date asDate(Object value) {
        Date result = null;
        try {
            result = (Date) value;
        } catch (ClassCastException cce) {
            String asstring = asString(value);
            long milliseconds = 0;
            try {
                milliseconds = Long.parseLong(asstring);
                result = new Date(milliseconds);}
            catch (NumberFormatException nfe) {
                // DateFormat.parse with a ParsePosition returns null instead of throwing when the
                // text does not parse.
                DateFormat df = DateFormat.getDateInstance();
                result = df.parse(asstring, new ParsePosition(0));
            }
        }
        return result;
    }

    /**
     * A Number is narrowed with longValue. Otherwise the decimal text is parsed, and a Date falls
     * through to its epoch milliseconds. Null and any other value give 0.
     */
    public long asLong(Object value) {
        long result = 0;
        if (value != null) {
            if (value instanceof Number) {
                result = ((Number)value).longValue();
            } else {
                try {
                    String asstring = value.toString();
                    result = Long.parseLong(asstring);
                } catch (NumberFormatException nfe) {
                    try {
                        result = ((Date)value).getTime();
                    } catch (ClassCastException cce) {
                        result = 0;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Unlike asLong there is no Date branch, so a Date or text such as "12.5" gives 0.
     */
    public int asInt(Object value) {
        int result = 0;
        if (value != null) {
            if (value instanceof Number) {
                result = ((Number)value).intValue();
            } else {
                try {
                    String asstring = value.toString();
                    result = Integer.parseInt(asstring);
                } catch (NumberFormatException nfe) {
                    result = 0;
                }
            }
        }
        return result;
    }

    /**
     * Null or a String that is empty after trim counts as blank; any other non-String object does
     * not.
     */
    protected boolean isWhitespaceOnly(Object candidate) {
        if (candidate instanceof String) {
            String text = (String) candidate;
            return "".compareTo(text.trim()) == 0;
        } else
            return candidate == null;
    }

    /**
     * A blank or missing variable becomes the String "UNINIT", which asReference later maps to
     * null.
     */
    public Object getValue(Incarnation incarnation, String name) {
        Object result = incarnation.getValue(name);
        if (isWhitespaceOnly(result))
            result = "UNINIT";
        return result;
    }

}
