/*
 * Pops the key from the data stack and returns it as a Reference, then pops and drops every other
 * parameter. The remaining values are only read so the stack stays balanced.
 */
package nl.cyrofen.cea.gensub.matching.functions;

import nl.cyrofen.cea.gensub.generating.model.GemDimension;
import nl.cyrofen.cea.gensub.generating.model.Reference;
import nl.cyrofen.cea.gensub.matching.interpreter.Incarnation;
import nl.cyrofen.cea.gensub.matching.interpreter.Interpreter;
import nl.cyrofen.cea.gensub.matching.interpreter.InterpreterFunction;
import nl.cyrofen.cea.gensub.matching.syntax.SyntaxFunction;

public class AddSourceKey extends FunctionBase implements InterpreterFunction,SyntaxFunction
{
    public boolean checkParameterCount(int cnt)
    {
        // The call must pass the key and at least one more value.
        return cnt >= 2;
    }

	static GemDimension.Source s_dummy = new GemDimension.Source("dummy", "dummy");

    public Object run(Interpreter.Stack datastack, int parametercount, Incarnation incarnation, Interpreter interpreter)
    {
		Reference key = null;
		interpreter.getGenerator();

		key = asReference(datastack.pop());

		// One parameter has been used by the key, so a count of 2 leaves one value for the loop.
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
