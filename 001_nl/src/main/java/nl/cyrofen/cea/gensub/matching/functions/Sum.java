/*
 * Adds two or more popped values as longs. The result is a Date when the top value is a Date, and
 * a Long otherwise.
 */
package nl.cyrofen.cea.gensub.matching.functions;

import java.util.Date;

import nl.cyrofen.cea.gensub.matching.interpreter.Incarnation;
import nl.cyrofen.cea.gensub.matching.interpreter.Interpreter;
import nl.cyrofen.cea.gensub.matching.interpreter.InterpreterFunction;
import nl.cyrofen.cea.gensub.matching.syntax.SyntaxFunction;

/**
 * Sum values.
 * If the parameter stack top is a Date, return a Date
 */
public class Sum
        extends FunctionBase
        implements InterpreterFunction, SyntaxFunction {

    public boolean checkParameterCount(int count) {
        return count > 1;
    }

    public Object run(Interpreter.Stack datastack, int parametercount,
                      Incarnation incarnation, Interpreter visitor) {

        long result = 0;
        boolean date = false;
        // The check peeks before anything is popped, so only the top parameter decides the result
        // type. A Date lower down the stack still gives a Long.
        if (datastack.peek() instanceof Date) {
            date = true;
        }
        for (int index = 0; index < parametercount; index++) {
            // Every value goes through asLong. long overflow wraps without any error.
            result = result + asLong(datastack.pop());
        }
        if (date) {
            // The total is used as milliseconds since the epoch for the new Date.
            return new Date(result);
        } else {
            return new Long(result);
        }       
    }

}
