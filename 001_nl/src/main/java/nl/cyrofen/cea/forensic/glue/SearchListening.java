/*
 * Callback that receives events one at a time.
 */
package nl.cyrofen.cea.forensic.glue;

public interface SearchListening {
	public void receiveEvent(Event event);
}
