/*
 * Returns the input text with everything up to and including the first character of the last
 * separator cut off, so "a/b/c.txt" gives "c.txt". One argument sets the separator; without one,
 * slash is tried first, then backslash. Null input gives an empty string, and text without a
 * separator is returned whole.
 */
package nl.cyrofen.cea.gensub.scanning.regex;

import java.util.List;

import nl.cyrofen.cea.gensub.matching.PlatformEvent;
import nl.cyrofen.cea.gensub.scanning.ScanningInitialisationException;
import nl.cyrofen.cea.gensub.scanning.Source;

public class OperFilename implements GSL_Operator {

    // properties of this object
    String  d_sep;

    public void setArguments(String opername, List arguments, GSL_Element parent) throws ScanningInitialisationException
    {    	
    	// More than one argument is rejected, and a null list means no separator is set.
    	if ((arguments!=null) && (arguments.size()>1))
    		 throw new ScanningInitialisationException(opername + "[+<separator>] allowed; found "+arguments);
    	if ((arguments!=null) && (arguments.size()>0))
    		d_sep = (String)arguments.get(0);
		else
		    d_sep = null;
    }

    public Object eval(Source log, Object line, PlatformEvent pe, Object input)
    {
    	String result = "";
    	int index=-1;

        if (input!=null) {
	        String text = input.toString();
	        if (d_sep!=null)
		        // an empty separator never matches
		        index = "".equals(d_sep) ? -1 : text.lastIndexOf(d_sep);
	        else {
	        	// no separator set, use slash first, and backslash second
	        	index = text.lastIndexOf('/');
	        	if (index==-1)
	        		index = text.lastIndexOf('\\');
	        }
	
	        if (index!=-1) {
	        	// include characters after last occurrence
	        	result = index<text.length() ? text.substring(index+1) : "" ;
	        } else {
	            result = text;
	        }
        }

        return result;
    }
}
