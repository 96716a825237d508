/*
 * Lower-cases the text form of one popped value.
 */
package nl.cyrofen.cea.gensub.matching.functions;

import nl.cyrofen.cea.gensub.matching.interpreter.Incarnation;
import nl.cyrofen.cea.gensub.matching.interpreter.Interpreter;
import nl.cyrofen.cea.gensub.matching.interpreter.InterpreterFunction;
import nl.cyrofen.cea.gensub.matching.syntax.SyntaxFunction;

public class Lowercase
  implements InterpreterFunction, SyntaxFunction {

    public boolean checkParameterCount(int count) {
        return count == 1;
    }

    public Object run(Interpreter.Stack datastack, int parametercount,
					Incarnation incarnation, Interpreter visitor) {
        Object result = datastack.pop();
        // A non-String value is turned into text first, so a Long 42 gives "42". null stays null
        // and does not become "null". Lower-casing uses the default locale.
        return result == null ? null : String.valueOf(result).toLowerCase();
    }

}
