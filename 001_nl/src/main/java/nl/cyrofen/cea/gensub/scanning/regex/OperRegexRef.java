package nl.cyrofen.cea.gensub.scanning.regex;

import java.util.List;
import java.util.regex.Matcher;

import nl.cyrofen.cea.gensub.matching.PlatformEvent;
import nl.cyrofen.cea.gensub.scanning.ScanningInitialisationException;
import nl.cyrofen.cea.gensub.scanning.Source;

/**
 * Reads a group from the matcher last stored on this thread by OperRegex, so it only makes sense
 * after an OperRegex step.
 */
public class OperRegexRef implements GSL_Operator
{
	String defaultValue;
	int index;

	protected OperRegexRef()
	{
	}

	public void setArguments(String opername, List arguments, GSL_Element parent) throws ScanningInitialisationException
	{
		if (arguments.size() < 1 || arguments.size() > 2)
			throw new ScanningInitialisationException("Illegal arguments, syntax = "+opername+"+index[+default], found "+arguments);
		String arg = (String) arguments.get(0);
		try {
			index = Integer.parseInt(arg);
		}
		catch (NumberFormatException e) {
			throw new ScanningInitialisationException("expected an integer argument, found " + arg);
		}
		switch (arguments.size()) {
			case 1:
				this.defaultValue = null;
				break;
			case 2:
				this.defaultValue = (String) arguments.get(1);
				break;
			default:
				throw new ScanningInitialisationException("expected 1 or 2 arguments, found " + arguments);
		}
	}

	public Object eval(Source log, Object line, PlatformEvent pe, Object input)
	{
		Matcher r = OperRegex.regex();
		/** positive values up to the number of groups can be used only */
		if (r == null || index < 0 || index > r.groupCount())
			/** return the argument when no matching group was found */
			return defaultValue == null? input : defaultValue;
		/** index 0 means the whole matched string instead of only a group */
		try {
			return index != 0? r.group(index) : r.group();
		}
		catch (IllegalStateException e) {
			/** the last regex step found no match */
			return defaultValue == null? input : defaultValue;
		}
	}
}
