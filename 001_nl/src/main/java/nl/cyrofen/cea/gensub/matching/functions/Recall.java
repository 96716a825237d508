package nl.cyrofen.cea.gensub.matching.functions;

import java.util.Map;

import nl.cyrofen.cea.gensub.matching.interpreter.Incarnation;
import nl.cyrofen.cea.gensub.matching.interpreter.Interpreter;
import nl.cyrofen.cea.gensub.matching.interpreter.InterpreterFunction;
import nl.cyrofen.cea.gensub.matching.syntax.SyntaxFunction;

/**
 * Recall a value for a key from a table. Returns that value,
 * or "" when not found or a table or key was null.
 * The first parameter is the key, the second the name of the table,
 * which is "default" by default and does not have to be given.
 */
public class Recall
  extends FunctionBase
  implements InterpreterFunction, SyntaxFunction {

    public boolean checkParameterCount(int count) {
        return count == 1 || count == 2;
    }

    public Object run(Interpreter.Stack datastack, int parametercount,
		Incarnation incarnation, Interpreter visitor) {
        Object value = "";
        // With two arguments the table name is on top of the stack and the key is below it.
        Object table = parametercount == 2 ? datastack.pop() : "default";
        Object key = datastack.pop();
        // A null table or key returns "".
        if (table != null) {
            if (key != null) {
                // Tables are looked up by name as a string.
                Map map = visitor.getTable(String.valueOf(table));
                value = map.get(key);
                if (value == null)
                    value = "";
            }
        }
        return value;
    }

}
