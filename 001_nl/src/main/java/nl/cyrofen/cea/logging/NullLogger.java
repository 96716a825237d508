/*
 * Discards all log output: every method has an empty body, and getLocalLogSink returns this same
 * instance, so callers can log without checking for a sink.
 */
package nl.cyrofen.cea.logging;

 public class NullLogger implements LogSink {

    public LogSink  getLocalLogSink(Object obj) { return this ;}
    public void     message(String message) {};
    public void     warning(String message) {};
    public void     error(String message) {};
    public void     severe(String message) {};
    public void     fatal(String message) {};
    public void     writeFragment(String fragment) {};
    public void     printStackTrace(Throwable aThrowable) {};
}
