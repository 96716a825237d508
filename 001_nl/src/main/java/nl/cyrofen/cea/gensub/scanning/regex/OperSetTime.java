package nl.cyrofen.cea.gensub.scanning.regex;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.WeakHashMap;

import nl.cyrofen.cea.chunk.ChunkHeader;
import nl.cyrofen.cea.gensub.matching.PlatformEvent;
import nl.cyrofen.cea.gensub.scanning.ScanningException;
import nl.cyrofen.cea.gensub.scanning.ScanningInitialisationException;
import nl.cyrofen.cea.gensub.scanning.Source;
import nl.cyrofen.cea.logging.MainLogger;
import nl.cyrofen.util.CRMDateFormat;
import nl.cyrofen.util.CRMDateParser;

/**
 * GSL operator that sets the timestamp of an event to the input value
 */
public class OperSetTime implements GSL_Operator
{
    private static final int MILLISEC_PER_HOUR = 1000 * 60 * 60;
    String d_name;
    String d_timezoneid;
    /**
     * Replaced in setArguments; the default is used only until arguments are set.
     */
    TimeZone d_timezone = TimeZone.getDefault();
    CRMDateParser d_dp;  //dateparser
    Calendar d_eventCalendar = Calendar.getInstance(); //to correct the year of the event
    Calendar d_logCalendar = Calendar.getInstance(); //to determine correct year
    /**
     * Fixed when the operator is built; used in correctYear as the centre of the ±100 year
     * plausibility window.
     */
    int d_currentYear = d_eventCalendar.get(Calendar.YEAR);
    static final Date DEFAULT_DATE = new Date(0); //01-01-1970

    /**
     * Constructor.
     */
    protected OperSetTime()
    {
    }

    protected CRMDateFormat createCRMDateParser(String p_pattern)
    {
        return new CRMDateFormat(p_pattern, Locale.US);
    }

    public TimeZone selectTimeZone(String id)
    {
        TimeZone result = null;
        try
        {
            // A plain integer is an hour offset from GMT, so "2" gives a raw offset of 7 200 000
            // ms.
            int offset = Integer.parseInt(id);
            result = TimeZone.getTimeZone("GMT");
            result.setRawOffset(offset * MILLISEC_PER_HOUR);
        }
        catch (NumberFormatException nfe)
        {
            if (id.equals("default"))
            {
                result = TimeZone.getDefault();
            }
            else
            {
                result = TimeZone.getTimeZone(id);
            }
        }
        return result;
    }

    public CRMDateParser selectDateParser(String id)
    {
        String pattern = id;

        // "default" maps to the same "c" pattern that is used when no format argument is given.
        if (id.equals("default"))
        {
            pattern = "c";
        }
        return createCRMDateParser(pattern);
    }

    /**
     * Sets arguments <timezone> and <format>.
     */
    public void setArguments(String name, List args, GSL_Element element) throws ScanningInitialisationException
    {
        try
        {
            if (args.size() > 2)
                throw new ScanningInitialisationException("illegal reference argument");

            d_name = name;
            // With no arguments the timezone is "0", which is GMT with no offset.
            d_timezoneid = (args.size() >= 1) ? (String)args.get(0) : "0";
            String pattern = (args.size() == 2) ? (String)args.get(1) : "c";
            d_timezone = selectTimeZone(d_timezoneid);                             /* find a timezone by name */
            d_dp = selectDateParser(pattern);                             /* select a CRM format */
            d_dp.setTimeZone(d_timezone);                                          /* and apply the timezone */

            d_eventCalendar.setTimeZone(d_timezone);
            d_logCalendar.setTimeZone(d_timezone);

        }
        catch (Exception e)
        {
            // Any failure, including a bad pattern or a non-String argument, is reported as a
            // syntax error.
            throw new ScanningInitialisationException("Illegal arguments, syntax = " + name + "[+timezone[+format]], found " + args);
        }
    }
    String d_previoustime = null;
    Date d_previousdate = DEFAULT_DATE;
    private int d_previousDayOfYear = 0;                   //previous day of year

    private int d_yearoffset = 0;                                 //year offset relative to the log start year
    private Source d_previoussource = null;

    /**
     * Used by correctDateParser to build a new parser only when the chunk's pattern changes.
     */
    private String gDPPattern = null; /* keep last used date format pattern */
    private CRMDateParser gDP = null; /* and the parser made from it */

