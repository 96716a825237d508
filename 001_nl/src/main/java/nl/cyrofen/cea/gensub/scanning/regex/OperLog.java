/*
 * Writes the input, labelled with the first argument, to the main logger and returns the input
 * unchanged, so label "id" with input 7 logs " id:7".
 */
package nl.cyrofen.cea.gensub.scanning.regex;

import java.util.List;

import nl.cyrofen.cea.gensub.matching.PlatformEvent;
import nl.cyrofen.cea.gensub.scanning.ScanningInitialisationException;
import nl.cyrofen.cea.gensub.scanning.Source;
import nl.cyrofen.cea.logging.MainLogger;

public class OperLog implements GSL_Operator {

    String  d_name;
	String  d_lit;

    protected OperLog() {
    }

    public void setArguments(String name, List args, GSL_Element element) throws ScanningInitialisationException {
        try {
            d_name = name;
            // A missing label defaults to empty, arguments after the first are ignored, and a
            // non-string label is rejected.
            d_lit = args.size()>0 ? (String) args.get(0) : "";
        } catch (Exception e) {
            throw new ScanningInitialisationException("illegal literal argument");
        }
    }

    public Object eval(Source log, Object line, PlatformEvent pe, Object input) {
        MainLogger.message(" "+d_lit+":"+input);
        return input;
    }

    public String toString() {
        return d_name+"+"+d_lit;
    }
}
