package nl.cyrofen.locker;

/**
 * Raised when a lock cannot be taken, read, updated or removed.
 */
public class LockException extends Exception {

    /**
     * The message is the only detail this exception carries; there is no cause.
     */
    public LockException(String message) {
        super(message);
    }
}
