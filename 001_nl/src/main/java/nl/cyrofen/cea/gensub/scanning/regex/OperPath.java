/*
 * Returns the part of the input before the last separator, e.g. "/var/log/x" gives "/var/log".
 * With d_sep null it tries '/' and then '\\'; if no separator is found, or d_sep is empty, or the
 * input is null, it returns "".
 */
package nl.cyrofen.cea.gensub.scanning.regex;

import nl.cyrofen.cea.gensub.matching.PlatformEvent;
import nl.cyrofen.cea.gensub.scanning.Source;

public class OperPath extends OperFilename implements GSL_Operator
{
	public Object eval(Source log, Object line, PlatformEvent pe, Object input)
	{
		String result = "";
		int index = -1;
		if (input != null) {
			String text = input.toString();
			if (d_sep != null)
				index = "".equals(d_sep)? -1 :text.lastIndexOf(d_sep);
			else {
				index = text.lastIndexOf('/');
				if (index == -1)
					index = text.lastIndexOf('\\');
			}
			if (index != -1)
				result = text.substring(0, index);
		}
		return result;
	}
}
