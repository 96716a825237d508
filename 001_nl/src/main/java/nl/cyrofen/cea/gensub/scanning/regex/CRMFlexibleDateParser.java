package nl.cyrofen.cea.gensub.scanning.regex;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import nl.cyrofen.cea.gensub.scanning.StringTransformer;
import nl.cyrofen.cea.logging.MainLogger;
import nl.cyrofen.util.CRMDateFormat;
import nl.cyrofen.util.CRMDateParser;

/**
 * This class extends CRMDateFormat with functionality
 * so that strings containing datetime representations that do not have the 
 * format as specified in the pattern of the date format 
 * are also parseable - in many more cases.
 * The object string representation indicates which flavour has been
 * most recently used for parsing date/times.
 */

public class CRMFlexibleDateParser extends CRMDateFormat implements CRMDateParser {

  private static final String DEFAULTDATEFORMAT = "MM/dd/yyyy HH:mm:ss z";

    private TimeZone d_timezone = null;
    private Locale d_locale;
    private String d_pattern;
    
  /**
   * The list of flavours added to this DateParser.
   */
  protected DateFlavour[] flavours;

  
  /**
   * The last used CRMDateFormat.
   */
  private CRMDateFormat lastUsedSdf;

  /**
   * Constructor for a CRMFlexibleDateParser defining the format 
   * for dates and times and the flavours.
   * @param inLocale indicating the locale
   */
  public CRMFlexibleDateParser(Locale inLocale) {
    this(DEFAULTDATEFORMAT, inLocale);

  }
    
  /**
   * Constructor for a CRMFlexibleDateParser defining the format 
   * for dates and times and the flavours.
   * @param customDateFormat indicating the SimpleDateFormat format pattern
   * @param inLocale indicating the locale
   */
  public CRMFlexibleDateParser(String customDateFormat, Locale inLocale) {
	  super();
    createSimpleDateFormat(customDateFormat, inLocale);
    setFlavours();
    // lastUsedSdf is set by createSimpleDateFormat, so that call must come before this line.
    MainLogger.message("CRMDateParser started with dateformat (" + lastUsedSdf.toPattern() + ")");
  }

  /**
   * Create a date format for the input format specified by the user
   * @param customDateFormat the SimpleDateFormat pattern specified by the user.
   * @param inLocale the locale.
   */
  private void createSimpleDateFormat(String customDateFormat, Locale inLocale) {
	  this.d_locale = inLocale;
      this.d_pattern = customDateFormat;
	  this.lastUsedSdf = new CRMDateFormat(customDateFormat, inLocale);
  }

  /**
   * Create all the possible flavours, so that later can be evaluated
   * which one fits the string we're trying to parse.
   */
  private void setFlavours() {
    // Order matters: parse tries flavours from first to last and uses the first one whose format
    // yields an acceptable date. Several regexes overlap, so reordering changes which
    // interpretation wins.
    this.flavours = new DateFlavour[]{
        new AmericanDateFlavour1(),
        new EuropeanDateFlavour1(),
        new AmericanDateFlavour2(),
        new EuropeanDateFlavour2(),
        new ShortDateFlavour(),
        new YearFirstDateFlavour(),
        new IsoDateFlavour(),
        new Generic24hDateFlavour(),
        new Generic12hDateFlavour(),
        new NativeDateFlavour() };
  }

  /**
   * Time in ms
   */
  private static final long DAYSINYEAR = 366;
  private static final long HOURSINDAY = 24;
  private static final long SECONDSINHOUR = 3600;
  private static final long SECONDSINMIN = 60;
  private static final long MSINSECOND = 1000;

  /**
   * 366 days are used so that a leap year still counts as less than a year; 366*24*3600*1000 =
   * 31,622,400,000 ms.
   */
  private static final long YEARINMS =
    DAYSINYEAR
      * HOURSINDAY
      * SECONDSINHOUR
      * MSINSECOND;

