/*
 * Picks the current line, which is the input when present and otherwise the line given to eval,
 * stores it in the source's scanner through setLine, and returns it; the operator takes no
 * arguments.
 */
package nl.cyrofen.cea.gensub.scanning.regex;

import java.util.List;

import nl.cyrofen.cea.gensub.matching.PlatformEvent;
import nl.cyrofen.cea.gensub.scanning.ScanningInitialisationException;
import nl.cyrofen.cea.gensub.scanning.Source;

public class OperLine implements GSL_Operator {

    String  d_name;

    protected OperLine() {
    }

    public void setArguments(String name, List args, GSL_Element element) throws ScanningInitialisationException {
        if (args.size()!=0) 
            throw new ScanningInitialisationException("the line operator accepts no arguments");
        d_name = name;
    }

    public Object eval(Source log, Object line, PlatformEvent pe, Object input) {
    	GSL_Scanner scanner = (GSL_Scanner)log.getScanner();
    	// Null input falls back to the raw line passed to eval.
    	Object result = input!=null ? input : line;
        scanner.setLine(result); // memorize line in the scanner
        return result;
    }

    public String toString() {
        return d_name;
    }
}
