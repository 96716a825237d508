/*
 * Joins any number of popped values into one string, writes it to the interpreter log and returns
 * it.
 */
package nl.cyrofen.cea.gensub.matching.functions;

import nl.cyrofen.cea.gensub.matching.interpreter.Incarnation;
import nl.cyrofen.cea.gensub.matching.interpreter.Interpreter;
import nl.cyrofen.cea.gensub.matching.interpreter.InterpreterFunction;
import nl.cyrofen.cea.gensub.matching.syntax.SyntaxFunction;
import nl.cyrofen.cea.logging.LogSink;

/**
 * Print values.
 */
public class Print
  implements InterpreterFunction, SyntaxFunction {
  
    public boolean checkParameterCount(int count) {
        // Zero parameters are allowed, which logs "print:" and returns "".
        return count >= 0;
    }
    
    public Object run(Interpreter.Stack datastack, int parametercount,
						Incarnation incarnation, Interpreter visitor) {
        String result = "";
        while (parametercount > 0) {
            // Values are appended in pop order, top of stack first, with no separator between
            // them. A null appears as "<null>".
            Object param = datastack.pop();
            if (param == null)
                result = result+"<null>";
            else
                result = result+param.toString();
            parametercount--;
        }
        LogSink log = visitor.getLogSink();
        // Only the logged text carries the "print:" prefix. The returned value does not.
        log.message("print:"+result);
        return result;
    }

}