  /**
   * Check whether the parsedDate falls within the chunk
   * boundaries, but also check whether the year value does not differ
   * too much in case there is a significant chunk size.
   * Last but not least also allow a small margin for each chunk, such
   * that date/times that could be interpreted as being outside the chunk
   * but a tiny bit before the beginning of the chunk
   * can still be parsed, even though there is no guarantee.
   */
  static boolean validFormatChunkBoundaries(
    Date chunkStart,
    Date chunkEnd,
    Date parsedDate) {
    boolean valid = true;
    if (chunkEnd != null && chunkStart != null) {

      final long FIFTEENMIN = 15 * 60 * 1000;
      // A parsed date up to fifteen minutes past the chunk end is still accepted; any later date
      // is rejected. A null chunk start or end skips every check and gives true.
      if (chunkEnd.getTime() < parsedDate.getTime() - FIFTEENMIN)
        valid = false;
      // The year check runs only for chunks shorter than YEARINMS; for longer chunks any year at
      // or before the end margin is accepted.
      if (valid && chunkEnd.getTime() - chunkStart.getTime() < YEARINMS) {
        // we can assume that there would be no more than 1 year difference between 
        // start and end, otherwise the year may be considered unknown
        Calendar utcCal = new GregorianCalendar();
        // The calendar uses the default time zone, so a date near New Year can fall in a different
        // year than in UTC.
        utcCal.setTime(chunkStart);
        int startYear = utcCal.get(Calendar.YEAR);
        utcCal.setTime(parsedDate);
        int parsedYear = utcCal.get(Calendar.YEAR);
        // we accept the date to be read as unknown (1970)
        if (parsedYear != 1970 && parsedYear < startYear - 1)
          valid = false;
      }
    }
    return valid;
  }

  /**
   * Simple flavour for recognizing a date 
   * in the typical American syntax
   * The day and year can be swapped.
   */
  class AmericanDateFlavour1 extends DateFlavour {

    /**
     * Constructor for the AmericanDateFlavour1.
     */
    public AmericanDateFlavour1() {
      regexPattern = 
        /** month: three letters (JAN, FEB, etc) or one or two digits */
        "^((?:[A-Za-z]{3})|(?:(?:\\d{1,2})|(?:\\s\\d)))" + 
        /** either space or slash. 	*/
        "([\\s/])" + 
        /** day, the year is optional */
        "((?:\\d{1,2})|(?:\\s\\d))(?:[/\\s](\\d{2}|\\d{4}))?" + 
        /** space and/or comma */
        "([\\s,]+)" + // space or comma		
        /** time */
        TIMEREGEX + "$";

      dateFormatPattern = 
        "<MONTH><DATESEP>dd<DATESEP><YEAR><DATETIMESEP><TIME>";

      /** set the numbers of the capture groups*/
      captureMonth = 1;
      captureDateSep = 2;
      captureDay = 3;
      captureYear = 4;
      captureDateTimeSep = 5;
      captureTime = 6;
      captureAmPm = 7;
    }

  }

  /**
  * Simple flavour  2 for recognizing dates such as 
  * Feb 16 13:50:11 2002.  
  */
  class AmericanDateFlavour2 extends DateFlavour {
    public AmericanDateFlavour2() {
      regexPattern = 
        "^" + "[A-Za-z]{3}" + /** month*/
        "(\\s)" + /** space */
        "\\d{2}" + /** day */
        "(\\s?)" + /** optional space */
        TIMEREGEX + /** time */
        "\\s" + /** space */
        "(\\d{2}|\\d{4})" + /** year */
        "$"; /** end of string*/

      dateFormatPattern = 
        "MMM<DATESEP><DAY><DATETIMESEP><TIME><DATESEP><YEAR>";

      /** set the numbers of the capture groups*/
      captureDateSep = 1;
      captureDateTimeSep = 2;
      captureTime = 3;
      captureAmPm = 4;
      captureYear = 5;
    }
  }
  /**
   * Simple flavour  1 for recognizing a date 
   * in the commonly used European syntax
   * The ddmmyy can be punctuated with . or - 
   * or @@.
   */
  class EuropeanDateFlavour1 extends DateFlavour {
    public EuropeanDateFlavour1() {
      regexPattern = 
          /** first digit. */
        "^(\\d{1,2})" + 
          /** date separator */
        "((?:@@)|-|\\.)?" + 
          /** month*/
        "((?:[A-Za-z]{3})|(?:\\d{1,2}))" + 
        "(?:(?:@@)|-|\\.)?" + // date separator
        "(\\d{2}|\\d{4})" + // year
        "(:|(?:@@)|\\s|;|,)" + // date/time separator e.g. ':'
        "((?:\\d{2}:){1,2}\\d{2})" + // time
        "(?:\\s(PM|AM))?$"; // optional AM/PM
      dateFormatPattern = 
        "<DAY><DATESEP><MONTH><DATESEP><YEAR><DATETIMESEP><TIME>";

      captureDay = 1;
      captureDateSep = 2;
      captureMonth = 3;
      captureYear = 4;
      captureDateTimeSep = 5;
      captureTime = 6;
      captureAmPm = 7;

    }
  }

