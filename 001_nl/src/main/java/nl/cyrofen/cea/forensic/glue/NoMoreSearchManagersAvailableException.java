package nl.cyrofen.cea.forensic.glue;

/**
 This exception is thrown when no more search managers are available.
 */

public class NoMoreSearchManagersAvailableException extends Exception {
	/**
	 * Thrown by requestSearch() when no manager can be handed out. Declared as a checked
	 * exception.
	 */
	public NoMoreSearchManagersAvailableException(String message) {
		super(message);
	}
	public NoMoreSearchManagersAvailableException(Throwable t) {
		super(t);
	}
	public NoMoreSearchManagersAvailableException(String message, Throwable t) {
		super(message, t);
	}
}
