/*
 * Interpreter function that logs the current incarnation as a message prefixed "dump:" and returns
 * the same text.
 */
package nl.cyrofen.cea.gensub.matching.functions;

import nl.cyrofen.cea.gensub.matching.interpreter.Incarnation;
import nl.cyrofen.cea.gensub.matching.interpreter.Interpreter;
import nl.cyrofen.cea.gensub.matching.interpreter.InterpreterFunction;
import nl.cyrofen.cea.gensub.matching.syntax.SyntaxFunction;
import nl.cyrofen.cea.logging.LogSink;

public class Dump
extends FunctionBase
implements InterpreterFunction, SyntaxFunction {

    public Dump () {
    }

    /**
     * Any argument count is accepted, and run pops none of the arguments.
     */
    public boolean checkParameterCount (int count) {
        return true;
    }

    public Object run (Interpreter.Stack datastack,int parametercount,Incarnation incarnation,Interpreter visitor) {
        String result = incarnation.toString ();
        LogSink log = visitor.getLogSink ();

        log.message ("dump:"+result);

        return result;
    }
}
