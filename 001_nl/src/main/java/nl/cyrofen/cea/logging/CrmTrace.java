package nl.cyrofen.cea.logging;

import java.util.GregorianCalendar;

/**
 * This class is usefull to test out basic debug functions of the CRM without any crm messaging code
 * 
 */
public class CrmTrace
{
	
	public static void crmTrace(String msg)
	{
		// Trace output only appears when started with -DDEBUG=ON; any other value, or none,
		// suppresses it.
		if(System.getProperty("DEBUG", "OFF").equals("ON"))
		{	
			MainLogger.message("CRMTRACE: " + new GregorianCalendar().getTime() + ": " + msg);
		}
	}

}
