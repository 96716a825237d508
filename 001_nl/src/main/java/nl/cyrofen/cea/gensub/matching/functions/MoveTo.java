package nl.cyrofen.cea.gensub.matching.functions;

import java.util.Map;

import nl.cyrofen.cea.gensub.matching.interpreter.Incarnation;
import nl.cyrofen.cea.gensub.matching.interpreter.Interpreter;
import nl.cyrofen.cea.gensub.matching.interpreter.InterpreterFunction;
import nl.cyrofen.cea.gensub.matching.interpreter.State;
import nl.cyrofen.cea.gensub.matching.syntax.SyntaxFunction;

/**
 * Move the incarnation from the current state to the named state.
 * The first parameter is the state name. The other parameters name
 * keys that are applied to the incarnation.
 * <p/>
 * If the state name does not point to a known state then the incarnation
 * still gets the keys.
 */
public class MoveTo
        extends FunctionBase
        implements InterpreterFunction, SyntaxFunction {

    public boolean checkParameterCount(int count) {
        return count >= 1;
    }

    public Object run(Interpreter.Stack datastack, int parametercount,
                      Incarnation incarnation, Interpreter visitor) {
        // The state name is on top of the stack and each key name is below it.
        String statename = asString(datastack.pop());
        while (parametercount > 1) {
            String keyname = asString(datastack.pop());
            // Unknown key names are skipped without error.
            Map key = visitor.getKey(keyname);
            if (key != null) {
                incarnation.applyKey(key);
            }
            // Keys are applied before the move, even if the state turns out to be unknown.
            parametercount--;
        }
        State oldstate = visitor.getCurrentState();
        State newstate = visitor.getState(statename);
        if (newstate != null) {
            // The incarnation is moved out of the state being run now, so the visitor is told of
            // the target state.
            oldstate.remove(incarnation);
            newstate.add(incarnation);
            visitor.addMovedToState(newstate);
        }
        // The name is returned even when no state matched it.
        return statename;
    }

}
