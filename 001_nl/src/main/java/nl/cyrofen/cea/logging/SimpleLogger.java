/*
 * Writes log output to the PrintStream given at construction. Each level method prints its text as
 * one line and then calls doFlush, so the levels differ only in name.
 */
package nl.cyrofen.cea.logging;

import java.io.PrintStream;

public class SimpleLogger implements LogSink {

    final PrintStream d_out;

    /**
     * Off unless the two-argument constructor sets it. When it is on, each line-writing method
     * flushes the stream right after printing.
     */
    boolean d_needflush = false;

    public SimpleLogger(PrintStream os) {
        d_out = os;
    }

    public SimpleLogger(PrintStream os, boolean needflush) {
    	this(os) ;
    	d_needflush = needflush ;
    }

    protected final void doFlush() {
    	if (d_needflush) {
    		d_out.flush();
    	}
    }

    public LogSink getLocalLogSink(Object obj) { return this ;}

    /**
     * Prints without a line end and without flushing, so pieces build up a line that a later level
     * call completes.
     */
    public void writeFragment(String messageFragment) {
    	d_out.print(messageFragment);
    }

    public void message(String message) {
        d_out.println(message);
        doFlush();
    }

    public void warning(String warning) {
        d_out.println(warning);
        doFlush();
    }

    public void error(String error) {
        d_out.println(error);
        doFlush();
    }

    public void severe(String severe) {
        d_out.println(severe);
        doFlush();
    }

    public void fatal(String fatal) {
        d_out.println(fatal);
        doFlush();
    }

    /**
     * Unlike the level methods, this does not call doFlush.
     */
    public void printStackTrace(Throwable aThrowable) {
        aThrowable.printStackTrace(d_out);
    }
}
