/*
 * Interpreter function that creates a PlatformEventListener from a simple class name in the
 * listeners package and configures it with the current incarnation and interpreter.
 */
package nl.cyrofen.cea.gensub.matching.functions;

import nl.cyrofen.cea.gensub.matching.interpreter.Incarnation;
import nl.cyrofen.cea.gensub.matching.interpreter.Interpreter;
import nl.cyrofen.cea.gensub.matching.interpreter.InterpreterFunction;
import nl.cyrofen.cea.gensub.matching.listeners.PlatformEventListener;
import nl.cyrofen.cea.gensub.matching.syntax.SyntaxFunction;

public class GetListener implements InterpreterFunction, SyntaxFunction {

    public boolean checkParameterCount(int count) {
        return 1 == count;
    }

    public Object run(Interpreter.Stack datastack, int parametercount, Incarnation incarnation, Interpreter visitor) {
        try {
            String listenername = datastack.pop().toString();
            // Class.newInstance needs an accessible no-argument constructor. A class that is not a
            // PlatformEventListener fails the cast and lands in the catch below.
            PlatformEventListener result = (PlatformEventListener) Class.forName("nl.cyrofen.cea.gensub.matching.listeners." + listenername).newInstance();
            result.configure(incarnation, visitor);
            return result;
        } catch (Exception e) {
            visitor.getLogSink().printStackTrace(e);
            throw new RuntimeException("Fatal error in GetListener");
        }
    }
}
