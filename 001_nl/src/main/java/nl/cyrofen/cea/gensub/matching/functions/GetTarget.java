/*
 * Interpreter function that creates a Target dimension row from the incarnation's platformname and
 * platformtype variables. It first creates the PlatformType row that the target refers to. An
 * optional aspect key fills the target's aspect map.
 */
package nl.cyrofen.cea.gensub.matching.functions;

import java.util.HashMap;
import java.util.Map;

import nl.cyrofen.cea.gensub.generating.GeneratingIF;
import nl.cyrofen.cea.gensub.generating.model.GemDimension;
import nl.cyrofen.cea.gensub.generating.model.GemTable;
import nl.cyrofen.cea.gensub.generating.model.Reference;
import nl.cyrofen.cea.gensub.matching.interpreter.Incarnation;
import nl.cyrofen.cea.gensub.matching.interpreter.Interpreter;
import nl.cyrofen.cea.gensub.matching.interpreter.InterpreterFunction;
import nl.cyrofen.cea.gensub.matching.syntax.SyntaxFunction;

public class GetTarget extends FunctionBase implements InterpreterFunction, SyntaxFunction {

    public boolean checkParameterCount(int count) {
        return 1 == count || 2 == count;
    }

    public Object run(Interpreter.Stack datastack, int parametercount, Incarnation incarnation, Interpreter visitor) {
        GeneratingIF generating = visitor.getGenerator();
        // A non-String first argument fails this cast with ClassCastException; the value is not
        // used afterwards.
        String referencekeyname = (String) datastack.pop();
        HashMap aspects = new HashMap();
        if (parametercount > 1) {
            String aspectkeyname = datastack.pop().toString();
            Map aspectkey = visitor.getKey(aspectkeyname);
            // The aspect key is applied to the current incarnation, whose values end up in the
            // target's aspects.
            incarnation.applyKey(aspectkey, aspects);
        }
        String platformname = asString(getValue(incarnation, "platformname"));
        String platformtype = asString(getValue(incarnation, "platformtype"));
        // PlatformType must be created first because the target holds its Reference.
        Reference pt = generating.create(new GemTable.PlatformType(platformtype));
        GemDimension target = new GemDimension.Target(platformname, pt);
        target.setAspects(aspects);
        return generating.create(target);
    }

}
