/*
 * Joins the values of every event property whose key contains a match for a regex. setArguments
 * compiles the regex from the first argument and takes an optional separator from the second. eval
 * walks the keys in the order sortedPropertyKeyIterator gives and appends each matching value. The
 * joined text is prefixed with the previous output's text, if there is one.
 */
package nl.cyrofen.cea.gensub.scanning.regex;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import nl.cyrofen.cea.gensub.matching.PlatformEvent;
import nl.cyrofen.cea.gensub.scanning.ScanningInitialisationException;
import nl.cyrofen.cea.gensub.scanning.Source;

public class OperValues implements GSL_Operator {

	Matcher d_regex;
	String d_separator = "";

	protected OperValues() {
	} 

	public void setArguments(String s, List args, GSL_Element e) throws ScanningInitialisationException {
		if (args.size()<1 || args.size()>2)
			throw new ScanningInitialisationException("Illegal arguments, syntax = values+<regex>[+<separator>], found "+args);

		try {
			d_regex = Pattern.compile(String.valueOf(args.get(0))).matcher("");
			}
		catch (PatternSyntaxException rs) {
			throw new ScanningInitialisationException("not a valid regular expression: "+String.valueOf(args.get(0))+":"+rs);
			}

		d_separator = (args.size()>1) ? String.valueOf(args.get(1)) : ""; 
		}
	
	public Object eval(Source l, Object useoutput, PlatformEvent pe, Object prevoutput){
		String res="";
		Iterator it=pe.sortedPropertyKeyIterator();
		while (it.hasNext()){
			String _key=(String)it.next();
			d_regex.reset(_key);
			// find is used rather than matches, so the regex "id" selects both "id" and "user_id";
			// with separator "," and values 1 and 2 the result is "1,2".
			if (d_regex.find()){
				if (!"".equals(res)){
					res+=d_separator;
					}
				res+=pe.getProperty(_key);
				}
			}
		return ((prevoutput!=null)?prevoutput.toString():"")+res;
		}
	}
