/*
 * Appends a fixed literal, the first argument or an empty string, to the string form of the input,
 * so input 12 with literal "px" gives "12px"; null input yields just the literal.
 */
package nl.cyrofen.cea.gensub.scanning.regex;

import java.util.List;

import nl.cyrofen.cea.gensub.matching.PlatformEvent;
import nl.cyrofen.cea.gensub.scanning.ScanningInitialisationException;
import nl.cyrofen.cea.gensub.scanning.Source;

public class OperLit implements GSL_Operator {

    String  d_name;
    String  d_lit;

    protected OperLit() {
    }

    public void setArguments(String name, List args, GSL_Element element) throws ScanningInitialisationException {
        try {
            d_name = name;
            // Arguments after the first are ignored, and a non-string first argument fails the
            // cast and is reported.
            d_lit = args.size()>0 ? (String) args.get(0) : "";
        } catch (Exception e) {
            throw new ScanningInitialisationException("illegal literal argument: "+args);
        }
    }

    public Object eval(Source log, Object line, PlatformEvent pe, Object input) {
    	String result = "";
        if (input!=null) {
        	result = String.valueOf(input);
        }
        result = result + d_lit; // input + literal
        return result;
    }

    public String toString() {
        return d_name+"+"+d_lit;
    }
}
