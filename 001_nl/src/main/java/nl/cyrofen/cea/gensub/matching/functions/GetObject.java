/*
 * Interpreter function that creates an Object dimension row from the incarnation's objectname,
 * objectpath and objecttype variables. Along the way it creates the ObjectType row. An optional
 * second stack value names a key whose application fills the object's aspect map.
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

public class GetObject extends FunctionBase implements InterpreterFunction, SyntaxFunction {

    public boolean checkParameterCount(int count) {
        return 1 == count || 2 == count;
    }

    public Object run(Interpreter.Stack datastack, int parametercount, Incarnation incarnation, Interpreter visitor) {
        GeneratingIF generating = visitor.getGenerator();
        // The reference key name is popped to consume the argument but is not used afterwards.
        String referencekeyname = datastack.pop().toString();
        HashMap aspects = new HashMap();
        if (parametercount > 1) {
            String aspectkeyname = datastack.pop().toString();
            Map aspectkey = visitor.getKey(aspectkeyname);
            // The named aspect key is not checked for existence, unlike the detail key in
            // GetEvent.
            incarnation.applyKey(aspectkey, aspects);
        }
        // Missing variables arrive as "UNINIT" from getValue, so the dimension never gets null
        // strings.
        String objectname = asString(getValue(incarnation, "objectname"));
        String objectpath = asString(getValue(incarnation, "objectpath"));
        String objecttype = asString(getValue(incarnation, "objecttype"));
        // The ObjectType row is created first because the Object dimension refers to it by
        // Reference.
        Reference ot = generating.create(new GemTable.ObjectType(objecttype));
        GemDimension.Object object = new GemDimension.Object(ot, objectpath, objectname);
        object.setAspects(aspects);
        return generating.create(object);
    }

}
