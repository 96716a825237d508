/*
 * Interpreter function that takes a key plus at least one more value off the data stack and
 * returns only the key as a Reference. The extra values are popped and dropped, so the stack is
 * balanced when the call returns.
 */
package nl.cyrofen.cea.gensub.matching.functions;

import nl.cyrofen.cea.gensub.generating.model.GemDimension;
import nl.cyrofen.cea.gensub.generating.model.Reference;
import nl.cyrofen.cea.gensub.matching.interpreter.Incarnation;
import nl.cyrofen.cea.gensub.matching.interpreter.Interpreter;
import nl.cyrofen.cea.gensub.matching.interpreter.InterpreterFunction;
import nl.cyrofen.cea.gensub.matching.syntax.SyntaxFunction;

public class AddObjectKey extends FunctionBase implements InterpreterFunction,SyntaxFunction
{
    public boolean checkParameterCount(int cnt)
    {
        // Rejects a call with only the key, or with nothing.
        return cnt >= 2;
    }

	static GemDimension.Object s_object = new GemDimension.Object(new Reference(0L), "dummy", "dummy");

    public Object run(Interpreter.Stack datastack, int parametercount, Incarnation incarnation, Interpreter interpreter)
    {
		Reference key = null;
		interpreter.getGenerator();

		key = asReference(datastack.pop());

		// The key counts as one parameter; with three parameters, two more values are popped
		// below.
		parametercount--;

		// the remaining parameters are consumed from the stack
		while(parametercount > 0)
		{
			asString(datastack.pop());
			parametercount--;
		}

		return key;
    }
}
