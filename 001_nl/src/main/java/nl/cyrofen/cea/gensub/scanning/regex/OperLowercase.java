/*
 * Trims the input and lowercases it, passing null through; setArguments rejects any non-empty
 * argument list.
 */
package nl.cyrofen.cea.gensub.scanning.regex;

import java.util.List;

import nl.cyrofen.cea.gensub.matching.PlatformEvent;
import nl.cyrofen.cea.gensub.scanning.ScanningInitialisationException;
import nl.cyrofen.cea.gensub.scanning.Source;

public class OperLowercase implements GSL_Operator
{
	OperLowercase()
	{
	}

	public void setArguments(String opername, List arguments, GSL_Element parent) throws ScanningInitialisationException
	{
		if (arguments != null && arguments.size() > 0)
			throw new ScanningInitialisationException("no arguments allowed; found "+arguments);
	}

	public Object eval(Source log, Object line, PlatformEvent pe, Object input)
	{
		String result;
		if (input != null) {
			// The input is cast, so it has to be a String.
			result = (String) input;
			// E.g. "  ABC " becomes "abc".
			result = result.trim().toLowerCase();
		}
		else
			result = null;
		return result;
	}		
}
