/*
 * Interpreter function that looks up a property by name through the interpreter and returns it.
 * When the lookup yields null, it returns an optional default taken from the stack instead.
 */
package nl.cyrofen.cea.gensub.matching.functions;

import nl.cyrofen.cea.gensub.matching.interpreter.Incarnation;
import nl.cyrofen.cea.gensub.matching.interpreter.Interpreter;
import nl.cyrofen.cea.gensub.matching.interpreter.InterpreterFunction;
import nl.cyrofen.cea.gensub.matching.syntax.SyntaxFunction;

public class GetIniProperty extends FunctionBase implements InterpreterFunction, SyntaxFunction {

    public boolean checkParameterCount(int count) {
        // The non-short-circuit | gives the same result as || here because both sides are plain
        // comparisons.
        return 1 == count | 2 == count;
    }

    public Object run(Interpreter.Stack datastack, int parametercount, Incarnation incarnation, Interpreter visitor) {
        String propertyname = asString(datastack.pop());
        Object propertydefault = null;
        if (parametercount == 2) {
            propertydefault = datastack.pop();
        }
        Object result = visitor.getProperty(propertyname);
        // With one parameter the default stays null, so a missing property returns null.
        if (result == null) {
            result = propertydefault;
        }
        return result;
    }

}
