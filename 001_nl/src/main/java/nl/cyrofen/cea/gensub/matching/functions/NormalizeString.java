/*
 * Trims one string and returns it with its first character upper-cased and the rest lower-cased.
 */
package nl.cyrofen.cea.gensub.matching.functions;

import nl.cyrofen.cea.gensub.matching.interpreter.Incarnation;
import nl.cyrofen.cea.gensub.matching.interpreter.Interpreter;
import nl.cyrofen.cea.gensub.matching.interpreter.InterpreterFunction;
import nl.cyrofen.cea.gensub.matching.syntax.SyntaxFunction;

/**
 * Trim the string, upper case its first character and lower case the rest.
 */

public class NormalizeString
  implements InterpreterFunction, SyntaxFunction {

    public boolean checkParameterCount(int count) {
        return count == 1;
    }

    public Object run(Interpreter.Stack datastack, int parametercount,
				Incarnation incarnation, Interpreter visitor) {
        String result = "";
        // The cast requires a String or null. Any other type throws ClassCastException.
        String string = (String)datastack.pop();

        // A null value and whitespace-only text both leave the "" result.
        if (string != null) {
            String trimmed = string.trim();
            // Trimmed text of two or more characters gets both changes, so "  hELLO wORLD "
            // becomes "Hello world". A single character is only upper-cased.
            if (trimmed.length() > 1)
                result = trimmed.substring(0, 1).toUpperCase()+trimmed.substring(1).toLowerCase();
            else if (trimmed.length() == 1)
                result = trimmed.toUpperCase();
        }
        return result;
    }

}