  /**
   * Simple flavour for recognizing a date 
   * in the other commonly used European syntax
   * where the ddy are punctuated with slashes 
   */
  class EuropeanDateFlavour2 extends DateFlavour {
    public EuropeanDateFlavour2() {
      /** recognizes e.g.
       *   31/Mar/1960:13:50:11 EST 
       * groups:
       * 1) time
       * 2) AM/PM
       */
      regexPattern = 
        "^" + "\\d{2}/[A-Za-z]{3}/\\d{4}:" + "((?:\\d{2}:){1,2}\\d{2})" + 
        "(?:\\s(PM|AM))?";

      /** TIMEZONE is not included */
      dateFormatPattern = "dd/MMMM/yyyy:<TIME>";
      captureTime = 1;
      captureAmPm = 2;
    }
  }

  /**
   * Recognize year first date flavour (e.g. ISO)
   */
  class YearFirstDateFlavour extends DateFlavour {
    public YearFirstDateFlavour() {
      regexPattern = 
        "^" + "(\\d{2}|\\d{4})" + /** year */
        "(?:(-)?\\d{2}){2}" + /** month and day */
        /** seperator*/
          "([\\s:-]?)" + // date/time separator												
          "(?:\\d{2}([\\.|:]?)){2}" + /** time separated by . or : */
            "\\d{2}" + /** seconds */
            "(\\s[A-Z]+)?" + /** time zone optional*/
          "$";

      dateFormatPattern = 
        "<YEAR><DATESEP>MM<DATESEP>dd<DATETIMESEP>HH<TIMESEP>mm<TIMESEP>ss<TIMEZONE>";

      captureYear = 1;
      captureDateSep = 2;
      captureDateTimeSep = 3;
      captureTimeSep = 4;
      captureTimeZone = 5;
    }

  }

  /**
   * Recognizes short dates with a two digit year, such as yy-MM-dd.
   */
  class ShortDateFlavour extends DateFlavour {
    public ShortDateFlavour() {
      /** two digits separated by dashes */
      regexPattern = "^(\\d{2})-\\d{2}-\\d{2}$";
      /** two digits, always the first one.*/
      dateFormatPattern = "yy-MM-dd";
      captureYear = 1;
    }
  }

  class IsoDateFlavour extends DateFlavour {
    public IsoDateFlavour() {
      // e.g. 2004-01-21T11:12:37+01:00
      regexPattern = 
        "\\d{4}" + /** year*/
        "(?:-\\d{2}){2}" + /** month and day*/
        "T" + /** seperator*/
        "(?:\\d{2}:){2}" + /** time hh: and mm:*/
        "\\d{2}" + /** seconds */
        "[+-]\\d{2}:\\d{2}"; /** time zone */
    }

    public CRMDateFormat formats(
      String dateStr,
      Date chunkS,
      Date chunkE) {
      // patternging is very simple as usual for ISO because there is a special specifier!
      sdf.applyPattern("ISO");
      return sdf;
    }
  }

  class NativeDateFlavour extends DateFlavour {
    public NativeDateFlavour() {
      regexPattern = "\\d{9,11}";
    }

    public CRMDateFormat formats(
      String dateStr,
      Date chunkS,
      Date chunkE) {
      // patternging is very simple as 
      // native format is same always!
      sdf.applyPattern("c");
      return sdf;
    }
  }

  /**
   * Generic 24-hour date flavour
   * See Generic12hDateFlavour description for more details
   */
  class Generic24hDateFlavour extends DateFlavour {
    public Generic24hDateFlavour() {
      regexPattern = 
        "^" + "(\\d{1,2})" + /** month*/
        "([^\\d]+)" + /** date separator */
        "(\\d{1,2})" + /** day*/
        "[^\\d]+" + /** date separator */
        "(\\d{2}|\\d{4})" + /** year*/
        "([^\\d]+)?" + /** date/time seperator */
        "(?:\\d{2}([^\\d]*)){2}" + /** time separated by non-digits */
          "\\d{2}" + /** seconds */
          "(\\s[A-Z]{3,})?" + /** time zone optional*/
        "$";

      dateFormatPattern = 
        "<MONTH><DATESEP>dd<DATESEP><YEAR><DATETIMESEP>HH<TIMESEP>mm<TIMESEP>ss<TIMEZONE>";

      captureMonth = 1;
      captureDateSep = 2;
      captureDay = 3;
      captureYear = 4;
      captureDateTimeSep = 5;
      captureTimeSep = 6;
      captureTimeZone = 7;
    }

  }

