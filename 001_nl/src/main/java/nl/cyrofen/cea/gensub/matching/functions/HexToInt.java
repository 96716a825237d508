/*
 * Converts a hexadecimal string popped from the interpreter stack to its decimal value, and
 * returns that value as a String, not as a number.
 */
package nl.cyrofen.cea.gensub.matching.functions;

import nl.cyrofen.cea.gensub.matching.interpreter.Incarnation;
import nl.cyrofen.cea.gensub.matching.interpreter.Interpreter;
import nl.cyrofen.cea.gensub.matching.interpreter.InterpreterFunction;
import nl.cyrofen.cea.gensub.matching.syntax.SyntaxFunction;

/**
 * Return the (decimal) integer value of the hexadecimal value
 * of the first parameter.
 */
public class HexToInt
  extends FunctionBase
  implements InterpreterFunction, SyntaxFunction {
  
    public boolean checkParameterCount(int count) {
        return count == 1;
    }
    
    public Object run(Interpreter.Stack datastack, int parametercount,
						Incarnation incarnation, Interpreter visitor) {
        int ii;
        Object o = datastack.pop();
        // A null argument gives "0" straight away, the same text a failed parse produces.
        if (o == null)
            return "0";
        String p = (String)o;
        // "0x" is searched for anywhere in the text, not only at its start, and everything before
        // it is dropped, so "ab0x1F" parses "1F" to "31".
        int index = p.indexOf("0x");
        try {			
            if (index >= 0) {
                String hex = p.substring(index+2);
                ii = Integer.parseInt(hex, 16);
            } else {
                ii = Integer.parseInt(p, 16);
            }
        } catch (NumberFormatException e) {
            // Non-hex text, an empty string and values above 7FFFFFFF, such as "FFFFFFFF", all
            // throw here and end up as "0".
            ii = 0;
        }
        return Integer.toString(ii);
    }
}
