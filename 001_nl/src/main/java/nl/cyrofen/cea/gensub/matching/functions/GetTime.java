package nl.cyrofen.cea.gensub.matching.functions;

import java.util.Date;

import nl.cyrofen.cea.gensub.matching.interpreter.Incarnation;
import nl.cyrofen.cea.gensub.matching.interpreter.Interpreter;
import nl.cyrofen.cea.gensub.matching.interpreter.InterpreterFunction;
import nl.cyrofen.cea.gensub.matching.syntax.SyntaxFunction;

/**
 * Return a time stamp of now().
 **/
public class GetTime
  extends FunctionBase
  implements InterpreterFunction, SyntaxFunction {

    /**
     * Any number of arguments is accepted, and run never pops them, so they are left on the data
     * stack.
     */
    public boolean checkParameterCount(int count) {
        return true;
    }
    /**
     Return the current time.
     *@param datastack The interpreter's data stack.
     *@param parametercount The number of the top elements on the data stack
     * which are to be used as arguments in the call to a function, or any other
     * operation that requires parameters and returns something to the data stack.
     *@param incarnation The incarnation that is handled by the Interpreter
     * @param visitor the interpreter with the state as I am leaving it.
     */

    public Object run(Interpreter.Stack datastack, int parametercount,
        Incarnation incarnation, Interpreter visitor) {
        // A new Date is made on each call, so two calls in one rule can give different times, to
        // the millisecond.
        return new Date();
    }

}