  /**
   * Generic 12-hour date flavour
   * Recognizes month first dates with a 12-hour time,
   * an optional AM/PM and an optional time zone.
   */
  class Generic12hDateFlavour extends DateFlavour {

    public Generic12hDateFlavour() {

      regexPattern = 
        "^" + "(\\d{1,2})" + /** month*/
        "([^\\d]+)?" + /** date separator */
        "(\\d{1,2})" + /** day*/
        "[^\\d]+" + /** date separator */
        "(\\d{2}|\\d{4})" + /** year*/
        "([^\\d]+)" + /** date/time seperator */
        "(?:\\d{2}([^\\d]*)){2}" + /** time separated by non-digits */
          "\\d{2}" + /** seconds */
          "(?:\\s(PM|AM))?" + /** time optional AM/PM TIMEZONE comes after*/
          "(\\s[A-Z]+)?" + /** time zone optional*/
        "$";

      dateFormatPattern = 
        "<MONTH><DATESEP>dd<DATESEP><YEAR><DATETIMESEP>hh<TIMESEP>mm<TIMESEP>ss aa<TIMEZONE>";
      captureMonth = 1;
      captureDateSep = 2;
      captureDay = 3;
      captureYear = 4;
      captureDateTimeSep = 5;
      captureTimeSep = 6;
      captureTimeZone = 8;
    }

  }

  /**
   * A flavour represents the character of date formats with 
   * its containing chars
   */

  abstract class DateFlavour {
    protected static final String DATETIMESEP = "<DATETIMESEP>";
    /** timesep e.g. : in 11:11:00*/
    protected static final String TIMESEP = "<TIMESEP>";
    protected static final String TIME = "<TIME>";
    protected static final String TIMEZONE = "<TIMEZONE>";

    /** datesep e.g. / in yyyy/mm/dd*/
    protected static final String DATESEP = "<DATESEP>";
    protected static final String DAY = "<DAY>";
    protected static final String MONTH = "<MONTH>";
    protected static final String YEAR = "<YEAR>";

    /** used for padding the number of year symbols in 
    *   the concrete date format.
    */
    protected static final String YEAR2DFORMAT = "yy";
    protected static final String YEAR4DFORMAT = "yyyy";
    protected final int year2dLength = YEAR2DFORMAT.length();

    protected static final String H12FORMAT = "hh";
    protected static final String H24FORMAT = "HH";
    protected static final String MINUTEFORMAT = ":mm";
    protected static final String MINUTESECONDSFORMAT = ":mm:ss";

    protected final int hmLength = "hh:mm".length();
    protected final int hmsLength = "hh:mm:ss".length();

    /** used for padding the number of day symbols in
    *   the concrete date format. 
    */
    protected static final String DAYFORMAT = "dd";

    protected static final int MONTHDIGITLENGTH = 2;
    protected static final String MONTHDIGITFORMAT = "MM";
    protected static final String MONTHLETTERFORMAT = "MMM";

    protected static final String TIMEREGEX =
      "((?:\\d{2}:){1,2}\\d{2})(?:\\s(PM|AM))?";

    protected String regexPattern;

    protected String dateFormatPattern = "";

    // Capture groups. Zero means not present.
    protected int captureDateSep = 0;
    protected int captureDateTimeSep = 0;
    protected int captureTime = 0;
    protected int captureAmPm = 0;
    protected int captureTimeSep = 0;
    protected int captureTimeZone = 0;
    protected int captureDay = 0;
    protected int captureMonth = 0;
    protected int captureYear = 0;
      
    /**
     * This initialiser runs when the inner instance is built, so it sees d_locale only because
     * createSimpleDateFormat runs before setFlavours.
     */
    protected CRMDateFormat sdf =
      new CRMDateFormat(DEFAULTDATEFORMAT, d_locale);
	 
    /**
     * Placeholder matcher; fits and formats replace it with one built on the current input before
     * any group is read.
     */
    protected Matcher regex = Pattern.compile(".").matcher("");
      

    /**
     * Constructor for DateFlavour.
     */
    public DateFlavour() {
      super();
    }

