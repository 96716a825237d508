/*
 * Maps a logon name to an originator through the shared GroupingInfoTable instance and takes no
 * arguments. Null input gives null without consulting the table.
 */
package nl.cyrofen.cea.gensub.scanning.regex;

import java.util.List;

import nl.cyrofen.cea.gensub.generating.grouping.GroupingInfoTable;
import nl.cyrofen.cea.gensub.matching.PlatformEvent;
import nl.cyrofen.cea.gensub.scanning.ScanningInitialisationException;
import nl.cyrofen.cea.gensub.scanning.Source;

public class OperGetOriginator implements GSL_Operator {
 
	public void setArguments(String opername, List arguments, GSL_Element parent) throws ScanningInitialisationException {		
	  	if ((arguments!=null) && (arguments.size()>0))
			 throw new ScanningInitialisationException("no arguments allowed; found "+arguments);
	}	

    public Object eval(Source log, Object line, PlatformEvent pe, Object input) {

    if (input == null) return null;
    // The input must be a String; any other type throws ClassCastException out of eval.
    return GroupingInfoTable.getInstance().logonNameToOriginator((String)input);
		
	}	
}