    public Date correctYear(Date p, Source log, TimeZone timezone, PlatformEvent pe)
    {
        //this method creates events that always move forward from
        //the log start date.
        if (p == null)
            return null;
        Date result = p;
        d_eventCalendar.setTime(result);
        d_eventCalendar.setTimeZone(timezone);
        int year = d_eventCalendar.get(Calendar.YEAR);
        // A year of 1970 means the parsed text had no year; the year is taken from the log start
        // plus a rollover offset.
        if (year == 1970)
        {
            //reset the year tracking when a new source starts
            if (d_previoussource != log)
            {
                d_yearoffset = 0;
                d_previousDayOfYear = 0;
            }

            //aggregate year of the log
            d_logCalendar.setTime(log.getStartTime());
            int dayOfYear = d_eventCalendar.get(Calendar.DAY_OF_YEAR);

            //move events past 31 dec into the next year
            if (dayOfYear + 180 < d_previousDayOfYear)
            {
                d_yearoffset++;
            }
            //move events that jump forward more than half a year back into the previous year
            if (d_previousDayOfYear != 0 &&
                    dayOfYear > d_previousDayOfYear + 180)
            {
                d_yearoffset--;
            }
            d_previousDayOfYear = dayOfYear;
            d_previoussource = log;
            //write out the corrected date
            d_eventCalendar.set(Calendar.YEAR,
                    (d_logCalendar.get(Calendar.YEAR) + d_yearoffset));
            result = d_eventCalendar.getTime();
        }
        else if (year < d_currentYear - 100 || year > d_currentYear + 100)
        {
            //mark the event as bad
            pe.markBad();
        }
        return result;
    }

    /**
     * Weak keys allow the cached zone to be released together with its chunk header.
     */
    static Map s_chunkToTimezone = new WeakHashMap();

    private static class DstTimeZone extends SimpleTimeZone
    {
        long d_switchtime;
        boolean d_daylightSaving;

        DstTimeZone(int offset, String id, long switchtime, boolean daylight_saving)
        {
            super(offset, id);
            d_switchtime = -1;
            d_daylightSaving = false;

            d_switchtime = switchtime;
            d_daylightSaving = daylight_saving;
        }
    }

    public static String correctDatePattern(String pattern)
    {
        if (null != pattern && !"".equals(pattern))
        {
            // Tokens alternate between unquoted and quoted text; only unquoted parts get 't'
            // replaced by 'a'. "hh:mm t" becomes "hh:mm a".
            StringTokenizer st = new StringTokenizer(pattern, "'");
            String result = "";
            boolean bOdd = true;
            if (pattern.startsWith("'"))
            {
                result = "'";
                bOdd = false;
            }
            boolean bFirst = true;
            while (st.hasMoreTokens())
            {
                String tok = st.nextToken();
                if (bOdd)
                {
                    tok = tok.replaceAll("t", "a");
                }
                if (bFirst)
                {
                    bFirst = false;
                }
                else
                {
                    result += "'";
                }
                result += tok;
                bOdd = !bOdd;
            }
            if (pattern.endsWith("'"))
            {
                result += "'";
            }
            return result;
        }
        return null;
    }

    private CRMDateParser correctDateParser(ChunkHeader p_chunk, int p_iSubLog)
    {
        String pattern = p_chunk.getProperty("DateTimeFormat" + p_iSubLog);
        if (pattern == null)
        {
            pattern = p_chunk.getProperty("DateTimeFormat");
        }

        CRMDateParser dp = null;
        try
        {
            // Outside quoted text a 't' stands for AM/PM; it is
            // replaced here by 'a'.
            pattern = correctDatePattern(pattern);

            // A parser is only made when the pattern differs from the last one; without a
            // pattern, or with an illegal one, dp stays null and the script's d_dp is returned.
            if (null != pattern && (null == gDPPattern ||
                    0 != gDPPattern.compareTo(pattern)))
            {
                // Parsing an illegal date format pattern will cause an exception.
                // This exception is caught in this routine.
                gDP = createCRMDateParser(pattern);
                gDPPattern = pattern;
            }
            if (null != pattern)
                dp = gDP;
        }
        catch (IllegalArgumentException e)
        {
            MainLogger.warning("Error in datetime format, system default format is used");
        }
        return ((null == dp) ? d_dp : dp);
    }

