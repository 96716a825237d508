/*
 * Interpreter function that places a copy of the current incarnation, with optional keys applied,
 * into a named state and records that state as moved to.
 */
package nl.cyrofen.cea.gensub.matching.functions;

import java.util.Map;

import nl.cyrofen.cea.gensub.matching.interpreter.Incarnation;
import nl.cyrofen.cea.gensub.matching.interpreter.Interpreter;
import nl.cyrofen.cea.gensub.matching.interpreter.InterpreterFunction;
import nl.cyrofen.cea.gensub.matching.interpreter.State;
import nl.cyrofen.cea.gensub.matching.syntax.SyntaxFunction;

public class CopyTo
extends FunctionBase
implements InterpreterFunction,SyntaxFunction {

    public CopyTo () {
    }

    public boolean checkParameterCount (int count) {
        return (count >= 1);
    }

    public Object run (Interpreter.Stack datastack,int parametercount,Incarnation incarnation,Interpreter visitor) {
        // The keys are applied to a new Incarnation built from the current one, not to the one
        // passed in.
        incarnation = new Incarnation (incarnation);
        // The state name is popped first; each of the remaining parametercount-1 values names a
        // key, and names the interpreter does not know are skipped.
        String statename = asString (datastack.pop ());
        for(;parametercount > 1;parametercount--) {
            String keyname = asString (datastack.pop ());
            Map key = visitor.getKey (keyname);
            if (key != null) {
                incarnation.applyKey (key);
            }
        }

        State newstate = visitor.getState (statename);
        // An unknown state name adds nothing, but the name is still returned.
        if (newstate != null) {

            newstate.add (incarnation);
            visitor.addMovedToState (newstate);

        }
        return statename;
    }
}