    /**
     * Returns wether this dateFlavour fits the pattern of the dateStr
     * @param dateStr the current datestring.
     * @return whether the flavour fits the datestr.
     */
    public boolean fits(String dateStr) {
      try {
        // The regex is compiled again on every call, and the matcher is kept so that formats can
        // read its groups.
        this.regex = Pattern.compile(this.regexPattern).matcher(dateStr);
        return regex.find();
      } catch (PatternSyntaxException pse) {
        pse.printStackTrace();
      }
      return false;
    }

    
    private String group(Matcher m, int group) {
    	// A capture number of 0 yields group 0, the whole match, so callers treat 0 as "absent"
    	// only through captureGroupLength of fields the pattern lacks. A number above groupCount
    	// yields null.
    	if (group <= m.groupCount() && m.groupCount() >= 0) {
    		return m.group(group);
    	}
    	return null;
    }
    
    
    /**
     * Handles any date flavour,
     * in case there are doubts about which swap to select
     * the value is validated according to chunk boundaries
     * but at the same time a margin is allowed for event logs
     * containing date/times slightly earlier than the first entry
     * such as the beginning of the day.
     *  
     * @param dateStr the current datestring.
     * @param chunkS the start of the chunk containing the timestamp.
     * @param chunkE the end of the chunk containing the timestamp.
     * @return the date format that parses the input date, or null
     */
    public CRMDateFormat formats(
      String dateStr,
      Date chunkS,
      Date chunkE) {

      try {
        this.regex = Pattern.compile(this.regexPattern).matcher(dateStr);
        if (!regex.find()) {
          return null;
        }
      } catch (PatternSyntaxException pse) {
        pse.printStackTrace();
        return null;
      }

      int yearLength = captureGroupLength(regex, captureYear);
      int timeLength = captureGroupLength(regex, captureTime);
      int ampmLength = captureGroupLength(regex, captureAmPm);
      int monthLength = captureGroupLength(regex, captureMonth);
      String dts = group(regex, captureDateTimeSep);
      String ds = group(regex, captureDateSep);
       
        // A literal "$" separator would be read as a group reference in the replacement string, so
        // it is escaped.
        if ("$".equals(ds)) {
          ds = "\\$";
        }
      String ts = group(regex, captureTimeSep);
      String tz = group(regex, captureTimeZone);

      String sdfpatt = dateFormatPattern;
      sdfpatt = formatYear(sdfpatt, yearLength, ds);
      // isShortYear and isDigitMonth decide which format letters the swap step searches for, so
      // they must match what formatYear and createMonthFormat put in.
      boolean isShortYear = (yearLength == year2dLength);
      String monthpattern = createMonthFormat(monthLength);
      boolean isDigitMonth = (monthpattern.length() <= MONTHDIGITLENGTH);

      sdfpatt = replaceFirst(makeRegex(MONTH, monthpattern), sdfpatt);
      sdfpatt = replaceFirst(makeRegex(DAY, DAYFORMAT), sdfpatt);
      // replaceAll is used because a pattern may hold several <DATESEP> placeholders; a null
      // separator makes makeRegex match against "" so the placeholder is removed.
      sdfpatt = replaceAll(makeRegex(DATESEP, ds), sdfpatt);
      sdfpatt = replaceFirst(makeRegex(DATETIMESEP, dts), sdfpatt);
      // in the case below: e.g. 03:25 instead of 
      //   the usual format 03:25:00
      String timePatt = ampmLength > 0 ? H12FORMAT : H24FORMAT;
      // A time of 5 characters such as 03:25 gets hh:mm or HH:mm; any other length gets seconds as
      // well.
      timePatt += timeLength == hmLength ? MINUTEFORMAT : MINUTESECONDSFORMAT;
      timePatt += ampmLength > 0 ? " aa" : "";

      sdfpatt =
        Pattern.compile(TIME).matcher(sdfpatt).replaceFirst(timePatt);
      sdfpatt = replaceAll(makeRegex(TIMESEP, ts), sdfpatt);
      // When no time zone was captured the placeholder is removed; otherwise it becomes " z",
      // because the captured text has a leading space.
      sdfpatt = replaceFirst(makeRegex(TIMEZONE, tz, " z"), sdfpatt);
      this.sdf.applyPattern(sdfpatt);

      /* Now try this pattern with the actual date, 
       * eliminate all swaps that throw parse exceptions, where the 
        * year is before 1970 or where the date is outside the chunk boundaries,
        * returns true if a pattern was found that satisfies the conditions */
      boolean swapPassed =
        swapFieldsInDate(
          dateStr,
          sdfpatt,
          isDigitMonth,
          isShortYear,
          chunkS,
          chunkE);
      if (swapPassed) {
        return this.sdf;
      }
      return null;
    }

