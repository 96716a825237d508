/*
 * Collects log output in memory. Each level method writes its text and a newline through a
 * PrintWriter into one StringWriter, toString returns everything gathered so far, and reset
 * empties it.
 */
package nl.cyrofen.cea.logging;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Collects all logged messages in a string.
 */

public class StringLogger implements LogSink {

    private StringWriter d_sw = new StringWriter();
    /**
     * The PrintWriter wraps d_sw, so every write lands in the buffer that toString and reset use.
     */
    private PrintWriter d_pw = new PrintWriter(d_sw);

    public void reset() {
        // clear the text collected so far
        StringBuffer b = d_sw.getBuffer();
        // Capacity is never below length, and StringBuffer.delete clamps the end to the length, so
        // this removes the whole content.
        b.delete(0, b.capacity());
    }

    public String toString() {
        return d_sw.toString();
    }

    public LogSink getLocalLogSink(Object obj) {
        return this;
    }

    public void message(String message) {
        d_pw.write(message);
        d_pw.write('\n');
    }

    public void warning(String message) {
        d_pw.write(message);
        d_pw.write('\n');
    }


    public void error(String message) {
        d_pw.write(message);
        d_pw.write('\n');
    }


    public void severe(String message) {
        d_pw.write(message);
        d_pw.write('\n');
    }


    public void fatal(String message) {
        d_pw.write(message);
        d_pw.write('\n');
    }

    /**
     * Adds text without a newline, so callers can build one line in pieces.
     */
    public void writeFragment(String messageFragment) {
    	d_pw.write(messageFragment);
    }

    public void printStackTrace(Throwable aThrowable) {
        aThrowable.printStackTrace(d_pw);
    }
}
