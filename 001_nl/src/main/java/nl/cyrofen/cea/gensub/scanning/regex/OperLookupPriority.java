/*
 * Picks, from a list of keys, the value of the key with the highest priority. The arguments are
 * table, key column, priority column, value column and an optional default. eval splits the input
 * on whitespace and commas, looks up each token's priority and, for the current best token, its
 * value.
 */
package nl.cyrofen.cea.gensub.scanning.regex;

import java.util.List;
import java.util.StringTokenizer;

import nl.cyrofen.cea.gensub.matching.PlatformEvent;
import nl.cyrofen.cea.gensub.scanning.ScanningInitialisationException;
import nl.cyrofen.cea.gensub.scanning.Source;

public class OperLookupPriority extends OperLookup implements GSL_Operator
{
	String priorityColumn;

	protected OperLookupPriority()
	{
	}

	public void setArguments(String opername, List args, GSL_Element element) throws ScanningInitialisationException
	{
		if (args.size() != 4 && args.size() != 5)
			throw new ScanningInitialisationException("illegal lookup arguments");
		try {
			name = opername;
			tablename = (String) args.get(0);
			keyColumn = (String) args.get(1); 
			priorityColumn = (String) args.get(2);
			valueColumn = (String) args.get(3);
			defaultValue = args.size()>4? (String)args.get(4) : null;
		}
		catch (Exception e) {
			throw new ScanningInitialisationException("illegal reference argument");
		}
	}

	public Object eval(Source log, Object line, PlatformEvent pe, Object input)
	{
		if (d_table == null)
			setupTable(log);
		if (input == null)
			return defaultValue == null? "" : defaultValue;
		StringTokenizer st = new StringTokenizer(input.toString(), " \t\n\r\f,");  
		Object obj;
		String result = defaultValue == null? "" : defaultValue;
		long priority, thepriority = 0;
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			obj = d_table.lookup(keyColumn, token, priorityColumn, "0");
			priority = obj == null? 0: Long.parseLong(obj.toString());
			// Only positive priorities count, and >= lets a later token of equal priority win;
			// e.g. "x,y" with both at priority 2 yields y's value. If no priority is positive, the
			// default or "" is returned.
			if (priority >= thepriority && priority > 0) {
				thepriority = priority;
				obj = d_table.lookup(keyColumn, token, valueColumn);
				// A winning key with no value entry still takes the win and gives the default or
				// "".
				result = obj == null? (defaultValue == null? "" : defaultValue) : obj.toString();
			}
		}
		return result;
	}
}