    /**
     * Perform extensive checks for invalid year, the function here
     * is to turn a SimpleDateFormat pattern into a conventional date format.
     * Since we cannot use the date compontents in isolation this approach writes
     * out the entire date based on the captureDay, captureMonth, captureYear positions
     * in combination with the content of the capture groups.
     */
    private boolean swapFieldsInDate(
      String dateStr,
      String sdfpatt,
      boolean isDigitMonth,
      boolean isShortYear,
      Date chunkS,
      Date chunkE) {

      // Each row gives, for day, month and year, which field's format takes that field's place; -1
      // leaves it. Row 0 tries the pattern unchanged, and the other five cover the remaining
      // permutations of day, month and year.
      final int SWAPNONE = -1;
      final int SWAPDAY = 0;
      final int SWAPMONTH = 1;
      final int SWAPYEAR = 2;
      // columns: day, month, year
      int[][] swaps =
        {
          {
              SWAPNONE,
            SWAPNONE,
            SWAPNONE },
          {
              SWAPMONTH,
            SWAPDAY,
            SWAPNONE },
          {
              SWAPYEAR,
            SWAPNONE,
            SWAPDAY },
          {
              SWAPNONE,
            SWAPYEAR,
            SWAPMONTH },
          {
              SWAPMONTH,
            SWAPYEAR,
            SWAPDAY },
          {
              SWAPYEAR,
            SWAPDAY,
            SWAPMONTH }};

      for (int i = 0; i < swaps.length; i++) {
        // save the old capture groups
        int oldCaptureDay = this.captureDay;
        int oldCaptureMonth = this.captureMonth;
        int oldCaptureYear = this.captureYear;
        String newsdfpatt = swap(sdfpatt, swaps[i], isDigitMonth, isShortYear);
        if (validFormat(
          dateStr,
          newsdfpatt,
          isShortYear,
          isDigitMonth,
          chunkS,
          chunkE)) {
          return true;
        }
        // restore the old capture groups
        this.captureDay = oldCaptureDay;
        this.captureMonth = oldCaptureMonth;
        this.captureYear = oldCaptureYear;

      }
      return false;
    }

    /**
     * Swaps the fields of the dateformat, and returns
     * a dateformat with permuted fields (dd, MM and yy).
     *  
     * Example below swapping 0,1,2 -> 1,2,0
     * SWAPMONTH, SWAPYEAR, SWAPDAY -> 
     *  respectively with current values hold by captureXxx vars
     *  SWAPDAY, SWAPMONTH, SWAPYEAR
     * and s/XXX/YYY/ actually used string:
     *  MMM/yy/dd -> dd/yy/MM
     * @param sdfpatt input simpledate format pattern
     * @param swaps the swaps to construct from the input simpledateformat pattern
     * @param isDigitMonth whether the month pattern was presented as digit or letters (Jan, Dec..)
     * @param shortYear whether the year required 2 digits or 4.
     * @return the permutated format pattern
     */
    private String swap(
      String sdfpatt,
      int[] swaps,
      boolean isDigitMonth,
      boolean shortYear) {
      String[] swappatterns = new String[swaps.length];
      // now change captureDay, captureMonth, captureYear into new values permutated
      int newDay;
      int newMonth;
      int newYear;

      if (swaps[0] != -1) {
        newDay = getSwapCaptureGroup(swaps[0]);
      } else {
        newDay = this.captureDay;
      }
      if (swaps[1] != -1) {
        newMonth = getSwapCaptureGroup(swaps[1]);
      } else {
        newMonth = this.captureMonth;
      }
      if (swaps[2] != -1) {
        newYear = getSwapCaptureGroup(swaps[2]);
      } else {
        newYear = this.captureYear;
      }

      this.captureDay = newDay;
      this.captureMonth = newMonth;
      this.captureYear = newYear;

      for (int i = 0; i < swaps.length; i++) {
        if (swaps[i] == -1) {
          // no swap for this field
          swappatterns[i] = "s/NOTHING/NOTHING/";
        } else {
          swappatterns[i] =
            // replace the format of field swaps[i] by the format of field i,
            // where 0 == day 1 == month, 2 == year
            createSwapString(i, swaps[i], isDigitMonth, shortYear);
        }
      }

      StringTransformer t = new StringTransformer();
      for (int index = 0; index < swappatterns.length; index++) {
        t.add(swappatterns[index]);
      }
      // All substitutions are applied in one pass by StringTransformer. Sequential replaceAll
      // calls would swap dd to MM and then back again.
      sdfpatt = t.replaceAll(sdfpatt);
      return sdfpatt;
    }

    /**
     * Creates a substitution string s/X/Y/ that replaces the format
     * of the field value by the format of the field replace.
     * @param replace the field whose format is inserted.
     * @param value the field whose format is replaced.
     */
    private String createSwapString(
      int replace,
      int value,
      boolean isDigitMonth,
      boolean shortYear) {

      return "s/"
        + getSwapFormat(value, isDigitMonth, shortYear)
        + "/"
        + getSwapFormat(replace, isDigitMonth, shortYear)
        + "/";
    }

