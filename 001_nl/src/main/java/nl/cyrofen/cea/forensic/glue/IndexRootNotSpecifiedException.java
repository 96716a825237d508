package nl.cyrofen.cea.forensic.glue;

/**
 This exception is specifically thrown when we don't know where to
 search.
 */

public class IndexRootNotSpecifiedException extends Exception {
	/**
	 * Declared as a checked exception, so callers of getInstance() must handle it.
	 */
	public IndexRootNotSpecifiedException(String message) {
		super(message);
	}
	public IndexRootNotSpecifiedException(Throwable t) {
		super(t);
	}
	public IndexRootNotSpecifiedException(String message, Throwable t) {
		super(message, t);
	}
}
