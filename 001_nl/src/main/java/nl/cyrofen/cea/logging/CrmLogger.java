package nl.cyrofen.cea.logging;

import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;

/**
 * Logger that prefixes each entry with the UTC time and a context prefix
 * built from the application properties and the calling line number.
 * 
 */

public class CrmLogger implements LogSink {

  /** The default LogSink to send output to */
  LogSink d_log;

  /**
   * Level tags placed right before the message text, one per severity.
   */
  static String s_ms = "S0:";

  static String s_ws = "S4:";

  static String s_es = "S8:";

  static String s_ss = "S16:";

  static String s_fs = "S32:";

  /** The date formatter to convert current time to a more readable format. */
  static SimpleDateFormat s_formatter = new SimpleDateFormat(
      "'<'yyyyMMdd HH:mm:ss 'utc>'");
  static {
    s_formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
  }

  /** The attributes of the current context of the log operation. */
  private Properties d_properties = new Properties();

  /**
   * Creates a logger writing to log with the given application properties and
   * logs a creation message.
   */
  public CrmLogger(LogSink log, Properties application) {
    d_log = log;

    d_properties = application;

    message("Created CrmLogger object. Product: "
        + application.getProperty("applicationname", "unknown.app")
        + " Version: "
        + application.getProperty("applicationversion", "X.X.X")
        + " Builddate: "
        + application.getProperty("builddate", "YYMMDD:HHMMSS")
        + " Local time: " + new java.util.Date().toString());
  }

  /**
   * Utility constructor of useful stream type.
   */
  public CrmLogger(PrintStream out, Properties application) {
    this(new SimpleLogger(out, true), application);
  }

  /**
   * Utility constructor of useful stream type.
   */
  public CrmLogger(OutputStream out, Properties application) {
    this(new PrintStream(out), application);
  }

  /**
   * helper protected constructor to allow subclass creation with other logger
   * and prefix.
   */
  protected CrmLogger(LogSink log, String prefix) {
    // The prefix is ignored, and d_properties stays an empty Properties until properties() is
    // called.
    d_log = log;
  }

  /** Gets the current time and formats it correctly */
  protected String getTime() {
    synchronized (s_formatter) {
      return s_formatter.format(new java.util.Date());
    }
  }

  /** Returns the line number of the stack frame at the given depth. */
  protected int getLineNumber(int depth) {
    Throwable after = new Throwable();
    StackTraceElement[] stackTraceElements = after.fillInStackTrace().getStackTrace();
    // Depth counts frames from this method: 1 is its caller, 2 the caller's caller, i.e. the code
    // that called a log method.
    return stackTraceElements[depth].getLineNumber();
  }

  /**
   * This function returns a prefix based on the current line number and context
   * information
   */
  protected String makePrefix(int linenumber) {

    // The context attributes, default or custom
    String result = null;

    // The line number to use
    String line = "";

    // Build up the prefix
    result = " P" + d_properties.getProperty("applicationid");
    result += "M" + d_properties.getProperty("id");
    result += "V" + d_properties.getProperty("version");

    line = String.valueOf(linenumber);

    result += "L" + line;
    result += "A7";

    return result;
  }

  /**
   * Replaces the properties of this object by new properties defaulting to
   * the given ones. Private for now.
   */
  private LogSink properties(Properties properties) {
    // Wraps the given properties as defaults, so later changes to the original show through.
    d_properties = new Properties(properties);
    return this;
  }

  /**
   * Creates a logger to be used in a local context.
   */
  public LogSink getLocalLogSink(Object properties) {
    String prefix;
    Properties local = d_properties;
    try {
      // Only the returned logger gets the given properties; those of this logger stay.
      local = (Properties) properties;
      prefix = makePrefix(getLineNumber(1));
    } catch (ClassCastException cce) {
      // Non-Properties arguments end up here; the prefix is computed but not used by the new
      // logger.
      prefix = String.valueOf(properties);
    }

    return new CrmLogger(d_log, prefix).properties(local);
  }

  /**
   * logs message.
   */
  public void message(String message) {
    // write the time and context prefix first, then the message itself
    d_log.writeFragment(getTime() + makePrefix(getLineNumber(2)) + s_ms);

    // The prefix is a fragment and the message completes the line, so the two writes must stay in
    // this order.
    d_log.message(message);
  }

  /**
   * logs warning to stream.
   */
  public void warning(String warning) {

    d_log.writeFragment(getTime() + makePrefix(getLineNumber(2)) + s_ws);
    d_log.warning(warning);
  }

  /**
   * logs error to stream.
   */
  public void error(String error) {

    d_log.writeFragment(getTime() + makePrefix(getLineNumber(2)) + s_es);
    d_log.error(error);
  }

  /**
   * logs severe error to stream.
   */
  public void severe(String severe) {

    d_log.writeFragment(getTime() + makePrefix(getLineNumber(2)) + s_ss);
    d_log.severe(severe);
  }

  /**
   * logs fatal error to stream.
   */
  public void fatal(String fatal) {

    d_log.writeFragment(getTime() + makePrefix(getLineNumber(2)) + s_fs);
    d_log.fatal(fatal);
  }

  /**
   * writes fragment to stream.
   */
  public void writeFragment(String fragment) {
    d_log.writeFragment(fragment);
  }

  /**
   * logs a stacktrace.
   */
  public void printStackTrace(Throwable throwable) {

    // Stack traces use the severe tag.
    d_log.writeFragment(getTime() + makePrefix(getLineNumber(2)) + s_ss);
    d_log.printStackTrace(throwable);
  }
}
