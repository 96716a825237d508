package nl.cyrofen.cea.gensub.alerter;

/**
 * Exception thrown by the alerting classes.
 */
class AlertException extends Exception {
	/**
	 * Every constructor only passes its arguments on to Exception.
	 */
	public AlertException() {
		super();
	}

	/**
	 * @param message
	 *            describing exception
	 */
	public AlertException(String message) {
		super(message);
	}

	/**
	 * @param message
	 *            describing exception
	 * @param cause
	 *            parent exception
	 */
	public AlertException(String message, Throwable cause) {
		// Keeps the underlying exception as the cause, as SNMPAgent does when it wraps I/O
		// failures.
		super(message, cause);
	}

}
