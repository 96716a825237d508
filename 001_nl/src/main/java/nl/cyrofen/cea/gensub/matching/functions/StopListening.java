/*
 * Pops a listener, tells it to finish and returns it. A value of the wrong type is logged and
 * becomes a RuntimeException.
 */
package nl.cyrofen.cea.gensub.matching.functions;

import nl.cyrofen.cea.gensub.matching.interpreter.Incarnation;
import nl.cyrofen.cea.gensub.matching.interpreter.Interpreter;
import nl.cyrofen.cea.gensub.matching.interpreter.InterpreterFunction;
import nl.cyrofen.cea.gensub.matching.listeners.PlatformEventListener;
import nl.cyrofen.cea.gensub.matching.syntax.SyntaxFunction;

/**
 * Tell a listener to finish listening.
 **/
public class StopListening
  implements InterpreterFunction, SyntaxFunction {
    
    public boolean checkParameterCount(int count) {
        return count == 1;
    }
    
    public Object run(Interpreter.Stack datastack, int parametercount,
					Incarnation incarnation, Interpreter visitor) {
        PlatformEventListener listener = null;
        try {
            // A null value passes the cast, so finish() on it throws NullPointerException, which
            // is not caught here.
            listener = (PlatformEventListener)datastack.pop();
            listener.finish();
            return listener;
        } catch (ClassCastException cce) {
            visitor.getLogSink().printStackTrace(cce);
            throw new RuntimeException("Fatal error in StopListening");
        }
        
    }
    
}
