/*
 * A point in the week (day 1 Monday to 7 Sunday, hour, minute), folded into a single week-minute
 * number that is used for comparison, equality and hashing. Instances come from a real Date with
 * an optional zone, from explicit parts, or from "day:hour:minute" text through getInstance, which
 * pools parsed strings. Date-based construction shares one static Calendar.
 */
package nl.cyrofen.cea.gensub.generating.grouping;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.StringTokenizer;
import java.util.TimeZone;

import nl.cyrofen.cea.gensub.generating.model.GemTable;

class GroupDate {
    /**
     * Shared by every Date-based constructor, which sets its time and zone before reading fields,
     * so those constructions are not independent.
     */
    private static final java.util.Calendar S_CAL = java.util.Calendar.getInstance();

    /**
     * Caches parsed strings; keys differing only in spacing get separate but equal entries.
     */
    private static final Map S_DATEPOOL = new HashMap();
    /**
     * Week minute -1 places it below any constructed time.
     */
    public static final GroupDate NULL = new GroupDate();

    final Date d_date;  // may be null
    final int  d_day;
    final int  d_hour;
    final int  d_min;
    /**
     * day*1440 + hour*60 + min; for example Tuesday 08:30 gives 2*1440 + 480 + 30 = 3390.
     */
    protected int  d_weekminute = -1;

    private GroupDate() {
        d_date = null;
        d_hour = d_day = d_min = 0;
        d_weekminute = -1;

    }

    GroupDate(Date date) { this(date, null); }
    /**
     * A zone offset of -3600 seconds gives a raw offset of 3600000 ms, and 7200000 ms with
     * daylight saving, which also selects the DST name.
     */
    GroupDate(Date date, GemTable.TimeZone timezone) {
        d_date = date;
        S_CAL.setTime(d_date);
        if (timezone != null) {
            // get offset from GMT, in seconds
            TimeZone tz = new SimpleTimeZone(
                    -(timezone.offset())*1000 + (timezone.daylightsaving()?3600000:0),
                    timezone.daylightsaving()?timezone.dstname():timezone.name());
            S_CAL.setTimeZone(tz);
        } else {
            S_CAL.setTimeZone(TimeZone.getDefault());
        }

        // Maps Calendar's Sunday-first numbering to Monday=1 through Sunday=7.
        switch ( S_CAL.get(java.util.Calendar.DAY_OF_WEEK) ) {
            case java.util.Calendar.MONDAY:     d_day=1; break;
            case java.util.Calendar.TUESDAY:    d_day=2; break;
            case java.util.Calendar.WEDNESDAY:  d_day=3; break;
            case java.util.Calendar.THURSDAY:   d_day=4; break;
            case java.util.Calendar.FRIDAY:     d_day=5; break;
            case java.util.Calendar.SATURDAY:   d_day=6; break;
            case java.util.Calendar.SUNDAY:     d_day=7; break;
            default:                            d_day=7; break;
        }
        d_hour = S_CAL.get(java.util.Calendar.HOUR_OF_DAY);
        d_min  = S_CAL.get(java.util.Calendar.MINUTE);
        calculateWeekMinute();
    }

    /**
     * Accepts day 0 through 7, hours 0-23 and minutes 0-59, and throws GroupDateFormatException
     * outside these ranges.
     */
    GroupDate(int day, int hour, int min) {
        if ( day<0 || day>7 )
            throw new GroupDateFormatException("Day-of-the-week must be 1-7, not " + day);
        if ( hour<0 || hour>23 )
            throw new GroupDateFormatException("Hour must be 0-23, not " + hour);
        if ( min<0 || min>59 )
            throw new GroupDateFormatException("Minute must be 0-59, not " + min);
        d_day = day;
        d_hour = hour;
        d_min = min;
        d_date = null;
        calculateWeekMinute();
    }

    int getDay() { return d_day; }
    int getHour(){ return d_hour; }
    int getMin() { return d_min; }

    Date getDate() { return d_date; }

    private void calculateWeekMinute() {
        d_weekminute = d_day*24*60+d_hour*60+d_min;
    }

    public int getWeekMinute() {
        return d_weekminute;
    }


    /**
     * Orders by week minute alone; any other argument type causes a ClassCastException.
     */
    public int compareTo(Object other) {
        if (((GroupDate) other).d_weekminute < d_weekminute) {
            return 1;
        } else if (((GroupDate) other).d_weekminute > d_weekminute) {
            return -1;
        } else {
            return 0;
        }
    }

    public boolean equals(Object other) {
        // Requires the same class and the same week minute, so a Date-based instance equals a
        // parsed one at the same minute.
        return  other.getClass()==getClass() && compareTo(other) == 0;
    }


    /**
     * Depends only on the week minute, consistent with equals.
     */
    public int hashCode() { return d_weekminute ^ 0x12d687; }

    /**
     * Instances with a Date print it; the others print "d:h:m", which newDate can read back.
     */
    public String toString() {
        if (d_date != null) {
            return d_date.toString();
        } else {
            return ""+d_day+":"+d_hour+":"+d_min;
        }
    }

    public static class GroupDateFormatException extends RuntimeException {
        GroupDateFormatException() { super(); }
        GroupDateFormatException(String message) { super(message); }
    }


    /**
     * A failing parse throws before put, so nothing is cached for bad input.
     */
    public static final GroupDate getInstance(String value) throws GroupDateFormatException {
        GroupDate cur = (GroupDate) S_DATEPOOL.get(value);
        if (cur == null) {
            cur = newDate(value);
            S_DATEPOOL.put(value, cur);
        }
        return cur;
    }



    /**
     * Splits on colons and spaces, so "2:08:30" and "2 8 30" both give Tuesday 08:30; any tokens
     * after the third are ignored.
     */
    static GroupDate newDate(String value) {
        int vday=0;
        int vhour=0;
        int vmin=0;
        StringTokenizer tok = new StringTokenizer(value, ": ");
        if (tok.hasMoreTokens()) {
            try {
                vday = Integer.parseInt(tok.nextToken());
            } catch(NumberFormatException e) {
                throw new GroupDateFormatException("Illegal day-of-the-week specification in " + value);
            }
        } else {
            throw new GroupDateFormatException("Day-of-the-week specification missing from " + value);
        }
        if (tok.hasMoreTokens()) {
            try {
                vhour = Integer.parseInt(tok.nextToken());
            } catch(NumberFormatException e) {
                throw new GroupDateFormatException("Illegal hour specification in " + value);
            }
        } else {
            throw new GroupDateFormatException("Hour specification missing from " + value);
        }
        if (tok.hasMoreTokens()) {
            try {
                vmin = Integer.parseInt(tok.nextToken());
            } catch(NumberFormatException e) {
                throw new GroupDateFormatException("Illegal minute specification in " + value);
            }
        } else {
            throw new GroupDateFormatException("Minute specification missing from " + value);
        }
        return new GroupDate(vday, vhour, vmin);
    }
}
