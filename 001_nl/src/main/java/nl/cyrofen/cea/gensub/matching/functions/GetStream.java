/*
 * Interpreter function that creates a Stream row holding the incarnation's description variable.
 * The row is linked to the Reference the generator reports as its next event.
 */
package nl.cyrofen.cea.gensub.matching.functions;

import nl.cyrofen.cea.gensub.generating.GeneratingIF;
import nl.cyrofen.cea.gensub.generating.model.GemTable;
import nl.cyrofen.cea.gensub.generating.model.Reference;
import nl.cyrofen.cea.gensub.matching.interpreter.Incarnation;
import nl.cyrofen.cea.gensub.matching.interpreter.Interpreter;
import nl.cyrofen.cea.gensub.matching.interpreter.InterpreterFunction;
import nl.cyrofen.cea.gensub.matching.syntax.SyntaxFunction;

public class GetStream extends FunctionBase implements InterpreterFunction, SyntaxFunction {

    public boolean checkParameterCount(int count) {
        return 1 == count;
    }

    public Object run(Interpreter.Stack datastack, int parametercount, Incarnation incarnation, Interpreter visitor) {
        GeneratingIF generating = visitor.getGenerator();
        String referencekeyname = datastack.pop().toString();
        // The key is looked up but the result is discarded; the call only touches the
        // interpreter's key table.
        visitor.getKey(referencekeyname);
        String description = asString(getValue(incarnation, "description"));
        // The stream points at the next event the generator will produce, so any event created
        // afterwards can belong to this stream.
        Reference firstevent = generating.getNextEvent();
        return generating.create(new GemTable.Stream(firstevent, description));
    }

}
