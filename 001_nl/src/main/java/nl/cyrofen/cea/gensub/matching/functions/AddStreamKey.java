/*
 * Interpreter function that returns the key found on top of the data stack as a Reference. The
 * values below it are popped so later functions read from a balanced stack.
 */
package nl.cyrofen.cea.gensub.matching.functions;

import nl.cyrofen.cea.gensub.generating.model.GemTable;
import nl.cyrofen.cea.gensub.generating.model.Reference;
import nl.cyrofen.cea.gensub.matching.interpreter.Incarnation;
import nl.cyrofen.cea.gensub.matching.interpreter.Interpreter;
import nl.cyrofen.cea.gensub.matching.interpreter.InterpreterFunction;
import nl.cyrofen.cea.gensub.matching.syntax.SyntaxFunction;

/**
 * AddStreamKey => key, <header>
 *
 * 	returns the key *reference*; the header parameters are
 *		consumed from the stack.
 *
 */

public class AddStreamKey extends FunctionBase implements InterpreterFunction,SyntaxFunction
{
    public boolean checkParameterCount(int cnt)
    {
        // A call with only the key fails this check.
        return cnt >= 2;
    }

	static GemTable.Stream s_dummy = new GemTable.Stream(new Reference(0L), "dummy");

    public Object run(Interpreter.Stack datastack, int parametercount, Incarnation incarnation, Interpreter interpreter)
    {
		Reference key = null;
		interpreter.getGenerator();

		// The key must be on top of the stack, because it is popped before any header value.
		key = asReference(datastack.pop());

		// With three parameters, this leaves two header values to pop.
		parametercount--;

		while(parametercount > 0)
		{
			asString(datastack.pop());
			parametercount--;
		}

		return key;
    }
}
