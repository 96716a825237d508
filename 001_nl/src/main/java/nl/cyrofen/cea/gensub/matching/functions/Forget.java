/*
 * Interpreter function that removes a key from a named interpreter table, the table named
 * "default" unless one is given, and returns the removed value.
 */
package nl.cyrofen.cea.gensub.matching.functions;

import java.util.Map;

import nl.cyrofen.cea.gensub.matching.interpreter.Incarnation;
import nl.cyrofen.cea.gensub.matching.interpreter.Interpreter;
import nl.cyrofen.cea.gensub.matching.interpreter.InterpreterFunction;
import nl.cyrofen.cea.gensub.matching.syntax.SyntaxFunction;

public class Forget
extends FunctionBase
implements InterpreterFunction, SyntaxFunction {

    public Forget () {
    }

    public boolean checkParameterCount (int count) {
        return (count == 1 || count == 2);
    }

    public Object run (Interpreter.Stack datastack,int parametercount,Incarnation incarnation,Interpreter visitor) {
        Object value = null;
        // With two arguments the table name is popped before the key; String.valueOf turns a null
        // table name into "null".
        Object table = parametercount == 2 ? datastack.pop () : "default";
        Object key = datastack.pop ();
        Map map = visitor.getTable (String.valueOf (table));

        value = map.remove (key);

        // A missing key yields an empty string instead of null.
        return (value == null) ? "" : value;
    }
}
