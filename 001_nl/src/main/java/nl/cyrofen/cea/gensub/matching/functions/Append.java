/*
 * Interpreter function that concatenates its two or more arguments as strings, skipping null
 * arguments.
 */
package nl.cyrofen.cea.gensub.matching.functions;

import nl.cyrofen.cea.gensub.matching.interpreter.Incarnation;
import nl.cyrofen.cea.gensub.matching.interpreter.Interpreter;
import nl.cyrofen.cea.gensub.matching.interpreter.InterpreterFunction;
import nl.cyrofen.cea.gensub.matching.syntax.SyntaxFunction;

public class Append extends FunctionBase
implements InterpreterFunction, SyntaxFunction {

    public boolean checkParameterCount(int count) {
        return (count > 1) ;
    }

    public Object run(Interpreter.Stack datastack, int parametercount, Incarnation incarnation, Interpreter visitor) {
        // allnulls stays true only if every popped argument is null; the result is then null
        // rather than an empty string, so Append(null,null) gives null while Append(null,"x")
        // gives "x".
        boolean allnulls = true;
        StringBuffer result = new StringBuffer("");
        // The first argument written is popped first, so Append("a","b") gives "ab".
        for (int index = 0; index < parametercount; index++) {
            Object o = datastack.pop();
            if (o != null) {
                allnulls = false;
                result.append(o);
            }
        }
        return (allnulls) ? null : result.toString();
    }
}
