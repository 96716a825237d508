/*
 * Interpreter function that creates a Source dimension row from the incarnation's realname and
 * logonname variables. An optional second stack value names a key that fills the source's aspect
 * map.
 */
package nl.cyrofen.cea.gensub.matching.functions;

import java.util.HashMap;
import java.util.Map;

import nl.cyrofen.cea.gensub.generating.GeneratingIF;
import nl.cyrofen.cea.gensub.generating.model.GemDimension;
import nl.cyrofen.cea.gensub.matching.interpreter.Incarnation;
import nl.cyrofen.cea.gensub.matching.interpreter.Interpreter;
import nl.cyrofen.cea.gensub.matching.interpreter.InterpreterFunction;
import nl.cyrofen.cea.gensub.matching.syntax.SyntaxFunction;

public class GetSource extends FunctionBase implements InterpreterFunction, SyntaxFunction {

    public boolean checkParameterCount(int count) {
        return 1 == count || 2 == count;
    }

    public Object run(Interpreter.Stack datastack, int parametercount, Incarnation incarnation, Interpreter visitor) {
        GeneratingIF generating = visitor.getGenerator();
        // The reference key name is popped only to remove the argument from the stack.
        String referencekeyname = datastack.pop().toString();
        Map aspects = new HashMap();
        if (parametercount > 1) {
            String aspectkeyname = datastack.pop().toString();
            Map aspectkey = visitor.getKey(aspectkeyname);
            incarnation.applyKey(aspectkey, aspects);
        }
        // Either variable, if missing or blank, becomes "UNINIT".
        String realname = asString(getValue(incarnation, "realname"));
        String logonname = asString(getValue(incarnation, "logonname"));
        // The constructor takes the logon name first and the real name second, the reverse of the
        // order in which they are read.
        GemDimension source = new GemDimension.Source(logonname, realname);
        source.setAspects(aspects);
        return generating.create(source);
    }

}
