/*
 * Normalizes capitalization: the input is trimmed, then its first character is uppercased and the
 * rest lowercased, e.g. "  hELLO " becomes "Hello". It takes no arguments, and null passes
 * through.
 */
package nl.cyrofen.cea.gensub.scanning.regex;

import java.util.List;

import nl.cyrofen.cea.gensub.matching.PlatformEvent;
import nl.cyrofen.cea.gensub.scanning.ScanningInitialisationException;
import nl.cyrofen.cea.gensub.scanning.Source;

public class OperNormalizeString implements GSL_Operator
{
	public void setArguments(String opername, List arguments, GSL_Element parent) throws ScanningInitialisationException
	{
		if (arguments != null && arguments.size() != 0)
			throw new ScanningInitialisationException("no arguments allowed; found "+arguments);
	}

	public Object eval(Source log, Object line, PlatformEvent pe, Object input)
	{
		/** convert the returned line to a string */
		String result;
		if (input != null) {
			String re = (String) input;
			// A whitespace-only input such as "\t " becomes a single space instead of an empty
			// string, while an empty input stays empty.
			String trimmed = re.trim();
			/** handle newly empty string if it was whitespace only */
			if ("".equals(trimmed) && !"".equals(re))
				result = " ";
			else {
				if (trimmed.length() > 1)
					result = trimmed.substring(0,1).toUpperCase() + trimmed.substring(1).toLowerCase();
				else
					if (trimmed.length() == 1)
						result = trimmed.toUpperCase();
					else
						result = trimmed;
			}
		}
		else
			result = null;
		return result;
	}
}
