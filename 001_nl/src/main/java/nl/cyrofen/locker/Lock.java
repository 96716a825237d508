package nl.cyrofen.locker;

import java.net.InetAddress;
import java.net.UnknownHostException;

import nl.cyrofen.procinfo.ProcessInfo;

/**
 * Defines the lock and its contents
 *
 * This class defines the contents of an Aggregation lock.
 */
public class Lock {
  /**
   * Defines the prefix for the name of the lock record.
   */
  public static final String LOCK_PREFIX = "lock.";

  /**
   * Holds the name of the lock record.
   */
  private String d_name = new String("");

  /**
   * Holds the PID of the lock record.
   */
  private int d_pid = 0;

  /**
   * Holds the time in millis of the lock record.
   */
  private long d_millis = 0;

  /**
   * Defines the current hashcode for this instance of a Lock.
   */
  private int d_hashCode = 0;

  /**
   * Defines the actual hostname on which the process is running for the current
   * lock.
   */
  private String d_hostname = "127.0.0.1";

  /**
   * Shared by all locks; after a lookup failure it stays null, so the next constructor call tries
   * again.
   */
  static InetAddress s_here = null;

  private final String LOOPBACK = "127.0.0.1";

  /**
   * Default constructor, sets default values to document what is to be expected.
   */
  Lock() {
    // Equal only to other blank locks; used as a start value that no real lock matches.
    this("", 0, 0);
  }


  /**
   * Creates a lock for the given name, process ID and time on the local host.
   *
   * @param name  The name of the lock
   * @param pid   The process ID for the lock
   * @param millis  The time of the lock in millis
   */
  public Lock(String name, int pid, long millis) {
    if( s_here == null)
    try {
     s_here = InetAddress.getLocalHost();
    } catch(UnknownHostException uhe) {
     s_here = null;
     // next re-use of this will see null again
    }
    // Always true for a new instance, so the host name is set whenever the local host is known;
    // otherwise the loopback address is kept.
    if(s_here != null && d_hostname.equals(LOOPBACK) ) {
      d_hostname = s_here.getHostName();
    }
    d_name = name;
    d_pid = pid;
    d_millis = millis;

    // Maintain a quick hashcode. This will be calculated using the
    // name, the PID and the time of the lock.
    d_hashCode = d_name.hashCode() + d_pid;
    // The truncation is actually intended. We do not need the exact
    // hashcode, we just need a "good" hashcode to improve performance for
    // e.g. hashtables.
    d_hashCode += d_millis;
  }

  /**
   * Used to set the host of a lock that was read back, since the constructor always fills in the
   * local host.
   */
  Lock hostname(String hostname) {
    d_hostname = hostname;
    return this;
  }


  /**
   * Returns the String type instance of the name property for this lock.
   *
   * @return The <code>String</code> value for the name property of this lock.
   */
  public String getName() {
    return d_name;
  }


  /**
   * Returns the Integer value of the PID property for this lock.
   *
   * @return The <code>int</code> value for the process ID property of this lock.
   */
  public int getPID() {
    return d_pid;
  }


  /**
   * Returns the long type instance of the time lock property for this lock.
   *
   * @return The <code>long</code> value for the time property of this lock in
   *   milliseconds.
   */
  public long getMillis() {
    return d_millis;
  }


  /**
   * Returns the <code>String</code> instance for the hostname on which the lock
   * is taken.
   *
   * @return The <code>String</code> instance for the hostname on which the lock
   * is taken
   */
  public String getHostname() {
    return d_hostname;
  }

  /**
   * Validates whether the 2 specified locks are the same. This check is done
   * based on the name, the PID and the time of the lock.
   *
   * @param pe Defines the input lock to check for equality
   * @return <code>true</code> iff the 2 instances correspond to the same lock
   */
  public boolean equals(Object pe) {
    // Ensure the object is a Lock and compare
    return pe != null && pe.getClass().equals(this.getClass())
        && ((Lock) pe).getName().equals(this.d_name)
        && ((Lock) pe).getPID() == d_pid
        && ((Lock) pe).getMillis() == d_millis;
  }


  /**
   * Returns the hashcode of the current instance.
   * The hashcode is calculated based on the hashcodes of the different properties.
   *
   * @return A hashcode value for this instance.
   */
  public int hashCode() {
    // Computed once in the constructor; hostname() does not change it, and the host is not part of
    // equals either.
    return d_hashCode;
  }


  /**
   * Returns the text representation for this object.
   *
   * @return Generates a text representation for this instance. It displays the
   * <code>getName()</code> and the <code>getPID()</code> methods.
   */
  public String toString() {
    return d_name + "(PID=" + d_pid + ")";
  }


  /**
   * Checks whether the existing lock is valid. This is done by checking
   * whether the process is still alive and (when it is) the inputLock
   * object actually belongs to the process that corresponds to the current
   * lock.
   *
   * @param lockForCurrentRun Defines the current lock for this run
   *
   * @return <code>true</code> iff the current instance is still in effect with
   * the PID of an existing Java process, or belongs to another host.
   */
  public boolean isValid(Lock lockForCurrentRun) {
    // The reason is built up but never returned or logged.
    String reason = "valid";
    boolean valid = false;

    // Compare hostnames to see whether the process has to be on the current host.
    if (!this.getHostname().equals(lockForCurrentRun.getHostname())) {
      // assume the fact that the hostname does not correspond will cause
      // the lock to be valid as we cannot cope with information about other hosts
      return true;
    }

    // Hostnames are the same, as we can only verify locking against a PID on
    // the current host
    if (!ProcessInfo.isProcessIDValid(this.getPID())) {
      reason = "ProcessID " + this.getPID() + " does not exist (anymore).";
    } else if ((this.getPID() == lockForCurrentRun.getPID())
        && (!this.getName().toUpperCase().equals(lockForCurrentRun.getName().toUpperCase()))) {
        reason = "Mismatch on GEM names [" + this.getName() + ","
          + lockForCurrentRun.getName() + "] for ProcessID " + this.getPID();
    } else if (!ProcessInfo.isJavaProcess(this.getPID())) {
      reason = "ProcessID " + this.getPID() + " does not belong to a Java process.";
    } else {
      valid = true;
    }

    // A lock from another host always counts as valid, so it can only be cleared from that host.
    return valid;
  }

}
