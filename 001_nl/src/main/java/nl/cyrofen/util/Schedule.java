/*
 * Computes the next moment a cron-like schedule is due. Each schedule field holds an int that
 * packs a start, an interval and a limit in 9-bit slots; element() builds such a value, and
 * start(), interval() and limit() unpack it. due() turns the current Date into a Schedule of plain
 * values, then nextSchedule() runs doElement() from seconds up to years, handing each overflow to
 * the next field through the shared d_carry field. The resulting Schedule of concrete values goes
 * back to a Date through a lenient Calendar in date(). The date part follows the week-day rule,
 * else the year-day rule, else the month-day, month and year rules.
 */
package nl.cyrofen.util;

import java.util.Calendar;
import java.util.Date;

/*** Cron-like scheduling class. Provide time data in the constructor
 and retrieve the next time it is due with due().
*/
public class Schedule implements Comparable{
    /*---------------------------------------------------------------------*/
    /*- CONSTANTS: STATUSCODES                                           -*/
    /*---------------------------------------------------------------------*/
    public static final int OK = 0; /*** Has been sucessfully scheduled */
    public static final int NEVERDUE= 1; /*** Cannot be scheduled */
    public static final int NOTFOUND= 2; /*** Could not be found */
    public static final int NOTATIME= 3; /*** Not a time */
    public static final int OUTOFRANGE= 4; /*** Out of range */
    public static final int WRONGFIELD= 5; /*** Wrong field name */
    public static final int BUFFERFULL = 6; /*** No more room in the buffer */
    /*---------------------------------------------------------------------*/
    /*- CONSTANTS: internal                                              -*/
    /*---------------------------------------------------------------------*/
    public static final int DONTCARE =     0x10040200;
    public static final int EVERY_OTHER =  0x10040400;
    public static final int WEEKEND =      0x08000201;
    public static final int WORKDAYS =     0x00140201;

    public static final int MAX_SECONDS = 60;
    public static final int MAX_MINUTES = 60;
    public static final int MAX_HOURS = 24;
    public static final int MAX_MONTH_DAYS = 32;
    public static final int MAX_MONTHS = 12;
    public static final int MAX_YEARS = 512; // allow overflow
    public static final int MAX_WEEK_DAYS = 7;
    public static final int MAX_YEAR_DAYS = 367;

    /*** Since we encode our values in 9 bits, we may overflow our dates */
    static final int COMP_SIZE = 512;
    static final int CENTURY19 = 1900;
    static final int CENTURY = 100;

    /*---------------------------------------------------------------------*/
    /*- INSTANCES                                                        -*/
    /*---------------------------------------------------------------------*/
    protected int d_seconds = 0;
    /**
     * Without the constructor these plain values decode as a fixed start with interval 0 and limit
     * 0; d_week_day and d_year_day are only filled in by the Date constructor.
     */
    protected int d_minutes = 5;
    protected int d_hours = 5;
    protected int d_month_days = 11;
    protected int d_months = 10;
    protected int d_years = 72;
    protected int d_week_days = DONTCARE;
    protected int d_year_days = DONTCARE;
    protected int d_week_day = 0;
    protected int d_year_day = 0;

    /**
     * Each argument is a packed element built by element(), or a negative number meaning every
     * that many units over the whole range; pass DONTCARE for week_days and year_days to use the
     * month-day rule.
     */
    public Schedule(int minutes, int hours, int month_days,
		    int months, int years, int week_days,
		    int year_days) {
	d_minutes = minutes;
	d_hours = hours;
	d_month_days = month_days;
	d_months = months;
	d_years = years;
	d_week_days = week_days;
	d_year_days = year_days;
    }

  public Schedule() {
  }

  /**
   * Compares only the seven schedule fields; seconds, d_week_day and d_year_day are ignored.
   */
  public boolean equals(Object o) {
      if (o == null || !(o instanceof Schedule)) return false;
      Schedule s = (Schedule)o;
      return (s.d_minutes == d_minutes &&
	      s.d_hours == d_hours &&
	      s.d_month_days == d_month_days &&
	      s.d_months == d_months &&
	      s.d_years == d_years &&
	      s.d_week_days == d_week_days &&
	      s.d_year_days == d_year_days);
  }

  /**
   * Returns null when nextSchedule reports NEVERDUE; otherwise the result falls in a later minute
   * than now, because the seconds step always carries.
   */
  public Date due(Date now) {
    Schedule next = new Schedule();
    int error = nextSchedule(next,new Schedule(now));
    if (error == OK) {
      return next.date();
    } else {
      return null;
    }
  }

  public Date due() {
    return due(new Date());
  }

