/*
 * Subtracts the other parameters from the top-of-stack value and returns the result as a Long.
 */
package nl.cyrofen.cea.gensub.matching.functions;

import nl.cyrofen.cea.gensub.matching.interpreter.Incarnation;
import nl.cyrofen.cea.gensub.matching.interpreter.Interpreter;
import nl.cyrofen.cea.gensub.matching.interpreter.InterpreterFunction;
import nl.cyrofen.cea.gensub.matching.syntax.SyntaxFunction;

/**
 * Subtract values: the remaining values are subtracted from the first
 * value popped from the stack.
 */
public class Minus
        extends FunctionBase
        implements InterpreterFunction, SyntaxFunction {

    public boolean checkParameterCount(int count) {
        return count > 1;
    }

    public Object run(Interpreter.Stack datastack, int parametercount,
                      Incarnation incarnation, Interpreter visitor) {

        long result = 0;
        // The first value popped is the one subtracted from. With three parameters that pop as 10,
        // 3 and 2, the loop gives 10-3-2 = 5. long overflow wraps without any error.
        result = asLong(datastack.pop());
        for (int index = 1; index < parametercount; index++) {
            result = result - asLong(datastack.pop());
        }
        return new Long(result);
    }

}
