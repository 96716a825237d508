/*
 * Maps the input to a logon name through the shared GroupingInfoTable instance and takes no
 * arguments. Null input gives null without consulting the table.
 */
package nl.cyrofen.cea.gensub.scanning.regex;

import java.util.List;

import nl.cyrofen.cea.gensub.generating.grouping.GroupingInfoTable;
import nl.cyrofen.cea.gensub.matching.PlatformEvent;
import nl.cyrofen.cea.gensub.scanning.ScanningInitialisationException;
import nl.cyrofen.cea.gensub.scanning.Source;

public class OperGetLogonName implements GSL_Operator {
 
	public void setArguments(String opername, List arguments, GSL_Element parent) throws ScanningInitialisationException {		
	  	if ((arguments!=null) && (arguments.size()>0))
			 throw new ScanningInitialisationException("no arguments allowed; found "+arguments);
	}	

    public Object eval(Source log, Object line, PlatformEvent pe, Object input) {

    if (input == null) return null;
    
	// The input object is passed as is, with no cast or string conversion.
	return GroupingInfoTable.getInstance().originatorToLogonName (input);
		
	}	
}
