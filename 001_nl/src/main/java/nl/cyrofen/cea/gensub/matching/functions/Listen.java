/*
 * Registers a listener on a named event of the current incarnation and returns that listener. Any
 * failure is logged and turned into a RuntimeException.
 */
package nl.cyrofen.cea.gensub.matching.functions;

import nl.cyrofen.cea.gensub.matching.PlatformEvent;
import nl.cyrofen.cea.gensub.matching.interpreter.Incarnation;
import nl.cyrofen.cea.gensub.matching.interpreter.Interpreter;
import nl.cyrofen.cea.gensub.matching.interpreter.InterpreterFunction;
import nl.cyrofen.cea.gensub.matching.listeners.PlatformEventListener;
import nl.cyrofen.cea.gensub.matching.syntax.SyntaxFunction;

/**
 * Tell a subject to listen to me
 **/
public class Listen
  implements InterpreterFunction, SyntaxFunction {

    public boolean checkParameterCount(int count) {
        return count == 2;
    }

    public Object run(Interpreter.Stack datastack, int parametercount,
					Incarnation incarnation, Interpreter visitor) {
        String eventname = null;
        PlatformEvent event = null;
        PlatformEventListener listener = null;
        try {
	    // The listener must be on top of the stack, with the event name below it.
	    listener = (PlatformEventListener)datastack.pop();
	    eventname = (String)datastack.pop();
            event = incarnation.getEvent(eventname);
            listener.hear(event, incarnation);
            // Returns the listener itself, the same kind of object StopListening pops and
            // finishes.
            return listener;
        } catch (Exception cce) {
            // listener is still null only when the first pop or cast failed. Failures in getEvent
            // or hear skip this extra message. The original exception reaches only the log,
            // because the new RuntimeException does not carry it as a cause.
            if (listener == null)
                visitor.getLogSink().fatal("The listener is undefined");
            visitor.getLogSink().printStackTrace(cce);
            throw new RuntimeException("Fatal error in Listen");
        }
        
    }

}
