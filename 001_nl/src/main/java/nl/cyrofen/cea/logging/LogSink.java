package nl.cyrofen.cea.logging;

/**
 * Destination of log output; every logger implements it and every component logs through it.
 */
public interface LogSink {

    /** Returns the sink a component logs to, given the properties of that component's CrmCat. */
    LogSink getLocalLogSink(Object properties);

    void message(String message);

    void warning(String message);

    void error(String message);

    void severe(String message);

    void fatal(String message);

    /** Writes text without ending the line. */
    void writeFragment(String fragment);

    void printStackTrace(Throwable throwable);
}
