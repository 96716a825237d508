package nl.cyrofen.cea.gensub.matching.interpreter;

/**
 * represents a function executed by the interpreter.<p>
 *
 */
public interface InterpreterFunction {

    /**
     * execute 'this' function.
     */
    public Object run(Interpreter.Stack datastack, int parametercount, Incarnation incarnation,
                      Interpreter visitor);

} //InterpreterFunction
