/*
 * Interpreter function that takes two stack values, an event name and a property name, and returns
 * that property from the named event's chunk header. It returns the empty string whenever the
 * event, the header or the property is absent.
 */
package nl.cyrofen.cea.gensub.matching.functions;

import nl.cyrofen.cea.gensub.matching.PlatformEvent;
import nl.cyrofen.cea.gensub.matching.interpreter.Incarnation;
import nl.cyrofen.cea.gensub.matching.interpreter.Interpreter;
import nl.cyrofen.cea.gensub.matching.interpreter.InterpreterFunction;
import nl.cyrofen.cea.gensub.matching.syntax.SyntaxFunction;

public class GetChunkProperty extends FunctionBase implements InterpreterFunction, SyntaxFunction {

    public boolean checkParameterCount(int count) {
        return 2 == count;
    }

    public Object run(Interpreter.Stack datastack, int parametercount, Incarnation incarnation, Interpreter visitor) {
        String result = null;
        // The event name is popped first and the property name second; swapping these pops would
        // swap the arguments.
        String eventname = asString(datastack.pop());
        String propertyname = asString(datastack.pop());
        if (eventname != null) {
            PlatformEvent pe = incarnation.getEvent(eventname);
            if (pe != null && pe.getChunkHeader() != null) {
                result = pe.getChunkHeader().getProperty(propertyname);
            }
        }
        if (result == null)
            result = "";
        return result;
    }

}
