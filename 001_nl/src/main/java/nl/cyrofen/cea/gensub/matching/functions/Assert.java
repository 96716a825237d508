/*
 * Interpreter function that checks variables of the current incarnation against expected values
 * given in name/value pairs, logs each mismatch as fatal and exits the process when any check
 * fails.
 */
package nl.cyrofen.cea.gensub.matching.functions;

import nl.cyrofen.cea.gensub.matching.interpreter.Incarnation;
import nl.cyrofen.cea.gensub.matching.interpreter.Interpreter;
import nl.cyrofen.cea.gensub.matching.interpreter.InterpreterFunction;
import nl.cyrofen.cea.gensub.matching.syntax.SyntaxFunction;
import nl.cyrofen.cea.logging.LogSink;

public class Assert
implements InterpreterFunction, SyntaxFunction {

    public Assert () {
    }

    public boolean checkParameterCount (int count) {
        // Arguments come in pairs, so the count must be even and at least two.
        return (count > 1 && count % 2 == 0);
    }

    public Object run (Interpreter.Stack datastack,int parametercount,Incarnation incarnation,Interpreter visitor) {
        int error = 0;
        for (int index = 0;index < parametercount;index += 2) {
            // Within each pair the name is popped before its expected value, and both are turned
            // into strings with toString.
            String name = datastack.pop ().toString ();
            String expectedvalue = datastack.pop ().toString ();
            String statename = visitor.getCurrentState ().getName ();

            Object value = incarnation.getValue (name);
            if (value == null) {
                LogSink log = visitor.getLogSink ();

                log.fatal ("Assert in State "+statename+" variable "+name+"not found");
                error++;

            } else if (!value.equals (expectedvalue)) {
                LogSink log = visitor.getLogSink ();

                log.fatal ("Assert in State "+statename+" variable "+name+"="+value+" expected "+expectedvalue);
                error++;
            }
        }
        // Every pair is checked before exiting, and the exit status is the number of failed
        // checks; for example, two mismatches exit with 2.
        if (error != 0) {
            System.exit (error);
        }
        return "";
    }
}
