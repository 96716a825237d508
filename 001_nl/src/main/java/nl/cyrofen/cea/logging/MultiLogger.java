package nl.cyrofen.cea.logging;

import java.io.PrintStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Logger fanning out input to set of registered logsinks.
 * 
 */
public class MultiLogger implements LogSink, StreamListener {

  // Streams fan to AudibleStream
  final AudibleStream d_audible = new AudibleStream(this);

  // Stream mimicing data to be logged.
  final PrintStream d_out = new PrintStream(d_audible);

  // set of logsinks to which data is to be written.
  final Collection d_sinks = new HashSet();

  /**
   * Adds log sink l.
   * 
   * @param l the LogSink to be added.
   */
  public void addLogSink(LogSink l) {
    d_sinks.add(l);
  }

  /**
   * Removes log sink l.
   * 
   * @param l the LogSink to be removed.
   */
  public void removeLogSink(LogSink l) {
    d_sinks.remove(l);
  }

  /**
   * A multilogger acts as logsink itself.
   * 
   * @return this MultiLogger, to be used in a local context.
   */
  public LogSink getLocalLogSink(Object properties) {
    return this;
  }

  /**
   * Logs message input to all log sinks.
   */
  public void message(String message) {
    for (Iterator i = d_sinks.iterator(); i.hasNext();) {
      LogSink ls = (LogSink) i.next();
      ls.message(message);
    }
  }

  /**
   * Logs warning input to all log sinks.
   */
  public void warning(String warning) {
    for (Iterator i = d_sinks.iterator(); i.hasNext();) {
      LogSink ls = (LogSink) i.next();
      ls.warning(warning);
    }
  }

  /**
   * Logs error input to all log sinks.
   */
  public void error(String error) {
    for (Iterator i = d_sinks.iterator(); i.hasNext();) {
      LogSink ls = (LogSink) i.next();
      ls.error(error);
    }
  }

  /**
   * Logs serious error input to all log sinks.
   */
  public void severe(String severe) {
    for (Iterator i = d_sinks.iterator(); i.hasNext();) {
      LogSink ls = (LogSink) i.next();
      ls.severe(severe);
    }
  }

  /**
   * Logs fatal error input to all log sinks.
   */
  public void fatal(String fatal) {
    for (Iterator i = d_sinks.iterator(); i.hasNext();) {
      LogSink ls = (LogSink) i.next();
      ls.fatal(fatal);
    }
  }

  // Part of AudibleStream listener implementation
  public void append(AudibleStream source, String s) {
    // Data written through d_out reaches the sinks here only when the stream is flushed.
    for (Iterator i = d_sinks.iterator(); i.hasNext();) {
      LogSink ls = (LogSink) i.next();
      ls.writeFragment(s);
    }

  }

  // Part of AudibleStream listener implementation
  public void close(AudibleStream source) {

  }

  /**
   * Unsupported method.
   * 
   * @throws UnsupportedOperationException always.
   */
  public void writeFragment(String fragment) {
    // Callers get fragments only from d_out, through append, never by calling this.
    throw new UnsupportedOperationException(
        "writeFragment() can not be used outside the logging category");
  }

  /**
   * Logs stacktrace.
   */
  public void printStackTrace(Throwable throwable) {
    for (Iterator i = d_sinks.iterator(); i.hasNext();) {
      LogSink ls = (LogSink) i.next();
      ls.printStackTrace(throwable);
    }

  }
}
