package nl.cyrofen.locker;

import java.util.Date;

import nl.cyrofen.cea.logging.LogSink;
import nl.cyrofen.cea.logging.NullLogger;
import nl.cyrofen.procinfo.ProcessInfo;

/**
 * AbstractLocker implements a lock for the period that the current process runs.
 *
 * @see Lock
 */
public abstract class AbstractLocker implements Locker  {

  /**
   * Default time in minutes to wait for an unlock.
   */
  protected static final int TIMEOUT       = 12 * 60;

  /**
   * Default interval in seconds between the checks for an unlock on the
   * database.
   */
  protected static final int INTERVAL      = 1 * 60;

  /**
   * Time to wait for unlock in minutes.
   */
  protected int d_timeout = TIMEOUT;

  /**
   * Time (in seconds) to wait between checks for unlock. Default
   * is 60 seconds.
   */
  protected int d_interval = INTERVAL;

  /**
   * Provides a dummy logger sink to prevent cluttered code.
   */
  protected LogSink d_logSink = new NullLogger();

  private static final int MILLIS_IN_SEC = 1000;

    /**
   * Number of seconds in a minute.
   */
  private static final int SECS_IN_MIN = 60;


  /**
   * Static process information object, backed by native code.
   */
  protected static ProcessInfo s_pi = new ProcessInfo();

  /**
   * Constructor, ensures the native library for the process information is loaded.
   */
  protected AbstractLocker() {
    s_pi.loadLibrary();
  }

  /**
   * Adds the a lock to the database.
   *
   * @param lockForThisRun Holds the details for this run
   * @throws LockException If the lock is already in place
   */
  protected abstract void addLock(Lock lockForThisRun) throws LockException;

  /**
   * Updates the LOCK table to match this run.
   *
   * @param lockForThisRun Holds the details for this run
   * @throws LockException If the lock can not be updated
   */
  protected abstract void updateLock(Lock lockForThisRun) throws LockException;

  /**
   * Returns the oldest lock currently in the list.
   *
   * @param lockForThisRun Holds the details for this run
   * @return the oldest lock from the list
   * @throws LockException If the oldest lock cannot be obtained
   */
  protected abstract Lock getOldestLock(Lock lockForThisRun) throws LockException;

  /**
   * Validates the entries in the list.
   *
   * @param lockForThisRun Holds the details for this run
   * @throws LockException If the list cannot be validated or one of the locks
   * can not be removed.
   */
  protected abstract void validateLockList(Lock lockForThisRun) throws LockException;

  /**
   * Ensures the aggregation database is locked for this run. The system ensures
   * that only 1 process per database can run aggregation.
   *
   * @param gemDb Defines the database to lock for the current aggregation process
   *
   * @return Details of the lock for this run
   *
   * @throws LockException The aggregation database is still in use
   */
  public synchronized Lock lockAggregationDatabase(String gemDb) throws LockException {
    // The start time, PID and database name together make up the identity of this run in equals.
    long millis = new Date().getTime();
    int pid = s_pi.getProcessID();
    Lock lockForThisRun = new Lock(Lock.LOCK_PREFIX + gemDb, pid, millis);

    // Validate the lock entries before adding the lock for this run.
    d_logSink.message("Validating lock-entries");
    // Stale entries are removed first, so a dead process's lock does not block addLock.
    validateLockList(lockForThisRun);

    // Add the lock to the lock list, if the system cannot get the lock, there is
    // an old lock for this database. If so, get that lock to check whether it
    // is still valid against the current run
    try {
      addLock(lockForThisRun);
    } catch (LockException e) {
      d_logSink.message("Old lock for this database detected");
      // An old lock exists for the current database
      Lock oldLock = getLockForGemDb(gemDb);
      // Validate that this lock has been created by an existing process
      if (oldLock != null && oldLock.isValid(lockForThisRun)) {
        // Only a live lock blocks this run; a stale lock, or one that cannot be read, is taken
        // over by updateLock below.
        throw new LockException("There is still an active aggregation run for this database !");
      } else {
        // Overwrite the lock information with this run (after the check,
        // otherwise you compare with yourself)
        updateLock(lockForThisRun);
      }
    }

    // Log the information about creating the LOCK.
    d_logSink.message("Creating lock for current process : " + lockForThisRun);
    return lockForThisRun;
  }