    private TimeZone correctTimeZone(ChunkHeader chunk)
    {
        TimeZone result = (TimeZone)s_chunkToTimezone.get(chunk);
        /* possible backup timezone information of current chunk */
        String timezoneOffset = chunk.getProperty("timezone_offset");
        String dstSwitch = chunk.getProperty("dst_switch");
        String daylightSaving = chunk.getProperty("daylight_saving");

        if (result == null && "default".equals(d_timezoneid) &&
            timezoneOffset != null && dstSwitch != null && daylightSaving != null)
        {
            /* "timezone_offset" is in seconds, a SimpleTimeZone expects raw offset in MillisSec  */
            // minus 'cause the raw offset is WRT GMT, the timezone offset WRT to zulu time
            int offset = -(Integer.valueOf(timezoneOffset).intValue());
            long switchtime = (Long.valueOf(dstSwitch)).longValue();
            boolean dst = daylightSaving.equals("1");
            // One hour is added when exactly one of these holds: daylight saving is on, or a
            // switch time is set.
            if (dst ^ switchtime != -1)
            {
                offset += 3600;
            }
            result = new DstTimeZone(offset * 1000, d_timezoneid, switchtime, dst);
            s_chunkToTimezone.put(chunk, result); /* cache it */
        }

        // The chunk zone applies only when the script chose "default"; otherwise the script's
        // timezone always wins.
        if (result == null || !"default".equals(d_timezoneid))
        {
            result = d_timezone; /* use global timezone specified by the script */
        }

        return result;
    }

    private Date correctDst(Date input, TimeZone timezone)
    {
        Date result = input;

        long switchtime = -1;
        boolean daylightSaving = false;
        if (timezone instanceof DstTimeZone)
        {
            switchtime = ((DstTimeZone)timezone).d_switchtime;
            daylightSaving = ((DstTimeZone)timezone).d_daylightSaving;
        }

        if (switchtime != -1)
        {
            // Times at or after the switch are moved one hour, back when daylight saving was on,
            // forward otherwise.
            boolean afterswitch = input.getTime() >= switchtime;
            if (afterswitch)
            {
                long milliseconds = input.getTime();
                if (daylightSaving)
                {
                    milliseconds -= MILLISEC_PER_HOUR;
                }
                else
                {
                    milliseconds += MILLISEC_PER_HOUR;
                }
                result = new Date(milliseconds);
            }
        }
        return result;
    }


    /**
     * Returns date value parsed from input (see constructor)
     */
    public Object eval(Source log, Object line, PlatformEvent pe, Object input)
    {
        // Unparsed repeats of the previous string reuse the previous date and do not parse again.
        Date result = d_previousdate;

        if (input instanceof Date)
        {
            result = correctYear((Date)input, log, d_timezone, pe);
            d_previoustime = null;
        }
        else
        {
            ChunkHeader chunk = null;
            int iSubLog = 0;
            String time = String.valueOf(input);
            // A timestamp is parsed only when its text differs from the last one that was parsed
            // without error.
            if (d_previoustime == null || !time.equals(d_previoustime))
            {
                //if the string representation of the date is different from
                //the previous operator call...
                d_previoustime = null;
                try
                {
                    //parse the dateobject as usual

                    chunk = pe.getChunkHeader();

                    if (chunk == null)
                        throw new ScanningException("platformevent without a chunkheader: " + pe);

                    TimeZone timezone = correctTimeZone(chunk);

                    iSubLog = log.getSubLogType();
                    CRMDateParser dp = correctDateParser(chunk, iSubLog);
                    dp.setTimeZone(timezone);

                    Date parsedDate = dp.parse(time, chunk.getStartTime(), chunk.getEndTime());
                    result = correctYear(parsedDate, log, timezone, pe);
                    result = correctDst(result, timezone);
                    
                    if (!pe.isBad())
                        d_previoustime = time;  /* remember the timestamp only if the current event is not bad */
                    else
                        d_previoustime = null;


                }
                catch (ParseException e)
                {
                    MainLogger.warning("Chunk " + chunk.getChunkName() + "." + iSubLog + "#" +
                            pe.getLineCount() +
                            " timestamp \'" + time + "\'" +
                            " was not parsed correctly:" + e);
                    // On a parse failure the event keeps its current date, and d_previoustime
                    // stays null so the next call parses again.
                    result = pe.getDate();
                }
            }
        }
        //set the previous date on the event object
        d_previousdate = result;
        pe.setDate(result);
        return result;
    }

    /**
     * Returns name+'+'+timezone+'+'+dateparser
     */
    public String toString()
    {
        return d_name + "+" + d_timezoneid + "+" + d_dp;
    }
}
