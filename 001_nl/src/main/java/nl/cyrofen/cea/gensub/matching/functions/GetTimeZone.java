package nl.cyrofen.cea.gensub.matching.functions;

import nl.cyrofen.cea.gensub.generating.GeneratingIF;
import nl.cyrofen.cea.gensub.generating.model.GemTable;
import nl.cyrofen.cea.gensub.matching.interpreter.Incarnation;
import nl.cyrofen.cea.gensub.matching.interpreter.Interpreter;
import nl.cyrofen.cea.gensub.matching.interpreter.InterpreterFunction;
import nl.cyrofen.cea.gensub.matching.syntax.SyntaxFunction;

/**
 * Return a data generator driven reference to a time zone entry, possibly
 * creating a new entry corresponding to the passed values.
 **/
public class GetTimeZone
  extends FunctionBase
  implements InterpreterFunction, SyntaxFunction {

    /**
     * Exactly four values must be on the stack: the name, the DST name, the offset and the DST
     * flag, in that pop order.
     */
    public boolean checkParameterCount(int count) {
        return count == 4;
    }
    
    /**
     Return a reference to the time zone entry for the passed values.
     *@param datastack The interpreter's data stack.
     *@param parametercount The number of the top elements on the data stack
     * which are to be used as arguments in the call to a function, or any other
     * operation that requires parameters and returns something to the data stack.
     *@param incarnation The incarnation that is handled by the Interpreter
     * @param visitor the interpreter with the state as I am leaving it.
     */

    public Object run(Interpreter.Stack datastack, int parametercount,
        Incarnation incarnation, Interpreter visitor) {
        GeneratingIF generating = visitor.getGenerator();
        String name = (String)datastack.pop();
        String dstname = (String)datastack.pop();
        // The offset is taken as an int through asInt; its unit is whatever GemTable.TimeZone
        // expects.
        int offset = asInt(datastack.pop());
        // Any nonzero value counts as daylight saving time, so 1 and -1 both give true.
        boolean isdst = asInt(datastack.pop()) != 0;
        
        // The generator builds the reference from these four values, and the reference is what the
        // script receives.
        return generating.create(
                new GemTable.TimeZone(name, dstname, offset, isdst));
    }

}
