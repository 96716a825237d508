/*
 * Evaluates to the integer that the source's scanner returns from getDimension for this operator,
 * the current line and the owning element's state. setArguments stores the operator name and
 * parses every argument as an integer, and toString shows them as name+1+2.
 */
package nl.cyrofen.cea.gensub.scanning.regex;

import java.util.Iterator;
import java.util.List;

import nl.cyrofen.cea.gensub.matching.PlatformEvent;
import nl.cyrofen.cea.gensub.scanning.ScanningInitialisationException;
import nl.cyrofen.cea.gensub.scanning.Source;

public class OperCount implements GSL_Operator {
    String name;
    /**
     * Each argument parsed as an integer, in the given order; the scanner receives this operator
     * in eval.
     */
    int[]  refixs;
	GSL_Element d_element = null;

    protected OperCount() {
    }

    public void setArguments(String opername, List args, GSL_Element element) throws ScanningInitialisationException
    {
    	// The element is kept so that eval can pass its state to the scanner.
    	d_element = element;
        String arg = "";
        try {
            name = opername;
            refixs = new int[args.size()];
            int cnt = 0;
            Iterator i = args.iterator();
            while (i.hasNext()) {
                arg = (String) i.next();
                refixs[cnt++] = Integer.parseInt(arg);
            }
        } catch (Exception e) {
            // A non-string or non-numeric argument is reported with the last argument read.
            throw new ScanningInitialisationException("expected an integer argument, found " + arg);
        }
    }

    public Object eval(Source log, Object line, PlatformEvent pe, Object input) 
    {
    	// The scanner is cast to GSL_Scanner, and d_element must have been set by setArguments
    	// first.
    	GSL_Scanner scanner = (GSL_Scanner)log.getScanner();
    	int result = scanner.getDimension(this, line, d_element.getState());
        return new Integer(result);
    }

    public String toString() {
        StringBuffer sb = new StringBuffer(name);
        for (int i=0; i<refixs.length; i++)
            sb.append("+" + refixs[i]);
        return sb.toString();
    }
}