  /**
   * Waits for the unlock of the current process. This relies on the lock information in
   * the lock table in the database. This allows the Aggregation process to manage
   * that only 1 aggregation is running for a particular database.
   *
   * @param lockForThisRun Defines the details of the underlying locking system
   * @throws LockException when anything fails regarding connectivity with the database.
   */
  public void waitForUnlock(Lock lockForThisRun) throws LockException {
    // Initialize timeout and the number ms to wait before next check.
    int timeout = minuteToMillis(d_timeout);
    // minuteToMillis(720) gives 43,200,000 ms, which fits in an int; an hour count above about 596
    // hours would overflow.
    int interval = secsToMillis(d_interval);
    int timewaited = 0;
    boolean isLocked = true;

    // Validate that the original oldest is still there
    // then compare with current oldest in database.
    Lock oldestLock =  getOldestValidLock(lockForThisRun);

   // This run may go ahead when no valid lock is left, or when its own lock is the oldest one.
   isLocked = (oldestLock == null ? false : !oldestLock.equals(lockForThisRun));

    // Loop until this run holds the oldest valid lock. To prevent an
    // infinite loop, it always halts after the timeout.
    // Log the information regarding the lock whenever it changes.
    Lock previousLock = new Lock();
    // timewaited grows by one interval per pass, so at the defaults (60 s interval, 12 h timeout)
    // there are at most 720 checks.
    while (isLocked && timewaited < timeout) {
      // The message is only logged when the lock in front changes, not on every check.
      if (!previousLock.equals(oldestLock)) {
        d_logSink.message("Aggregation currently locked by " + oldestLock
            + ". Waiting for release with " + d_interval
            + " second interval.");
        previousLock = oldestLock;
      }
      // Wait before you re-check.
      try {
        Thread.sleep(interval);
      }
      catch (InterruptedException ie) {
        d_logSink.error("ERROR: Waiting for aggregation unlock interrupted");
        throw new LockException("ERROR: Waiting for aggregation unlock interrupted.");
      }
      // Increased the total time waited for the unlock to occur
      timewaited += interval;

      // Reloop to see whether the oldestLock is still valid
      // Validate that the original oldest is still there
      // then compare with current oldest in database.
      oldestLock =  getOldestValidLock(lockForThisRun);
      isLocked = (oldestLock == null ? false : !oldestLock.equals(lockForThisRun));
    }

    // Trigger an error when the lock is still not removed from the database.
    if (isLocked) {
      d_logSink.error("ERROR: Aggregation lock timed-out");
      // Also printed to standard out, because the default log sink is a NullLogger and would show
      // nothing.
      System.out.println("ERROR: Aggregation lock timed-out");
      throw new LockException("ERROR: time-out on accessing aggregation database.");
    }

    // Reach this point when the process for this run is the oldest lock available
    // in the database.
    d_logSink.message("Aggregation unlocked for current run ");
  }


  /**
   * Returns the oldest valid lock in the database. It calls
   * <code>getOldestLock</code> repeatedly as long as the current oldestLock is
   * invalid when compared to the lockForThisRun.
   *
   * @param lockForThisRun Defines the current process
   * @return The oldest lock or <code>null</code> when no locks exist
   * @throws LockException If anything fails during the collection of the oldest lock
   */
  private Lock getOldestValidLock(Lock lockForThisRun) throws LockException {
    // A blank lock is only a start value to enter the loop; each pass fetches again until a lock
    // is valid for this run or none is left.
    Lock oldestLock = new Lock();
    while (oldestLock != null && !oldestLock.isValid(lockForThisRun)) {
        oldestLock = getOldestLock(lockForThisRun);
    }
    return oldestLock;
  }


  /**
   * Returns the number of milliseconds specified in the input parameter.
   *
   * @param mins Number of minutes
   * @return Number of millisecond for the input parameter.
   */
  public static int minuteToMillis(int mins) {
    // For example minuteToMillis(12 * 60) is 720 * 60 * 1000 = 43,200,000.
    return mins * MILLIS_IN_SEC * SECS_IN_MIN;
  }


  /**
   * Returns the number of milliseconds specified in the input parameter.
   *
   * @param secs Number of seconds
   * @return Number of millisecond for the input parameter.
   */
  public static int secsToMillis(int secs) {
    return secs * MILLIS_IN_SEC;
  }

}
