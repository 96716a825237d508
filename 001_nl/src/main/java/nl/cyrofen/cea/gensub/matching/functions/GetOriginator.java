/*
 * Interpreter function that maps a logon name to an originator through the GroupingInfoTable
 * singleton. It is the reverse lookup of GetLogonName.
 */
package nl.cyrofen.cea.gensub.matching.functions;

import nl.cyrofen.cea.gensub.generating.grouping.GroupingInfoTable;
import nl.cyrofen.cea.gensub.matching.interpreter.Incarnation;
import nl.cyrofen.cea.gensub.matching.interpreter.Interpreter;
import nl.cyrofen.cea.gensub.matching.interpreter.InterpreterFunction;
import nl.cyrofen.cea.gensub.matching.syntax.SyntaxFunction;

public class GetOriginator extends FunctionBase implements InterpreterFunction, SyntaxFunction {

    public boolean checkParameterCount(int count) {
        return 1 == count || 2 == count;
    }

    public Object run(Interpreter.Stack datastack, int parametercount, Incarnation i, Interpreter visitor) {
        Object logonname = datastack.pop();
        // With one parameter the logon name itself is the fallback when no originator is mapped.
        Object defaultvalue = parametercount > 1 ? datastack.pop() : logonname;
        // The null default is what makes an unmapped name detectable by the check below.
        Object originator = GroupingInfoTable.getInstance().logonNameToOriginator(logonname, null);
        if (originator == null) {
            originator = defaultvalue;
        }
        return originator;
    }

}
