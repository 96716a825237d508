/*
 * Sets the timeout of a named event on the current incarnation. Both parameters are always popped,
 * and the function returns an empty string.
 */
package nl.cyrofen.cea.gensub.matching.functions;

import nl.cyrofen.cea.gensub.matching.PlatformEvent;
import nl.cyrofen.cea.gensub.matching.interpreter.Incarnation;
import nl.cyrofen.cea.gensub.matching.interpreter.Interpreter;
import nl.cyrofen.cea.gensub.matching.interpreter.InterpreterFunction;
import nl.cyrofen.cea.gensub.matching.syntax.SyntaxFunction;

public class SetEventTimeOut extends FunctionBase implements InterpreterFunction,SyntaxFunction
{
    public boolean checkParameterCount(int cnt) 
    {
        // The event name and the timeout value are both needed.
        return (cnt==2);
    }

    public Object run(Interpreter.Stack datastack, int parametercount, Incarnation incarnation, Interpreter interpreter)
    {

		String event = asString(datastack.pop());
		// The value is popped even when the event turns out to be unknown, so the stack stays
		// balanced.
		long value = asLong(datastack.pop());

		if(event != null)
		{
			PlatformEvent ps = incarnation.getEvent(event);
			// An event name that does not match leaves every event unchanged and raises no error.
			if(ps != null)
			{
				ps.setTimeOut(value);
			}
		}
		
		return "";
    }
}
