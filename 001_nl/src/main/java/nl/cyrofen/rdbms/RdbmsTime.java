/*
 * Turns a requested period into SQL filter text and can first pull that period back to the last
 * date the data holds. normalizeDate reads that last date from the first column of a result set,
 * as a timestamp for hour and day or as a year-plus-number string for week and month. It widens
 * the date to the end of its period, and if the requested end lies later it rewrites both
 * calendars in place so the range ends there and spans periodsNum steps. createFilter picks a
 * builder by the same resolution strings, giving a comparison on the table's timestamp column or
 * on its year, week and month columns.
 */
package nl.cyrofen.rdbms;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;

public final class RdbmsTime {
	/** Logical time resolution (by hour) */
    public final static String RESOL_HOUR = "hour";
	/** Logical time resolution (by day) */
    public final static String RESOL_DAY = "day";
	/** Logical time resolution (by week) */
    public final static String RESOL_WEEK = "week";
	/** Logical time resolution (by month) */
    public final static String RESOL_MONTH = "month";
	/** Logical time resolution (by year) */
    public final static String RESOL_YEAR = "year";

    /**
     * Used to push a date to the end of its period: six days past the first day of the week, then
     * the last hour, minute, second and millisecond of the day.
     */
    final static int CALENDAR_MAX_DAY_OF_WEEK = 6;
    final static int CALENDAR_MAX_HOUR = 23;
    final static int CALENDAR_MAX_MINUTE = 59;
    final static int CALENDAR_MAX_SECOND = 59;
    final static int CALENDAR_MAX_MILLISECOND = 999;

    /**
     * Normalize the requested period so that it ends with the last
     * date available in the query result, when the requested end
     * lies beyond it.
     *
     * @param rs A query result whose first column holds the last available date
     * @param clFrom start of the period, adjusted in place
     * @param clTo end of the period, adjusted in place
     * @param periodsNum number of periods the normalized range spans
     * @param sResol time resolution
     * @return <code>true</code> if the result set had a row, <code>false</code> otherwise.
     */
    public static boolean normalizeDate(final ResultSet rs, final java.util.Calendar clFrom,
            			final java.util.Calendar clTo, int periodsNum,
            			final String sResol) throws SQLException {
    	// Returns before the result set is read, so no row is consumed.
    	if (null == sResol || null == clTo) {
    		return false;
    	}
    	// Hour and day read the column as a timestamp; every other resolution reads it as a
    	// string.
    	final boolean bTimestamp = sResol.equals(RESOL_HOUR) || sResol.equals(RESOL_DAY);
    	// Working copy, so clTo is only changed once the max is known to fall before it.
    	final java.util.Calendar clMax = (java.util.Calendar) clTo.clone();
        if (rs != null && rs.next()) {
        	java.util.Date dtMax = null;
        	String sMax = null;
        	// When the column is SQL NULL nothing is adjusted and the method still returns true.
        	final boolean wasNull = bTimestamp
        									? (null == (dtMax = rs.getTimestamp(1)))
        									: (null == (sMax = rs.getString(1)));
        	if (!wasNull) {
                // Stays DAY_OF_MONTH for both hour and day, so for hour resolution periodsNum
                // still counts whole days.
                int iStep = java.util.Calendar.DAY_OF_MONTH;
        		if (bTimestamp) {
        			clMax.setTime(dtMax);
        		} else if (sResol.equals(RESOL_WEEK)) {
                    // The string is read as four year digits followed by the week number, e.g.
                    // "202415" gives week 15 of 2024; the first day of that week plus six days
                    // gives its last day.
                    clMax.set(Calendar.YEAR, Integer.parseInt(sMax.substring(0, 4)));
                    clMax.set(Calendar.WEEK_OF_YEAR, Integer.parseInt(sMax.substring(4)));
                    clMax.set(Calendar.DAY_OF_WEEK, clMax.getFirstDayOfWeek());
                    clMax.add(Calendar.DAY_OF_WEEK, CALENDAR_MAX_DAY_OF_WEEK);
                    iStep = java.util.Calendar.WEEK_OF_YEAR;
        		} else if (sResol.equals(RESOL_MONTH)) {
        			// Day 1 is set before the month so that a source day such as the 31st cannot
        			// roll into the following month; e.g. "202402" ends on 29 Feb 2024, the
        			// month's actual maximum.
        			clMax.set(Calendar.DAY_OF_MONTH, 1);
        			clMax.set(Calendar.YEAR, Integer.parseInt(sMax.substring(0, 4)));
        			clMax.set(Calendar.MONTH, Integer.parseInt(sMax.substring(4)) - 1);
        			clMax.set(Calendar.DAY_OF_MONTH, clMax.getActualMaximum(Calendar.DAY_OF_MONTH));
        			iStep = java.util.Calendar.MONTH;
        		} else {
        			// Year and unknown resolutions return true without touching either calendar.
        			return true;
        		}
    			// Moves the max to the last millisecond of its day, so rows stamped at any time on
    			// that day fall inside the range.
    			clMax.set(Calendar.MILLISECOND, CALENDAR_MAX_MILLISECOND);
    			clMax.set(Calendar.SECOND, CALENDAR_MAX_SECOND);
    			clMax.set(Calendar.MINUTE, CALENDAR_MAX_MINUTE);
    			clMax.set(Calendar.HOUR_OF_DAY, CALENDAR_MAX_HOUR);
        		// A requested end on or before the max is left as it is.
        		if (clTo.after(clMax)) {
        			clFrom.setTime(clMax.getTime());
        			// The start goes back periodsNum - 1 steps from the max, e.g. month with
        			// periodsNum 3 and max 31 Mar 2024 gives 31 Jan, then day 1 below gives 1 Jan:
        			// three whole months.
        			clFrom.add(iStep, 1 - periodsNum);
                    if (sResol.equals(RESOL_WEEK)) {
                        clFrom.set(Calendar.DAY_OF_WEEK, clFrom.getFirstDayOfWeek());
                    } else if (sResol.equals(RESOL_MONTH)) {
                        clFrom.set(Calendar.DAY_OF_MONTH, clFrom.getActualMinimum(Calendar.DAY_OF_MONTH));
                    }
        			// The start always begins at midnight.
        			clFrom.set(Calendar.MILLISECOND, 0);
        			clFrom.set(Calendar.SECOND, 0);
        			clFrom.set(Calendar.MINUTE, 0);
        			clFrom.set(Calendar.HOUR_OF_DAY, 0);
        			// clTo is set last because clFrom was derived from clMax, not from clTo.
        			clTo.setTime(clMax.getTime());
        		}
        	}
        } else {
        	return false;
        }
        // True whenever a row was read, whether or not the calendars moved.
        return true;
    }

