/*
 * Looks up each part of a separated list and rebuilds the list. StringTokenizer splits the input
 * on the separator characters, each token is replaced by its value-column entry, and the results
 * are joined again with the separator. The arguments are table, key and value, then an optional
 * separator and default.
 */
package nl.cyrofen.cea.gensub.scanning.regex;

import java.util.List;
import java.util.StringTokenizer;

import nl.cyrofen.cea.gensub.matching.PlatformEvent;
import nl.cyrofen.cea.gensub.scanning.ScanningInitialisationException;
import nl.cyrofen.cea.gensub.scanning.Source;

public class OperLookupCombine extends OperLookup implements GSL_Operator
{
	String separator;

	protected OperLookupCombine()
	{
	}

	public void setArguments(String opername, List args, GSL_Element element) throws ScanningInitialisationException
	{
		if (args.size() < 3 || args.size() > 5)
			throw new ScanningInitialisationException("illegal lookup arguments");
		try {
			name = opername;
			tablename = (String) args.get(0);
			keyColumn = (String) args.get(1); 
			valueColumn = (String) args.get(2);
			separator = args.size()>3? (String)args.get(3) : "";
			defaultValue = args.size()>4? (String) args.get(4): null;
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
		// Each character of separator is a delimiter and empty tokens are dropped; an empty
		// separator leaves the whole input as one token.
		StringTokenizer st = new StringTokenizer(input.toString(), separator);  
		Object item;
		String result = "";
		if (st.hasMoreTokens())
			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				item = d_table.lookup(keyColumn, token, valueColumn);
				if (!"".equals(result))
					result = result + separator;
				if (item != null)
					result = result + item.toString();
				else {
					if (defaultValue != null)
						result = result + defaultValue;
					else
						result = result + token;
				}
			}
		else if (defaultValue != null)
			result = defaultValue;
		else
			result = "";
		return result;

	}
}
