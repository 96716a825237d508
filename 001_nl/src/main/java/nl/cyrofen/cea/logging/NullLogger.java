package nl.cyrofen.cea.logging;

 /**
  * Sink that discards every message and stack trace, so callers can log without checking for a
  * missing sink.
  */
 public class NullLogger implements LogSink {

    public LogSink  getLocalLogSink(Object obj) { return this ;}
    public void     message(String xx) {};
    public void     warning(String xx) {};
    public void     error(String xx) {};
    public void     severe(String xx) {};
    public void     fatal(String xx) {};
    public void     writeFragment(String xxx) {};
    public void     printStackTrace(Throwable aThrowable) {};
}
