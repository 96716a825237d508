package nl.cyrofen.cea.gensub.scanning.regex;

import nl.cyrofen.cea.gensub.scanning.ScanningInitialisationException;

/**
 * Gathers initialisation errors so all of them can be reported, not just the first.
 */
public interface ScanningInitializationExceptionCollector {

	// verzamelt fouten die tijdens de initialisatie optreden
	public void collect(ScanningInitialisationException sie);

}
