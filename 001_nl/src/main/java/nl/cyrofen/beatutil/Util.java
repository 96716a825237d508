package nl.cyrofen.beatutil;

/**
 * Debug switch and time unit conversions shared by the aggregation and consolidation runs.
 */
public class Util
{
  private static final int MILLIS_IN_SEC = 1000;
  private static final int SECS_IN_MIN = 60;
  private static final int MINS_IN_HOUR = 60;

  /**
   * Static, so one switch serves every thread and run in the JVM.
   */
  private static boolean s_debug = false;

  public static boolean debugging() {
    return s_debug;
  }

  public static void setDebug(boolean debug) {
    s_debug = debug;
  }

  /**
   * Prints the message to the standard output, only when debugging is on.
   */
  public static void debug(String message) {
    if (s_debug) System.out.println(message);
  }

  public static int millisToSecs(int millis) {
    // Integer division truncates toward zero: 1999 gives 1 and -1999 gives -1.
    return millis / MILLIS_IN_SEC;
  }

  public static int secsToMillis(int secs) {
    return secs * MILLIS_IN_SEC;
  }

  public static int minuteToMillis(int mins) {
    // Int arithmetic wraps above Integer.MAX_VALUE. Up to 35791 minutes (2,147,460,000 ms) fit.
    return mins * SECS_IN_MIN * MILLIS_IN_SEC;
  }

  public static int hourToMillis(int hours) {
    // Up to 596 hours (2,145,600,000 ms) fit in an int; larger counts need the long form.
    return hours * MINS_IN_HOUR * SECS_IN_MIN * MILLIS_IN_SEC;
  }

  /**
   * The long form, for hour counts since 1970 whose milliseconds do not fit an int.
   */
  public static long hourToMillis(long hours) {
    // hours is a long, so the whole product is computed in long arithmetic.
    return hours * MINS_IN_HOUR * SECS_IN_MIN * MILLIS_IN_SEC;
  }
}
