/*
 * Turns a bit mask into text. The position of each set bit is looked up in the key column and the
 * values found are joined with the separator, while each clear bit that is visited adds the
 * inplace string. The arguments are table, key and value, then an optional separator, default,
 * inplace string and bit count.
 */
package nl.cyrofen.cea.gensub.scanning.regex;

import java.util.List;

import nl.cyrofen.cea.gensub.matching.PlatformEvent;
import nl.cyrofen.cea.gensub.scanning.ScanningInitialisationException;
import nl.cyrofen.cea.gensub.scanning.Source;

public class OperLookupBit extends OperLookup implements GSL_Operator
{
	String separator;
	String inplace;
	int bits;

	protected OperLookupBit()
	{
	}

	public void setArguments(String opername, List args, GSL_Element element) throws ScanningInitialisationException
	{
		if (args.size() < 3 || args.size() > 7)
			throw new ScanningInitialisationException("illegal lookup arguments");
		name = opername;
		tablename = (String) args.get(0);
		keyColumn = (String) args.get(1); 
		valueColumn = (String) args.get(2);
		separator = args.size()>3? (String)args.get(3) : "";
		defaultValue = args.size()>4? (String) args.get(4): null;
		inplace = args.size()>5? (String)args.get(5): "";
		bits = args.size()>6? Integer.valueOf((String)args.get(6)).intValue(): 0;
	}

	public Object eval(Source log, Object line, PlatformEvent pe, Object input)
	{
		// Unlike OperLookup, the table is resolved once and kept even when the Source changes.
		if (d_table == null)
			setupTable(log);
		String result = "";
		if (input == null)
			return defaultValue == null? "" : defaultValue;
		long value = Long.parseLong(String.valueOf(input));
		if (value == 0)
			return defaultValue == null? "" : defaultValue;
		// With bits 0 the loop runs until no set bits remain; otherwise it visits exactly bits
		// positions. E.g. 5 (binary 101) with separator "," and inplace "": bit 0 gives A, bit 1
		// adds nothing and bit 2 adds ",C", so the result is "A,C".
		for (int bit = 0; (bits == 0 && value != 0) || bit < bits; value >>>= 1, bit++)
			if ((value & 1) != 0) {
				Object resultpart = d_table.lookup(keyColumn, String.valueOf(bit), valueColumn, String.valueOf(bit));
				if (resultpart != null) {
					if (!"".equals(result))
						result = result + separator;
					result = result + resultpart;
				}
			}
			else
				result = result + inplace;
		if ("".equals(result) && defaultValue != null)
			result = defaultValue;
		return result;

	}
}