    /**
     * Returns the format pattern that corresponds 
     * to the given date field.
     * @param swapField The field you request the format pattern of.
     * @return the format pattern that corresponds to the given date field.
     */
    private String getSwapFormat(
      int swapField,
      boolean isDigitMonth,
      boolean shortYear) {
      String returnString = null;
      switch (swapField) {
        case 0 :
          returnString = DAYFORMAT;
          break;
        case 1 :
          if (isDigitMonth) {
            returnString = MONTHDIGITFORMAT;
          } else {
            returnString = MONTHLETTERFORMAT;
          }
          break;
        case 2 :
          if (shortYear) {
            returnString = YEAR2DFORMAT;
          } else {
            returnString = YEAR4DFORMAT;
          }
          break;
      }
      return returnString;
    }

    /**
     * Returns the capture group that corresponds 
     * to the given date field.
     * @param swapField The field you request the capture group of.
     * @return the capture group that corresponds to the given date field.
     */
    private int getSwapCaptureGroup(int swapField) {
      final int SWAPDAY = 0;
      final int SWAPMONTH = 1;
      final int SWAPYEAR = 2;
      int returnInt = -1;
      switch (swapField) {
        case SWAPDAY :
          returnInt = this.captureDay;
          break;
        case SWAPMONTH :
          returnInt = this.captureMonth;
          break;
        case SWAPYEAR :
          returnInt = this.captureYear;
          break;
      }
      return returnInt;
    }

    /**
     * Checks whether the dateFormat is capable of parsing the 
     * datestring without exceptions and whether the
     * Date object resulting from the parsing process
     * can be accepted as the time stamp according to the chunk boundaries
     * @return whether the date format is acceptable.
     */
    private boolean validFormat(
      String dateStr,
      String dateFormat,
      boolean shortYear,
      boolean isDigitMonth,
      Date chunkS,
      Date chunkE) {
      try {
        this.sdf.applyPattern(dateFormat);
        Date result = this.sdf.parse(dateStr);
        Calendar cal = new GregorianCalendar();
        cal.setTime(result);
        int resultYear = cal.get(Calendar.YEAR);
        boolean isOKWithChunk = true;

        // Years before 1970 are rejected for every swap, so a swap that reads a day as the year
        // fails here.
        if (resultYear < 1970) {
          isOKWithChunk = false;
        } else {
          isOKWithChunk =
            CRMFlexibleDateParser.validFormatChunkBoundaries(
              chunkS,
              chunkE,
              result);
        }
        return isOKWithChunk;
      } catch (ParseException pe1) {
        return false;
      }
    }

    /**
     * Create a month format part of the SimpleDateFormat
     * for datetime parsing.
     * @param monthLength the number of month digits.
     * @return String a simpledateformat for months.
     */
    private String createMonthFormat(int monthLength) {
      String monthpattern = "";
      if (monthLength == 0) {
        // no date pattern
      } else if (monthLength <= MONTHDIGITLENGTH) {
        monthpattern = MONTHDIGITFORMAT;
      } else {
        monthpattern = MONTHLETTERFORMAT;
      }
      return monthpattern;
    }

    /**
     * Insert the replace value held by the matcher
     * into a string (input) where the searchvalue of the matcher
     * was found (first occurrence).
     * @param regex the matcher for the searchvalue.
     * @param input the input.
     * @return the result from the pasting operation
     */
    private String replaceFirst(Matcher regex, String input) {
      // Applying "$0" to the matcher built on the replacement text copies that text as it stands;
      // the matcher is then reset to search the real input.
      String replaceValue = regex.replaceFirst("$0"); // initialise group match
      // now find the location of previousregex and replace it with 'replace' regex
      return regex.reset(input).replaceFirst(replaceValue);
    }

    /**
     * Paste all occurrences of the searchvalue into a string.
     */
    private String replaceAll(Matcher regex, String input) {
      String replaceValue = regex.replaceFirst("$0");
      return regex.reset(input).replaceAll(replaceValue);
    }

    /**
     * Fill in the year format part either in standard form 
     * or with a string at the position indicated by <YEAR>. 
     * @param sdfpatt the begin pattern of the simpledateformat to change.
     */
    private String formatYear(String sdfpatt, int yearLength, String ds) {
      if (yearLength == 0) {
        // Without a year both the placeholder and the separator before it are removed, unless no
        // separator was captured.
        return replaceFirst(
          makeRegex(ds == null ? YEAR : DATESEP + YEAR, ""),
          sdfpatt);
      }
      String yearDigitFormat = 
        yearLength == year2dLength ? YEAR2DFORMAT : YEAR4DFORMAT;
      return replaceFirst(makeRegex(YEAR, yearDigitFormat), sdfpatt);
    }

