/*
 * Turns the interpreter's debug mode on or off from one popped argument.
 */
package nl.cyrofen.cea.gensub.matching.functions;

import nl.cyrofen.cea.gensub.matching.interpreter.Incarnation;
import nl.cyrofen.cea.gensub.matching.interpreter.Interpreter;
import nl.cyrofen.cea.gensub.matching.interpreter.InterpreterFunction;
import nl.cyrofen.cea.gensub.matching.syntax.SyntaxFunction;

/**
 * Switch the interpreter's debug mode on when the parameter is "on",
 * off otherwise.
 */
public class SetDebugMode 
  extends FunctionBase
  implements InterpreterFunction, SyntaxFunction {
  
    public boolean checkParameterCount(int count) {
        return count == 1;
    }
    
    public Object run(Interpreter.Stack datastack, int parametercount,
						Incarnation incarnation, Interpreter visitor) {
        String mode = asString(datastack.pop());
        // The match is exact and case-sensitive. Only "on" turns debug mode on, and "ON", "yes" or
        // any other text turns it off.
        if (mode.equals("on"))
            visitor.setDebugMode(true);
        else
            visitor.setDebugMode(false);
        // Returns "" in both cases, so the result carries no information about the mode that was
        // set.
        return "";
    }
}
