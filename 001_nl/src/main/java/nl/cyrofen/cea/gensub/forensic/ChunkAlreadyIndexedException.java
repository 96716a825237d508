package nl.cyrofen.cea.gensub.forensic;

/**
 * Thrown when a chunk already has been indexed.
 *
 */
public class ChunkAlreadyIndexedException extends RuntimeException {
	/**
	 * Constructor for ChunkAlreadyIndexedException.
	 */
	public ChunkAlreadyIndexedException() {
		super();
	}

	/**
	 * Constructor for ChunkAlreadyIndexedException.
	 * @param message
	 */
	public ChunkAlreadyIndexedException(String message) {
		super(message);
	}

	/**
	 * Constructor for ChunkAlreadyIndexedException.
	 * @param cause
	 */
	public ChunkAlreadyIndexedException(Throwable cause) {
		super(cause);
	}

	/**
	 * Constructor for ChunkAlreadyIndexedException.
	 * @param message
	 * @param cause
	 */
	public ChunkAlreadyIndexedException(String message, Throwable cause) {
		super(message, cause);
	}

}
