package nl.cyrofen.cea.gensub.matching.functions;

import java.util.Map;

import nl.cyrofen.cea.gensub.matching.interpreter.Incarnation;
import nl.cyrofen.cea.gensub.matching.interpreter.Interpreter;
import nl.cyrofen.cea.gensub.matching.interpreter.InterpreterFunction;
import nl.cyrofen.cea.gensub.matching.syntax.SyntaxFunction;

/**
 * Remember a key value in a map.
 * Parameters are the key, the value, the name of the table.
 * A default name is used when no name is provided.
 * A key is removed (forgotten) when the value is null.
 */
public class Remember
  extends FunctionBase
  implements InterpreterFunction, SyntaxFunction {
    
    public boolean checkParameterCount(int count) {
        return count == 2 || count == 3;
    }
    
    public Object run(Interpreter.Stack datastack, int parametercount,
						Incarnation incarnation, Interpreter visitor) {
        // A table argument that is null falls back to "default" here, while Recall returns "" in
        // that case.
        Object table = parametercount == 3 ? datastack.pop() : "default";
        if (table == null)
            table = "default";
        // The key is above the value on the stack.
        Object key = datastack.pop();
        Object value = datastack.pop();
        Map map = visitor.getTable(String.valueOf(table));
        // Storing null removes the key, so Recall then gives "".
        if (value == null)
            map.remove(key);
        else
            map.put(key, value);
        return value;
    }
}