  /*** Debugging helper*/
  public String toString() {
    return d_years + ":"
      + d_months + ":"
      + d_month_days + " "
      + d_hours + ":"
      + d_minutes + ":"
      + d_seconds + " "
      + "dow:" + d_week_days +
      " doy:" + d_year_days;
  }


  /*** Decode a Date object into the scheduling fields, including the
   day of the week and the day of the year. */
    public Schedule(Date input) {
	Calendar calendar = Calendar.getInstance();
	calendar.setTime(input);
	d_seconds = 0;
	d_minutes = calendar.get(Calendar.MINUTE);
	d_hours = calendar.get(Calendar.HOUR_OF_DAY);
	d_month_days=calendar.get(Calendar.DAY_OF_MONTH);
	// Months stay 0-based as in Calendar, and years are stored as an offset from 1900, so 2024
	// becomes 124; date() undoes both.
	d_months = calendar.get(Calendar.MONTH) - 0;
	d_years = calendar.get(Calendar.YEAR) - CENTURY19;
	d_week_days = DONTCARE;
	d_year_days = DONTCARE;
	// Day of year and day of week become 0-based, with Sunday as 0, to match the week-day and
	// year-day elements.
	d_year_day = calendar.get(Calendar.DAY_OF_YEAR) - 1;
	switch (calendar.get(Calendar.DAY_OF_WEEK)) {
	case Calendar.SUNDAY: d_week_day = 0; break;
	case Calendar.MONDAY: d_week_day = 1; break;
	case Calendar.TUESDAY: d_week_day = 2; break;
	case Calendar.WEDNESDAY: d_week_day = 3; break;
	case Calendar.THURSDAY: d_week_day = 4; break;
	case Calendar.FRIDAY: d_week_day = 5; break;
	case Calendar.SATURDAY: d_week_day = 6; break;
	}

    }

    /*** Convert the scheduling fields stored to a Date object */
  public Date date() {
      Calendar calendar = Calendar.getInstance();
      // Lenient mode lets nextSchedule leave an overflowing day of month, so day 40 of month 0
      // becomes 9 February.
      calendar.setLenient(true);
      calendar.set(d_years + CENTURY19, d_months + 0, d_month_days,
		   d_hours, d_minutes, d_seconds);
      calendar.set(Calendar.MILLISECOND, 0);
      return calendar.getTime();
  }


    /*---------------------------------------------------------------------*/
    /*- GETTER/SETTER SUPPORT FUNCTIONS                                           -*/
    /*---------------------------------------------------------------------*/
    public int element(int start, int interval, int limit) {
	// Packs the values in base 512 as ((negate*512 + |limit|)*512 + interval)*512 + |start|, with
	// flag 1 for a negative start and flag 2 for a negative limit; element(4, 2, 10) gives (10*512
	// + 2)*512 + 4 = 2622468.
	int element = 0;
	if (Math.abs(start)>= COMP_SIZE
	    || Math.abs(limit) >= COMP_SIZE
	    || interval < 0 || interval >=COMP_SIZE) {
	    throw new IllegalArgumentException("Out of range:start="+start+
					       "interval="+interval+
					       "limit="+limit);
	}
	int negatestart = (start < 0) ? 1 : 0;
	int negatelimit = (limit < 0) ? 2 :0;
	int negate = negatestart + negatelimit;
	start = Math.abs(start);
	limit = Math.abs(limit);
	element = negate;
	element = element * COMP_SIZE + limit;
	element = element * COMP_SIZE + interval;
	element = element * COMP_SIZE + start;
	return element;
    }
    public int interval(int element) {
	int interval = 0;
	// A negative element is a bare interval, which start() and limit() turn into start 0 and limit
	// -1, so it spans the whole range.
	if (element >= 0) {
	    interval = (element / COMP_SIZE) % COMP_SIZE;
	} else {
		interval = - element;
	    if (interval > COMP_SIZE) {
	      throw new IllegalArgumentException("Interval out of range: "
						 + "element=" + element);
	    }
	}
	return interval;
    }
    public int negate(int element) {
	// The top slot holds the sign flags, so values of 4 or more are rejected.
	int negate = (element / (COMP_SIZE * COMP_SIZE *COMP_SIZE) ) % COMP_SIZE;
	if (negate / 4 != 0)
	    throw new IllegalArgumentException("Out of range: "+"element="+element);
	return negate;
    }

