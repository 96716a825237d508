/*
 * Builds a value from PlatformEvent properties: setArguments records an operator name and keeps
 * the argument texts as property names, and eval looks them up. With no names, the previous output
 * is used as the property name. With one name and no previous output, the property is returned
 * unconverted. In every other case the texts are concatenated.
 */
package nl.cyrofen.cea.gensub.scanning.regex;

import java.util.ArrayList;
import java.util.List;

import nl.cyrofen.cea.gensub.matching.PlatformEvent;
import nl.cyrofen.cea.gensub.scanning.ScanningInitialisationException;
import nl.cyrofen.cea.gensub.scanning.Source;

public class OperValue implements GSL_Operator {

	String d_name;
	List d_names = new ArrayList();
	int d_namecount;

	protected OperValue() {
	} 
	
	public void setArguments(String n, List args, GSL_Element e) throws ScanningInitialisationException {
		d_name = n;
		int s = args.size();
		for (int i = 0; i < s; i++) {
			d_names.add(String.valueOf(args.get(i)));
			}
		d_namecount = s;
		}

	public Object eval(Source l, Object useoutput, PlatformEvent pe, Object prevoutput) {
		Object o = "";
		// When there are no names and no previous output there is nothing to look up, so eval
		// returns an empty string.
		boolean err = (d_namecount == 0) && (prevoutput==null);
		if (!err) {
			if (d_namecount == 0) {
				o = pe.getProperty(String.valueOf(prevoutput));
				}
			else if (prevoutput==null && d_namecount==1) {
				o = pe.getProperty((String)d_names.get(0));
				}
			else if (d_namecount>0) {
				String s;
				if (prevoutput != null) {
					s=String.valueOf(prevoutput);
					}
				else {
					s = "";
					}
				StringBuffer sb = new StringBuffer(s); 
				for (int i = 0; i < d_namecount; i++) {
					// Each value is appended as text: with previous output "x" and properties a=1,
					// b=2, the result is "x12".
					String v=String.valueOf(pe.getProperty(String.valueOf(d_names.get(i))));
					sb.append(v);
					}
				o = String.valueOf(sb);
				}
			}
		if (err) {
			o = "";
			}
		return o;
		}

	public String toString() {
		String s = d_name;
		for (int i = 0; i < d_namecount; i++)
			s = s + "+" + String.valueOf(d_names.get(i));
		return s;
		}

	
	}
