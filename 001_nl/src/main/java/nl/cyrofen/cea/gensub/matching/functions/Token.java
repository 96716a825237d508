package nl.cyrofen.cea.gensub.matching.functions;

import java.util.StringTokenizer;

import nl.cyrofen.cea.gensub.matching.interpreter.Incarnation;
import nl.cyrofen.cea.gensub.matching.interpreter.Interpreter;
import nl.cyrofen.cea.gensub.matching.interpreter.InterpreterFunction;
import nl.cyrofen.cea.gensub.matching.syntax.SyntaxFunction;

/**
 * Search the passed string for tokens. The second parameter
 * identifies the token delimiters. The first parameter is the number
 * of the token (value = 1..n).
 */
public class Token
  extends FunctionBase
  implements InterpreterFunction, SyntaxFunction {

    public boolean checkParameterCount(int count) {
        return count == 3;
    }
    
    public Object run(Interpreter.Stack datastack, int parametercount,
			      Incarnation incarnation, Interpreter visitor) {
        // The start value " " is only returned when the string has no tokens.
        String result = " ";
        // The string is on top of the stack, then the delimiters, then the 1-based token number.
        String string = datastack.pop().toString();
        String delim = datastack.pop().toString();
        int index = asInt(datastack.pop());
        int counter = 0;
        StringTokenizer tokens = new StringTokenizer(string, delim);
        if (index <= 0)
            return "";
        // A number past the end gives the last token, so asking for 5 of "a b c" gives "c".
        if (index > tokens.countTokens()) // set to last token
            index = tokens.countTokens();
        while (counter != index) {
            result = tokens.nextToken();
            counter++;
        }
        return result;
    }
}
