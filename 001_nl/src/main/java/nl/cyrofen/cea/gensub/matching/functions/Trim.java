/*
 * Returns the first non-blank value among the arguments popped from the interpreter's data stack,
 * trimmed, and pops every argument it was given.
 */
package nl.cyrofen.cea.gensub.matching.functions;

import nl.cyrofen.cea.gensub.matching.interpreter.Incarnation;
import nl.cyrofen.cea.gensub.matching.interpreter.Interpreter;
import nl.cyrofen.cea.gensub.matching.interpreter.InterpreterFunction;
import nl.cyrofen.cea.gensub.matching.syntax.SyntaxFunction;

/**
 * removes all leading or tailing white spaces from String.<p>
 *
 * Syntax: TRIM(string,defaultstring..)
 *
 * Signals: -
 *
 * Calls: -
 *
 */
public class Trim implements InterpreterFunction, SyntaxFunction {

    /* (non-Javadoc)
     * @see nl.cyrofen.cea.gensub.matching.syntax.SyntaxFunction#checkParameterCount(int)
     */
    public boolean checkParameterCount(int count) {
        // One value is required; any extra ones are fallbacks.
        return (count >= 1);
    } //checkParameterCount

    /* (non-Javadoc)
     * @see nl.cyrofen.cea.gensub.matching.interpreter.InterpreterFunction#run(nl.cyrofen.cea.gensub.matching.interpreter.Interpreter.Stack, int, nl.cyrofen.cea.gensub.matching.interpreter.Incarnation, nl.cyrofen.cea.gensub.matching.interpreter.Interpreter)
     */
    public Object run(Interpreter.Stack datastack, int parametercount,
                      Incarnation incarnation, Interpreter visitor) {
        Object result = datastack.pop();
        // A null top value becomes an empty string, so the loop below moves on to the next
        // argument.
        result = ( (result != null) ? String.valueOf(result).trim() : "");
        while ( ( (result == null) || ("".equals(result))) && (--parametercount > 0)) {
            result = datastack.pop();
            // Once parametercount reaches 1, the popped value is the last argument and is returned
            // untrimmed, possibly null.
            if (parametercount > 1) {
                result = ( (result == null) ? "" :
                          String.valueOf(result).trim());
            }
        }
        // Discards the arguments not reached: with three arguments and a non-blank first one, this
        // pops the other two.
        while (--parametercount > 0) {
            datastack.pop();
        }
        return result;
    } //run

} //Trim
