/*
 * Interpreter function that empties a named interpreter table, the "default" table when called
 * without arguments, and returns an empty string in every case.
 */
package nl.cyrofen.cea.gensub.matching.functions;

import java.util.Map;

import nl.cyrofen.cea.gensub.matching.interpreter.Incarnation;
import nl.cyrofen.cea.gensub.matching.interpreter.Interpreter;
import nl.cyrofen.cea.gensub.matching.interpreter.InterpreterFunction;
import nl.cyrofen.cea.gensub.matching.syntax.SyntaxFunction;

public class ForgetAll
extends FunctionBase
implements InterpreterFunction, SyntaxFunction {

    public ForgetAll () {
    }

    public boolean checkParameterCount (int count) {
        return (count == 0 || count == 1);
    }

    public Object run (Interpreter.Stack datastack,int parametercount,Incarnation incarnation,Interpreter visitor) {
        Object table = parametercount == 1 ? datastack.pop () : "default";
        Map map = visitor.getTable (String.valueOf (table));

        // When getTable yields null, nothing is cleared and the call still succeeds.
        if (map != null) {
            map.clear ();
        }

        return "";
    }
}
