/*
 * Interpreter function that maps an originator value to a logon name through the GroupingInfoTable
 * singleton.
 */
package nl.cyrofen.cea.gensub.matching.functions;

import nl.cyrofen.cea.gensub.generating.grouping.GroupingInfoTable;
import nl.cyrofen.cea.gensub.matching.interpreter.Incarnation;
import nl.cyrofen.cea.gensub.matching.interpreter.Interpreter;
import nl.cyrofen.cea.gensub.matching.interpreter.InterpreterFunction;
import nl.cyrofen.cea.gensub.matching.syntax.SyntaxFunction;

public class GetLogonName extends FunctionBase implements InterpreterFunction, SyntaxFunction {

    public boolean checkParameterCount(int count) {
        return 1 == count || 2 == count;
    }

    public Object run(Interpreter.Stack datastack, int parametercount, Incarnation i, Interpreter visitor) {
        Object originator = datastack.pop();
        // With one parameter the originator itself is the fallback, so an unmapped originator is
        // returned unchanged.
        Object defaultvalue = parametercount > 1 ? datastack.pop() : originator;
        // The null default passed to originatorToLogonName is what lets the check below tell an
        // unmapped value apart and apply the fallback.
        Object logonname = GroupingInfoTable.getInstance().originatorToLogonName(originator, null);
        if (logonname == null) {
            logonname = defaultvalue;
        }
        return logonname;
    }

}