    public int start(int element) {
	int start;
	if (element >= 0) {
	    start = element % COMP_SIZE;
	    int negate = negate(element);
	    if (negate % 2 != 0) start = -start;
	}else{
	    start = 0;
	}

	return start;
    }
    public int limit(int element) {
	int limit;
	if (element >= 0) {
	    limit = (element / (COMP_SIZE*COMP_SIZE) ) % COMP_SIZE;
	    int negate = negate(element);
	    // Flag 2 marks a negative limit, which doElement counts back from the field's maximum.
	    if ( (negate /2 % 2) != 0) limit = -limit;
	}else{
	    // -1 becomes max - 1 in doElement, so a bare interval runs to the end of the range.
	    limit = -1;
	}

	return limit;
    }

    /*** Field for carry propagation between different fields*/
    int d_carry = 0;


    /*** do the actual calculation for a certain field (for instance
     'hours', and return the next valid (within limits) number. If a carry
     follows, increment d_carry to release it. */
    public int doElement(int element,int now, int max) {
	// Returns the next allowed value at or after now, within 0..max-1. With start 4, limit 10,
	// interval 2, max 24 and now 5 it gives 5 + 2 - 1 = 6 with no carry, while now 11 gives 4 and
	// a carry.
	int nextDue = 0;
	int start = start(element);
	int limit = limit(element);
	int interval = interval(element);

	// take the carry from the previous field, and if we
	// have passed our range, then carry on to the next field
	now += d_carry;
	// Clearing the incoming carry here makes each call pass on only its own overflow to the next
	// field.
	d_carry = 0;
	if (now >= max) {
	    now %= max;
	    d_carry++;
	}

        if (start < 0) {start = max + start;} // negative values count back from max
        if (limit < 0) {limit = max + limit;}
	start %= max;
	limit %= max;
	// Interval 0 means a single fixed value; if it has already passed in this cycle, it is due in
	// the next one.
	if (interval == 0) {
	    if (start < now) {
		d_carry++;
	    }
	    nextDue = start;
	} else if (start < limit){	// hours at 4 -10;

	    if (now <= start) {
		nextDue = start;
	    } else if (start < now && now <= limit) {
		if ((now - start ) % interval == 0) {
		    nextDue = now;
		} else {
		    nextDue = now + interval - (now - start ) % interval;
		}
		if (nextDue > limit) {
		    nextDue = start; // go to next day
		    d_carry++;
		}
	    } else { // limit < now
		nextDue = start;
		d_carry++;
	    }
	} else { /* interval 9 - 3 hours every two */
	    if (now <= limit) { // like now is 1, D=1-3;
		if ((max + now - start)%interval ==0) {
		    nextDue = now;
		} else {
		    nextDue = now + interval -
			(max + now - start ) % interval;
		}

	    if (nextDue > limit) {
		nextDue = start;
	    }
	    } else if (limit < now && now <= start) { // 4 - 7
		nextDue = start;
	    } else { // now [9,10,11]
		if ((now - start) % interval == 0) {
		    nextDue = now;
		} else {
		    nextDue = now + interval -
		    (now -start) % interval;
		}
		if (nextDue >= max) {
		    nextDue %= max;
		    d_carry++;
		}
	    }
	}

	return nextDue;
    }

    static final int[] DAYS  = {31,28,31,30,31,30,31,31,30,31,30,31};