	/**
	 * Create a SQL filter for the given period.
	 */
	public static String createFilter(
				final Rdbms conn,
                final String tblName, final String resolution,
                final java.util.Calendar clFrom, final java.util.Calendar clTo) {
		// A null or unrecognised resolution yields null rather than a filter.
		if (resolution == null) {
            return null;
        } else if (resolution.equals(RESOL_DAY) || resolution.equals(RESOL_HOUR)) {
            return createFilterByTimestamp(conn, tblName, clFrom, clTo);
        } else if (resolution.equals(RESOL_WEEK)) {
            return createFilterByWeek(conn, tblName, clFrom, clTo);
        } else if (resolution.equals(RESOL_MONTH)) {
            return createFilterByMonth(conn, tblName, clFrom, clTo);
        } else if (resolution.equals(RESOL_YEAR)) {
            return createFilterByYear(conn, tblName, clFrom, clTo);
        }
        return null;
}

	// create JDBC compatible filter string for timestamp field
    private static String createFilterByTimestamp(
                final Rdbms conn,
                final String tblName,
                final java.util.Calendar clFrom, final java.util.Calendar clTo) {
        // Calendar.equals also compares calendar settings, not only the instant. Without a
        // connection the calendar's toString is inserted; with one, the database's date literal
        // from toDate.
        if (clFrom.equals(clTo)) {
        	return new StringBuffer().append(tblName).append(".timestamp = ")
        					.append(conn == null ? clFrom.toString() : conn.toDate(clFrom)).toString();
        }
        return new StringBuffer().append(tblName).append(".timestamp BETWEEN ")
						.append(conn == null ? clFrom.toString() : conn.toDate(clFrom))
						.append(" AND ")
						.append(conn == null ? clTo.toString() : conn.toDate(clTo)).toString();
    }

