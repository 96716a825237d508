/*
 * Inserts a numbered match reference from the scanner. setArguments reads numeric arguments as
 * indices into refixs and a non-numeric one as the default value. eval asks the Source's
 * GSL_Scanner for this operator's indexed match on the line, in the state of the owning element,
 * and puts a non-null input in front of the result.
 */
package nl.cyrofen.cea.gensub.scanning.regex;

import java.util.Iterator;
import java.util.List;

import nl.cyrofen.cea.gensub.matching.PlatformEvent;
import nl.cyrofen.cea.gensub.scanning.ScanningInitialisationException;
import nl.cyrofen.cea.gensub.scanning.Source;

public class OperRef implements GSL_Operator
{
	String name;
	int[] refixs;
	int numRefixs;
	String defaultValue;
	private GSL_Element d_element;

	protected OperRef()
	{
	}

	public void setArguments(String opername, List args, GSL_Element element) throws ScanningInitialisationException
	{
		d_element = element;
		name = opername;
		if (args.size() == 0)
			throw new ScanningInitialisationException("illegal reference argument " + args);
		// The array is sized for all arguments, but only the first numRefixs entries are filled,
		// because a non-numeric argument goes to defaultValue instead; if there are several
		// non-numeric arguments, the last one wins.
		refixs = new int[args.size()];
		numRefixs = 0;
		Iterator i = args.iterator();
		while (i.hasNext()) {
			Object o = i.next();
			try {
				refixs[numRefixs] = Integer.parseInt((String)o);
				numRefixs++;
			} 
			catch (NumberFormatException nfe) {
				/** a non-numeric argument is taken as the default value */
				defaultValue = (String)o;
				if (defaultValue.indexOf(".") != -1 || defaultValue.indexOf(";") != -1)
					throw new ScanningInitialisationException("illegal reference argument: " + defaultValue);
			}
		}
	}

	public Object eval(Source log, Object line, PlatformEvent pe, Object input)
	{
		GSL_Scanner scanner = (GSL_Scanner) log.getScanner();
		Object result = null;
		try {
			result = scanner.getIndexedMatch(this, line, d_element.getState());
		}
		catch (IndexOutOfBoundsException iobe) {
			System.out.println(new StringBuffer("Index ").append(this).append(" out of bounds for ").append(line).toString());
			throw iobe;
		}
		if (input != null) {
			// Two byte arrays are joined as bytes; any other pair is joined as text, e.g. "id="
			// and "42" give "id=42".
			if (!(input instanceof byte[]) || !(result instanceof byte[]))
				return String.valueOf(input) + String.valueOf(result);
			int li = ((byte[])input).length;
			int lr = ((byte[])result).length;
			byte newRet[] = new byte[li + lr];
			System.arraycopy(input, 0, newRet, 0, li);
			System.arraycopy(result, 0, newRet, li, lr);
			result = newRet;
		}
		return result;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer(name);
		for (int i = 0; i < numRefixs; i++)
			sb.append("+" + refixs[i]);
		if (defaultValue != null)
			sb.append("+\"" + defaultValue+"\"");
		return sb.toString();
	}
}
