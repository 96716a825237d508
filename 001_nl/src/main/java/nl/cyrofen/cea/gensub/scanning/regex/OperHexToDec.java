/*
 * Converts a hexadecimal string to its decimal text, so "ff" gives "255", and passes the input
 * back unchanged when it is null or does not parse.
 */
package nl.cyrofen.cea.gensub.scanning.regex;

import java.util.List;

import nl.cyrofen.cea.gensub.matching.PlatformEvent;
import nl.cyrofen.cea.gensub.scanning.ScanningInitialisationException;
import nl.cyrofen.cea.gensub.scanning.Source;

public class OperHexToDec implements GSL_Operator 
{	
	public void setArguments(String opername, List arguments, GSL_Element parent)
		throws ScanningInitialisationException {
			
		if ((arguments != null) && (arguments.size() > 0))
			throw new ScanningInitialisationException("no arguments allowed; found "+arguments);
 	}
 	
  	public Object eval(Source log, Object line, PlatformEvent pe, Object input) {
  		
  		Object result;
		if (input != null) {
			try {
				
				// Values above 7FFFFFFF do not fit an int, so "80000000" is returned as given; a
				// non-String input throws ClassCastException, which is not caught here.
				result = ""+Integer.parseInt((String) input, 16);
				
			} catch (NumberFormatException e) {
				result = input; 
			}
		} else {
			result = input;
		}
  
		return result;
	}
	
}
