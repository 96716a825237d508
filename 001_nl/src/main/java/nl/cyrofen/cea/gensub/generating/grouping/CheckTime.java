/*
 * A Function that compares an item's time with a week-time bound such as "2:08:30", matching at or
 * after the bound (LATER) or at or before it (EARLIER).
 */
package nl.cyrofen.cea.gensub.generating.grouping;

public class CheckTime implements Function {
    public static final int LATER = 0;
    public static final int EARLIER = 1;
    /**
     * LATER or EARLIER; any other value matches only equal times.
     */
    int d_type;

    public CheckTime(int type) { d_type = type; }

    /**
     * Equal times match for both kinds. For example, field "3:10:00" (week minute 4920) against
     * "2:09:00" (3420) gives cmp > 0, so only LATER matches.
     */
    public boolean match(Object fieldvalue, String value) {
        GroupDate fvalue;
        try {
            fvalue = (GroupDate) fieldvalue;
        } catch(ClassCastException e) {
            // A field that is not a GroupDate is taken to be a week-time string and parsed through
            // the shared pool.
            fvalue = GroupDate.getInstance((String) fieldvalue);
        }
        GroupDate vvalue = GroupDate.getInstance(value);
        int cmp = fvalue.compareTo(vvalue);
        if (cmp == 0) {
            return true;
        } else if (cmp > 0) {
            return (d_type == LATER);
        } else {
            return d_type == EARLIER;
        }
    }

    public String toString() {
        return d_type == LATER ? "starttime" : "endtime";
    }
}