    /**
     * Makes a regular expression matcher for the search value.
     */
    private Matcher makeRegex(
      String searchvalue,
      String checkedvalue,
      String replaceValue) {
      // checkedvalue only decides whether replaceValue is used; a null value makes the replacement
      // empty.
      return Pattern
        .compile(searchvalue)
        .matcher(checkedvalue == null ? "" : replaceValue);
    }

    /**
     * Makes a regular expression matcher for the search value.
     */
    private Matcher makeRegex(String searchvalue, String replaceValue) {
      return makeRegex(searchvalue, replaceValue, replaceValue);
    }

    /**
     * Calculate the length of a capture group.
     * @param usedRegex the regex the capture group is located in.
     * @param captureGroup the number (0-9) indicating the group to check.
     * @return the length of the capture group, zero if no capturegroup.
     */
    private int captureGroupLength(Matcher usedRegex, int captureGroup) {
      String groupValue = group(usedRegex, captureGroup);
      return groupValue != null ? groupValue.length() : 0;
    }

  }

  /**
   * Parses timestamps with the last used format and otherwise
   * tries the flavours to recognize the syntax;
   * returns null if the input is null,
   * or the decoded date if recognisable and decoded.
   * 
   * @throws ParseException if the syntax is not recognized or recognized but
   * the date values are not acceptable.
   */
  public Date parse(String dateStr, Date cs, Date ce) throws ParseException {

    if (dateStr == null) {
      return null;
    }
    /** try to parse dateStr with lastusedregex*/
    try {
      // The last successful format is tried first, so repeated timestamps of the same shape skip
      // the regex search.
      Date result = this.lastUsedSdf.parse(dateStr);
      // Without a chunk end no boundary check can be done, so any parse result is accepted.
      if (ce == null) {
        // dont do any validation - not possible
        return result;
      } else {
        if (validFormatChunkBoundaries(cs, ce, result)) {
          return result;
        }
      }
    } catch (ParseException pe) {
      // no match let's look for another format after trimming
   }
    // Flavours run on the trimmed string because their regexes are anchored, but the final parse
    // uses the untrimmed dateStr.
    String dstrim = dateStr.trim();
    int oksyntaxbutbadvalue = -1;

    // we now try the other DateFlavours
    for (int i = 0; i < flavours.length; i++) {
      if (flavours[i].fits(dstrim)) {
        // if a date format pattern is returned then return 
        // the date otherwise it is unparseable
        this.lastUsedSdf = flavours[i].formats(dstrim, cs, ce);
        if (this.lastUsedSdf != null) {
		    
          MainLogger.warning(
            "CRMDateParser changed to parse format:"
              + lastUsedSdf.toString());
              if (d_timezone != null) {
        	      lastUsedSdf.setTimeZone(d_timezone);
              }
          return lastUsedSdf.parse(dateStr);
        } else {
          // Only the first flavour whose syntax matched is remembered, so that the error can name
          // it.
          if (oksyntaxbutbadvalue == -1) {
            oksyntaxbutbadvalue = i;
          }
        }

      }
    }

    // reset the last used regex to default but keep the sdf format
    this.lastUsedSdf = new CRMDateFormat(d_pattern, d_locale);
    if (d_timezone != null) {
      lastUsedSdf.setTimeZone(d_timezone);
    }

    if (oksyntaxbutbadvalue != -1) {
      throw new ParseException(
        "Timestamp ["
          + dateStr
          + "] rejected: syntax recognized as "
          + flavours[oksyntaxbutbadvalue].getClass().getName()
          + ", but value unreasonable compared to chunk "
          + "header ("
          + cs
          + ":"
          + ce
          + ")",
        0);

    } else {
      throw new ParseException(
        "Date Format not recognized [" + dateStr + "]",
        0);
    }
  }

/**
 * Sets the time zone for parsing.
 * @param timezone the new time zone.
 */
public void setTimeZone(TimeZone timezone) {
	d_timezone = timezone;
	// The zone is also stored so that formats picked later by parse get it as well.
	lastUsedSdf.setTimeZone(timezone);
}

	public String toString() {
		return toPattern();
	}


	public String toPattern(){
		return lastUsedSdf.toPattern();
	}
}