    /**
     * Takes a 0-based month and a year offset from 1900 and applies the Gregorian leap rule, so
     * month 1 of year 100 (2000) has 29 days and of year 0 (1900) has 28.
     */
    public int daysInMonth(int month, int year) {
	int result = DAYS[month];
	year += CENTURY19;
	if (month == 1 && (year % 4 == 0) && (year % CENTURY != 0 || year % 400 == 0)) {
	    result++;
	}
      return result;
    }

/*** Calculate the next date to run the schedule again. */
public int nextSchedule(Schedule nextDue, Schedule now) {

    int error = OK;
    // Starting with a carry makes the seconds step wrap and carry one minute, so the result is
    // always later than now.
    d_carry = 1;

    // Element 0 fixes seconds at 0.
    nextDue.d_seconds = doElement(0, 0, MAX_SECONDS);
    nextDue.d_minutes = doElement(d_minutes, now.d_minutes, MAX_MINUTES);
    nextDue.d_hours = doElement(d_hours, now.d_hours, MAX_HOURS);
    if (d_week_days != DONTCARE) {
	nextDue.d_week_days = doElement(d_week_days, now.d_week_day, MAX_WEEK_DAYS);
	nextDue.d_years = now.d_years;
	nextDue.d_months = now.d_months;
	nextDue.d_month_days = now.d_month_days;
	if (d_carry != 0) {
	    // With a carry the target weekday lies in the next week: now Friday (5) and target Monday
	    // (1) adds 7 - 5 + 1 = 3 days, and date() resolves any month overflow.
	    nextDue.d_month_days += MAX_WEEK_DAYS - now.d_week_day + nextDue.d_week_days;
	} else {
	    nextDue.d_month_days += nextDue.d_week_days - now.d_week_day;
	}
	// Clearing the carry here means a week-day or year-day schedule never reports NEVERDUE.
	d_carry = 0;
    } else if (d_year_days != DONTCARE) {
	int yearlength = 365;
	// The year length comes from February's length in the current year.
	if (daysInMonth(1, now.d_years) == 29) yearlength = 366;
	nextDue.d_year_days = doElement(d_year_days, now.d_year_day, yearlength);
	nextDue.d_years = now.d_years;
	nextDue.d_months = 0;
	// Day of year n is stored as day n + 1 of January and normalised by date().
	nextDue.d_month_days = nextDue.d_year_days + 1;
	// boundary at 1/1
	if (d_carry != 0) {
	    nextDue.d_years ++;
	}
	d_carry = 0;
    } else {
	// The maximum is the month length plus one, so days 1..length are valid; a result of 0 is
	// raised to 1 below.
	nextDue.d_month_days = doElement(d_month_days, now.d_month_days,
	daysInMonth(now.d_months, now.d_years) + 1);
	// day zero does not exist, use the first of the month
	if (nextDue.d_month_days == 0) {nextDue.d_month_days = 1;}
	nextDue.d_months = doElement(d_months, now.d_months, MAX_MONTHS);
	// A carry out of the year field, past offset 511, marks the schedule as never due.
	nextDue.d_years = doElement(d_years,now.d_years, MAX_YEARS);
    }
    if (d_carry != 0) {
	nextDue.d_years = 0;
	error = NEVERDUE;
    }
    return error;
}

    /**
     * True when no due time exists from the current moment, that is, when nextSchedule returns
     * NEVERDUE.
     */
    public boolean never() {
      Date now=new Date();
      if (due(now) == null){
      	return true;
      }else{
      	return false;
      }
    }

 /**
  * Orders by the start of years, months and month days, then by the raw week-day element in
  * reverse, then by hours and minutes on limit, interval and start; equal schedules give 0, and a
  * non-Schedule argument throws ClassCastException from the cast.
  */
 public int compareTo( Object obj ) throws ClassCastException {
 	int iResult = -1;
 	Schedule objSchd = (Schedule) obj;
    if (equals(objSchd)) {
 			iResult = 0;
    }
    else if (start(d_years) < start(objSchd.d_years)) {
    	iResult = -1;
    }
    else if (start(d_years) > start(objSchd.d_years)) {
    	iResult = 1;
    }
    else if (start(d_months) < start(objSchd.d_months)) {
      	iResult = -1;
    }
    else if (start(d_months) > start(objSchd.d_months)) {
      	iResult = 1;
    }
    else if (start(d_month_days) < start(objSchd.d_month_days)) {
      	iResult = -1;
    }
    else if (start(d_month_days) > start(objSchd.d_month_days)) {
      	iResult = 1;
    }
    // week days sort in reverse order
    else if (d_week_days < objSchd.d_week_days) {
      	iResult = 1;
    }
    else if (d_week_days > objSchd.d_week_days) {
      	iResult = -1;
    }
    else if (limit(d_hours) < limit(objSchd.d_hours)) {
      	iResult = -1;
    }
    else if (limit(d_hours) > limit(objSchd.d_hours)) {
      	iResult = 1;
    }
    else if (interval(d_hours) < interval(objSchd.d_hours)) {
    	iResult = -1;
    }
    else if (interval(d_hours) > interval(objSchd.d_hours)) {
    	iResult = 1;
    }
    else if (start(d_hours) < start(objSchd.d_hours)) {
      	iResult = -1;
    }
    else if (start(d_hours) > start(objSchd.d_hours)) {
      	iResult = 1;
    }
    else if (limit(d_minutes) < limit(objSchd.d_minutes)) {
      	iResult = -1;
    }
    else if (limit(d_minutes) > limit(objSchd.d_minutes)) {
      	iResult = 1;
    }
    else if (interval(d_minutes) < interval(objSchd.d_minutes)) {
    	iResult = -1;
    }
    else if (interval(d_minutes) > interval(objSchd.d_minutes)) {
    	iResult = 1;
    }
    else if (start(d_minutes) < start(objSchd.d_minutes)) {
      	iResult = -1;
    }
    else if (start(d_minutes) > start(objSchd.d_minutes)) {
      	iResult = 1;
    }
    else {iResult = 0;}
    return iResult;
}

}
