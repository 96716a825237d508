/*
 * Applies a regular expression to the input. With a pattern and a group index it returns that
 * group of the first match, and with a non-numeric second argument it replaces every match with
 * that argument. An optional third argument is returned when nothing matches. In search mode the
 * matcher is also kept in a per-thread slot that OperRegexRef reads through regex(), so later
 * steps can take other groups of the same match.
 */
package nl.cyrofen.cea.gensub.scanning.regex;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import nl.cyrofen.cea.gensub.matching.PlatformEvent;
import nl.cyrofen.cea.gensub.scanning.ScanningInitialisationException;
import nl.cyrofen.cea.gensub.scanning.Source;

public class OperRegex implements GSL_Operator
{
	Matcher d_regex;
	int d_index = -1;
	String d_defaultValue;
	private String d_replaceValue;
	/**
	 * Because the slot is static and per thread, it holds the matcher of whichever OperRegex
	 * instance last searched on this thread.
	 */
	private static ThreadLocal globalRegex = new ThreadLocal();

	public static Matcher regex()
	{
		return (Matcher) globalRegex.get();
	}

	public static void clear()
	{
		globalRegex.set(null);
	}

	protected OperRegex()
	{
	}

	public void setArguments(String opername, List arguments, GSL_Element parent)
	{
		String replaceValue = null;
		String pattern = "";
		if (arguments.size() == 0 || arguments.size() > 3)
			throw new ScanningInitialisationException("expected 1 to 3 arguments, found " + arguments);

		if (arguments.size() > 0)
			pattern = (String)arguments.get(0);
		if (arguments.size() > 1) 
			try { 
				d_index = Integer.parseInt((String)arguments.get(1)); 
			}
			catch (NumberFormatException e) {
				replaceValue = (String)arguments.get(1); 
				d_index = 1;
			}
		if (arguments.size() == 3)
			d_defaultValue = (String)arguments.get(2);
		try {
			/** NOTE: Regular expression is compiled here */
			d_regex = Pattern.compile(pattern).matcher("");
			if (replaceValue != null)
				d_replaceValue = replaceValue;
			/** with only a pattern, use the first group if there is one */
			if (arguments.size() == 1) 
				d_index = d_regex.groupCount() > 0? 1: 0;
			/** without a replace value the group index must be valid */
			if (replaceValue == null && (d_index < 0 || d_index > d_regex.groupCount()))
				throw new ScanningInitialisationException("argument '" + d_index + "' out of range");
		}
		catch (PatternSyntaxException pse) {
			throw new ScanningInitialisationException("not a valid regular expression: " + pattern + ":" + pse);
		}
	}

	public Object eval(Source log, Object line, PlatformEvent pe, Object input)
	{
		if (input != null) {
			d_regex.reset(String.valueOf(input));
			// Replace mode returns before the per-thread matcher is set, so a following
			// OperRegexRef still sees the earlier one.
			if (d_replaceValue != null)
				return d_regex.replaceAll(String.valueOf(d_replaceValue));
			else {
				globalRegex.set(d_regex);
				// E.g. pattern "(\\d+)-(\\d+)" with index 2 turns "10-20" into "20"; index 0
				// returns the whole match.
				if (d_regex.find())
					return d_index != 0? d_regex.group(d_index) : d_regex.group();
			}
		} 
		else
			clear();
		// With no match or a null input, the result is the default if set, else the input
		// unchanged; a null input has already cleared the per-thread matcher.
		return d_defaultValue == null? input : d_defaultValue;
	}
}
