/*
 * Callback that receives a processed block together with its scanner.
 */
package nl.cyrofen.cea.gensub.forensic;

public interface BlockListener {
	void processed(PlatformEventScanner.Block block,PlatformEventScanner pes);
}