    // create JDBC compatible filter string for year,week fields
    private static String createFilterByWeek(
                final Rdbms conn,
                final String tblName,
                final java.util.Calendar clFrom, final java.util.Calendar clTo) {
        // The year is taken as the week-based year, so a week number that belongs to the next
        // or previous year is paired with that year.
        int iFromY = weekYear(clFrom);
        // WEEK_OF_YEAR is paired with the week-based year from weekYear, not the calendar year.
        int iFromW = clFrom.get(Calendar.WEEK_OF_YEAR);
        int iToY = weekYear(clTo);
        int iToW = clTo.get(Calendar.WEEK_OF_YEAR);
        // Same week of the same year: an exact match on both columns.
        if (iFromY == iToY && iFromW == iToW) {
			return new StringBuffer().append("(").append(tblName).append(".year = ")
						.append(iToY).append(" AND ")
						.append(tblName).append(".week = ").append(iToW).append(")").toString();
        } else if (iFromY == iToY) {
			// Same year: a closed week range inside that year.
			return new StringBuffer().append("(").append(tblName).append(".year = ")
						.append(iToY).append(" AND ")
						.append(tblName).append(".week >= ").append(iFromW).append(" AND ")
						.append(tblName).append(".week <= ").append(iToW).append(")").toString();
        } else if (iFromY == iToY - 1) {
			return new StringBuffer()
						.append("((").append(tblName).append(".year = ").append(iFromY)
						.append(" AND ")
						.append(tblName).append(".week >= ").append(iFromW).append(")")
						.append(" OR (").append(tblName).append(".year = ").append(iToY)
						.append(" AND ")
						.append(tblName).append(".week <= ").append(iToW).append("))").toString();
        } 
		// Years further apart also take every whole year strictly between, e.g. 2022 week 50 to
		// 2024 week 3 adds year > 2022 AND year < 2024.
		return new StringBuffer()
						.append("((").append(tblName).append(".year = ").append(iFromY)
						.append(" AND ")
						.append(tblName).append(".week >= ").append(iFromW).append(")")
						.append(" OR (").append(tblName).append(".year > ").append(iFromY)
						.append(" AND ")
						.append(tblName).append(".year < ").append(iToY).append(")")
						.append(" OR (").append(tblName).append(".year = ").append(iToY)
						.append(" AND ")
						.append(tblName).append(".week <= ").append(iToW).append("))").toString();
    }

    // year to which the WEEK_OF_YEAR of the given calendar belongs
    private static int weekYear(final java.util.Calendar cl) {
        final int iYear = cl.get(Calendar.YEAR);
        final int iWeek = cl.get(Calendar.WEEK_OF_YEAR);
        // A week 1 that falls in December belongs to the next year, e.g. 30 Dec in week 1 gives
        // year + 1.
        if (iWeek == 1 && cl.get(Calendar.MONTH) == Calendar.DECEMBER) {
            return iYear + 1;
        }
        // A late week number in January belongs to the previous year; 26 separates such weeks from
        // the low numbers of early January.
        if (iWeek > 26 && cl.get(Calendar.MONTH) == Calendar.JANUARY) {
            return iYear - 1;
        }
        return iYear;
    }

    // create JDBC compatible filter string for year,month fields
    private static String createFilterByMonth(
    			final Rdbms conn,
    			final String tblName,
                final java.util.Calendar clFrom, final java.util.Calendar clTo) {
        int iFromY = clFrom.get(Calendar.YEAR);
        // Calendar months are 0-based, while the filter compares against 1-based month values.
        int iFromM = clFrom.get(Calendar.MONTH) + 1;
        int iToY = clTo.get(Calendar.YEAR);
        int iToM = clTo.get(Calendar.MONTH) + 1;
        if (iFromY == iToY && iFromM == iToM) {
			return new StringBuffer()
				.append("(")
				.append(tblName).append(".year = ").append(iToY)
				.append(" AND ")
				.append(tblName).append(".month = ").append(iToM).append(")").toString();
        } else if (iFromY == iToY) {
			return new StringBuffer()
				.append("(")
				.append(tblName).append(".year = ").append(iToY)
				.append(" AND ")
				.append(tblName).append(".month >= ").append(iFromM)
				.append(" AND ")
				.append(tblName).append(".month <= ").append(iToM).append(")").toString();
        } else if (iFromY == iToY - 1) {
			return new StringBuffer()
				.append("((").append(tblName).append(".year = ").append(iFromY)
				.append(" AND ")
				.append(tblName).append(".month >= ").append(iFromM).append(")")
				.append(" OR (").append(tblName).append(".year = ").append(iToY)
				.append(" AND ")
				.append(tblName).append(".month <= ").append(iToM)
				.append(" ))").toString();
        }
		return new StringBuffer()
					.append("((").append(tblName).append(".year = ").append(iFromY)
					.append(" AND ")
					.append(tblName).append(".month >= ").append(iFromM).append(")")
					.append(" OR ")
					.append("( ").append(tblName).append(".year > ").append(iFromY)
					.append(" AND ")
					.append(tblName).append(".year < ").append(iToY).append(")")
					.append(" OR ")
					.append("( ").append(tblName).append(".year = ").append(iToY)
					.append(" AND ")
					.append(tblName).append(".month <= ").append(iToM).append("))").toString();
    }

    // create JDBC compatible filter string for year field
    private static String createFilterByYear(
                final Rdbms conn,
                final String tblName,
                final java.util.Calendar clFrom, final java.util.Calendar clTo) {
        int iFromY = clFrom.get(Calendar.YEAR);
        int iToY = clTo.get(Calendar.YEAR);
        // One year gives an equality; a span gives an inclusive range.
        if (iFromY == iToY) {
			return new StringBuffer().append(tblName).append(".year = ").append(iToY).toString();
        }
		return new StringBuffer().append("(").append(tblName).append(".year >= ").append(iFromY)
						.append(" AND ").append(tblName).append(".year <= ").append(iToY).append(")").toString();
    }
}
