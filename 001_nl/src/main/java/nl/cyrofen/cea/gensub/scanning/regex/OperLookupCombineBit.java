/*
 * ORs together the numeric table values of the whitespace-separated input tokens; e.g. "a b" with
 * a→1 and b→4 gives "5". Unknown tokens count as 0, and a zero total returns the default if one
 * was set. The arguments are those of OperLookup.
 */
package nl.cyrofen.cea.gensub.scanning.regex;

import java.util.StringTokenizer;

import nl.cyrofen.cea.gensub.matching.PlatformEvent;
import nl.cyrofen.cea.gensub.scanning.Source;

public class OperLookupCombineBit extends OperLookup implements GSL_Operator
{
	protected OperLookupCombineBit()
	{
	}

	public Object eval(Source log, Object line, PlatformEvent pe, Object input)
	{
		if (d_table == null)
			setupTable(log);
		if (input == null)
			return defaultValue == null? "" : defaultValue;
		StringTokenizer st = new StringTokenizer(input.toString());
		long result = 0;
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			Object obj = d_table.lookup(keyColumn, token, valueColumn, "0");
			if (obj != null)
				result |= Long.parseLong(obj.toString());
		}
		return result == 0 && defaultValue != null? defaultValue : String.valueOf(result);
	}
}
