package nl.cyrofen.cea.gensub.generating.grouping;

/**
* Function to determine whether a given date is in between two other dates.
* <p>
* Two dates separated by a dash make a range like '20020725-20030512'.
*/
public class TimeRange implements Function
{
	/**
	 * The range is "start-end" and inclusive at both ends; without a dash nothing matches.
	 */
	public boolean match(Object fieldvalue, String value)
	{
		GroupDate fvalue;
		try
		{
			fvalue = (GroupDate) fieldvalue;
		}
		catch (ClassCastException e)
		{
			// the value is a date string rather than a GroupDate
			fvalue = GroupDate.getInstance((String) fieldvalue);
		}
		int dashIndex = value.indexOf('-');
		if (dashIndex == -1)
		{
			return false;
		}
		String value1 = value.substring(0, dashIndex);
		String value2 = value.substring(dashIndex + 1);
		GroupDate vvalue1 = GroupDate.getInstance(value1);
		GroupDate vvalue2 = GroupDate.getInstance(value2);
		boolean result;
		// When start is after end the range wraps, matching values at or after the start or at or
		// before the end.
		if (vvalue1.compareTo(vvalue2) <= 0)
		{
			if (vvalue1.compareTo(fvalue) > 0)
				result = false;
			else
				result = fvalue.compareTo(vvalue2) <= 0;
		}
		else // reversed time interval: end is smaller than start
		{
			if (vvalue1.compareTo(fvalue) > 0)
				result = fvalue.compareTo(vvalue2) <= 0;
			else
				result = true;
		}
		return result;
	}

	public String toString()
	{
		return "timerange";
	}
}
