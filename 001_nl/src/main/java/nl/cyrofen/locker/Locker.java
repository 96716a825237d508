package nl.cyrofen.locker;

/**
 * Guards an aggregation database so that one aggregation run at a time works on it.
 */
public interface Locker {

    Lock lockAggregationDatabase(String gemDb) throws LockException;

    /**
     * A failure to take, read, update or remove a lock reaches the caller as the checked
     * LockException.
     */
    void waitForUnlock(Lock lockForThisRun) throws LockException;

    void removeLock(Lock lock) throws LockException;

    Lock getLockForGemDb(String gemDb) throws LockException;
}
