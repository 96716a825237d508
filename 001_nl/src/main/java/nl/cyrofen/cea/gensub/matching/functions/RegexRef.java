package nl.cyrofen.cea.gensub.matching.functions;

import java.util.regex.Matcher;

import nl.cyrofen.cea.gensub.matching.interpreter.Incarnation;
import nl.cyrofen.cea.gensub.matching.interpreter.Interpreter;
import nl.cyrofen.cea.gensub.matching.interpreter.InterpreterFunction;
import nl.cyrofen.cea.gensub.matching.syntax.SyntaxFunction;

/**
 * Return a part of the last match, selected by the index parameter.
 * An optional regex parameter selects the cached matcher for that regular
 * expression instead of the one last used by RegexMatch.
 *
 * -1 returns the part of the input before the match.
 * 0 returns the complete match.
 * 1..n returns the corresponding group.
 * An index above the group count returns the part of the input after the match.
 *
 * A missing group gives an empty string.
 */
public class RegexRef
  extends FunctionBase
  implements InterpreterFunction, SyntaxFunction {

    public boolean checkParameterCount(int count) {
        return count == 1 || count == 2;
    }
    
    public Object run(Interpreter.Stack datastack, int parametercount,
				Incarnation incarnation, Interpreter visitor) {
        Matcher rr;
        if (parametercount == 1) {
            // With no regex argument this uses whatever matcher RegexMatch used last, even one
            // from a different script.
            rr = RegexMatch.matcher;
        } else {
            String regex = (String)datastack.pop();
            // A regex never compiled by RegexMatch or RegexReplace gives "".
            if (!RegexMatch.regexes.containsKey(regex))
                return "";
            rr = (Matcher)RegexMatch.regexes.get(regex);
        }
        Object result;
        int index = asInt(datastack.pop());
        if (index == -1) { // part before the match
            // replaceFirst with "$0" rebuilds the input text, which the substring then cuts before
            // the match start.
            try {
                int start = rr.start();
                result = rr.replaceFirst("$0").substring(0, start);
            } catch (IllegalStateException ise) {
                result = null;
            }
        } else {
            if (index == 0) {
                try {
                    result = rr.group();
                } catch (IllegalStateException ise) {
                    result = null;
                }
            } else {
                // An index past the last group gives the text after the match.
                if (index > rr.groupCount()) {
                    try {
                        int end = rr.end();
                        result = rr.replaceFirst("$0").substring(end);
                    } catch (IllegalStateException ise) {
                        result = null;
                    }
                } else {
                    try {
                        result = rr.group(index);
                    } catch (IllegalStateException ise) {
                        result = null;
                    }
                }
            }
        }
        // Groups that took part in no match give null, and they are returned as "".
        return result == null ? "" : result;
    }

}
