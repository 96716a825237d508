package nl.cyrofen.cea.logging;

/** Main logging channel *. */
public final class MainLogger {

  /** Constructor hidden... */
  private MainLogger() {
  }

  /** Sink were the messages go to ***. */
  private static LogSink s_out = new SimpleLogger(System.out);

  /**
   * Tells a real target from the default, so setTargetIfNotSet does not replace a sink set
   * earlier.
   */
  private static boolean s_isset = false;

  /**
   * Sets the output sink for messages in the main logging channel.
   */
  public static LogSink setTarget(LogSink out) {
    // Static and unsynchronised; targets should be set before logging begins on other threads.
    s_out = out;
    s_isset = true;
    return out;
  }

  /**
   * Sets the output sink if none is set yet or returns current target if set.
   */
  public static LogSink setTargetIfNotSet(LogSink out) {
    // Returns the sink that stays in use, which may not be the one passed in.
    return s_isset ? s_out : setTarget(out);
  }

  /**
   * Resets output to the default.
   */
  public static void resetDefaultTarget() {
    s_out = new SimpleLogger(System.out);
    s_isset = false;
  }

  /**
   * Writes simple message to sink.
   */
  public static void message(String message) {
    s_out.message(message);
  }

  public static void warning(String message) {
    s_out.warning(message);
  }

  public static void error(String message) {
    s_out.error(message);
  }

  public static void severe(String message) {
    s_out.severe(message);
  }

  public static void fatal(String message) {
    s_out.fatal(message);
  }

  public static void printStackTrace(Throwable throwable) {
    s_out.printStackTrace(throwable);
  }
}
