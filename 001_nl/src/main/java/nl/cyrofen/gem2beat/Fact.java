package nl.cyrofen.gem2beat;

import java.util.Calendar;
import java.util.Date;

/**
 * The events of one hour with one combo per dimension and one severity. The policy exception,
 * attention and failure flags hold for all of its events: each count is the event count when its
 * flag is set, else 0.
 */
public class Fact
{
    private Date d_hour;
    private final Combo[] d_combos;
    private int d_severity;
    private int d_count;
    private boolean d_isPolicyEx;
    private boolean d_isAttention;
    private boolean d_isFailure;
    private int d_year;
    private int d_month;
    private int d_week;

    public Fact(Date hour, Combo[] combos)
    {
        d_hour = hour;
        d_combos = combos;
    }

    public Combo getCombo(int dimension)
    {
        return d_combos[dimension];
    }

    public Date getHour()
    {
        return d_hour;
    }

    /**
     * Moves the fact to the calendar's time and takes its year, month (1-12) and week of the year
     * from the calendar.
     */
    public void setTime(Calendar calendar)
    {
        // The hour is taken back from the calendar, so it is unchanged when the calendar was set
        // to it.
        d_hour = calendar.getTime();
        d_year = calendar.get(Calendar.YEAR);
        d_month = calendar.get(Calendar.MONTH) + 1;
        // WEEK_OF_YEAR follows the calendar's first day of week. Near New Year it can be 1 in
        // December or 52 in January, and BeatStoreFacts moves such weeks to the right year.
        d_week = calendar.get(Calendar.WEEK_OF_YEAR);
    }

    public int getYear()
    {
        return d_year;
    }

    public int getMonth()
    {
        return d_month;
    }

    public int getWeek()
    {
        return d_week;
    }

    public int getSeverity()
    {
        return d_severity;
    }

    public void setSeverity(int severity)
    {
        d_severity = severity;
    }

    public void increment(int count)
    {
        // Sums in an int, which wraps past Integer.MAX_VALUE.
        d_count += count;
    }

    public void setIsPolicyEx()
    {
        d_isPolicyEx = true;
    }

    public void setIsAttention()
    {
        d_isAttention = true;
    }

    public void setIsFailure()
    {
        d_isFailure = true;
    }

    public int count()
    {
        return d_count;
    }

    public int countPolicyEx()
    {
        // E.g. a count of 5 gives 5 with the policy exception flag set and 0 without it.
        return d_isPolicyEx ? d_count : 0;
    }

    public int countAttention()
    {
        return d_isAttention ? d_count : 0;
    }

    public int countFailure()
    {
        return d_isFailure ? d_count : 0;
    }
}
