/*
 * Upper-cases the single argument popped from the interpreter's data stack, using its string form.
 */
package nl.cyrofen.cea.gensub.matching.functions;

import nl.cyrofen.cea.gensub.matching.interpreter.Incarnation;
import nl.cyrofen.cea.gensub.matching.interpreter.Interpreter;
import nl.cyrofen.cea.gensub.matching.interpreter.InterpreterFunction;
import nl.cyrofen.cea.gensub.matching.syntax.SyntaxFunction;

/**
 * transforms all characters in string to uppercase.<p>
 *
 * Syntax: UPPERCASE(string)
 *
 * Signals: -
 *
 * Calls: -
 *
 */
public class Uppercase implements InterpreterFunction, SyntaxFunction {

    /* (non-Javadoc)
     * @see nl.cyrofen.cea.gensub.matching.syntax.SyntaxFunction#checkParameterCount(int)
     */
    public boolean checkParameterCount(int count) {
        // Exactly one argument is allowed, so run pops once and never reads parametercount.
        return (count == 1);
    } //checkParameterCount

    /* (non-Javadoc)
     * @see nl.cyrofen.cea.gensub.matching.interpreter.InterpreterFunction#run(nl.cyrofen.cea.gensub.matching.interpreter.Interpreter.Stack, int, nl.cyrofen.cea.gensub.matching.interpreter.Incarnation, nl.cyrofen.cea.gensub.matching.interpreter.Interpreter)
     */
    public Object run(Interpreter.Stack datastack, int parametercount,
                      Incarnation incarnation, Interpreter visitor) {
        Object result = datastack.pop();
        // A null argument stays null rather than becoming a string. The no-argument toUpperCase
        // uses the default locale, so some letters can map differently between locales.
        return ( (result == null) ? null : String.valueOf(result).toUpperCase());
    } //run

} //Uppercase
