/*
 * Prints the platform event's properties either to the main logger or to standard output, then
 * returns its input unchanged.
 */
package nl.cyrofen.cea.gensub.scanning.regex;

import java.util.List;

import nl.cyrofen.cea.gensub.matching.PlatformEvent;
import nl.cyrofen.cea.gensub.scanning.ScanningException;
import nl.cyrofen.cea.gensub.scanning.ScanningInitialisationException;
import nl.cyrofen.cea.gensub.scanning.Source;
import nl.cyrofen.cea.logging.MainLogger;

public class OperDump implements GSL_Operator {

    protected OperDump() {
    }

    /**
     * After setArguments this holds only "log" or "stdout".
     */
    private String d_target = "stdout";

    public void setArguments(String name, List args, GSL_Element element) throws ScanningInitialisationException
    {
    	// The one optional argument is the target; with no argument the target stays stdout.
    	if (args.size()>1) throw new ScanningInitialisationException("dump takes at most one argument");
    	if (args.size()==1) d_target = (String)args.get(0);
    	if (!"log".equals(d_target)) d_target = "stdout"; // any other target falls back to stdout
    }

    public Object eval(Source log, Object line, PlatformEvent pe, Object input) throws ScanningException
    {
		if ("log".equals(d_target)) {
		    MainLogger.message(pe.getProperties().toString());
		} else {
		    System.out.println(pe.getProperties());
		}
    	return input;
    }
}
