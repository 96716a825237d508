/*
 * Prints a hex rendering of the input, preceded by an index and a literal label, either to the
 * main logger or to standard output, and returns the input unchanged. The index comes from
 * BinarySource.getFileByteIndex and stays -1 for any other source.
 */
package nl.cyrofen.cea.gensub.scanning.regex;

import java.util.List;

import nl.cyrofen.cea.gensub.matching.PlatformEvent;
import nl.cyrofen.cea.gensub.scanning.BinarySource;
import nl.cyrofen.cea.gensub.scanning.ScanningInitialisationException;
import nl.cyrofen.cea.gensub.scanning.Source;
import nl.cyrofen.cea.logging.MainLogger;
import nl.cyrofen.util.ByteUtils;

public class OperHexout implements GSL_Operator {

    String  d_name;
    String  d_lit;
    String  d_target;

    protected OperHexout() {
    }

    public void setArguments(String name, List args, GSL_Element element) throws ScanningInitialisationException {
    	// The arguments are the label and then the target; a missing label defaults to empty, and
    	// a missing target to stdout.
    	if (args.size()>2) throw new ScanningInitialisationException("hexout takes at most two arguments: prefix and target.");
        try {
            d_name = name;
            d_lit = args.size()>0 ? (String) args.get(0) : "";
            d_target = args.size()>1 ? (String) args.get(1) : "stdout";
        } catch (Exception e) {
            // A non-string argument fails the cast and is reported here.
            throw new ScanningInitialisationException("illegal literal argument");
        }
	    if (!"log".equals(d_target)) d_target = "stdout"; // any other target falls back to stdout
    }

    public Object eval(Source log, Object line, PlatformEvent pe, Object input) {
    	int index = -1;
    	if (log instanceof BinarySource) {
    		BinarySource bs = (BinarySource) log;
    		index = bs.getFileByteIndex();
    	}
    	String h = ByteUtils.hexString(input);
		if ("log".equals(d_target)) {
		    // Lines read index | label : hex, for example "-1 | hdr : " followed by the hex text
		    // for a non-binary source.
		    MainLogger.message(index + " | "+ d_lit + " : " + h);
		} else {
		    System.out.println(index + " | "+ d_lit + " : " + h);
		}
        return input;
    }

    public String toString() {
        // Renders as the operator name, a plus sign and the label.
        return d_name+"+"+d_lit;
    }
}
