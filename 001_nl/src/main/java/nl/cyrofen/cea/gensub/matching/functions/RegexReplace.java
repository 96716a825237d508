/*
 * Replaces every match of a regex in a text with a replacement string. The compiled matcher is
 * shared with RegexMatch through its static regexes cache.
 */
package nl.cyrofen.cea.gensub.matching.functions;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.cyrofen.cea.gensub.matching.interpreter.Incarnation;
import nl.cyrofen.cea.gensub.matching.interpreter.Interpreter;
import nl.cyrofen.cea.gensub.matching.interpreter.InterpreterFunction;
import nl.cyrofen.cea.gensub.matching.syntax.SyntaxFunction;

/**
 * Do a replaceAll("regex", "replace") on the text
 */
public class RegexReplace
  extends FunctionBase
  implements InterpreterFunction, SyntaxFunction {
  
    public boolean checkParameterCount(int count) {
        return count == 3;
    }
    
    public Object run(Interpreter.Stack datastack, int parametercount,
        Incarnation incarnation, Interpreter visitor) {
        // The text is on top of the stack, then the regex, then the replacement.
        Object text = datastack.pop();
        Object regex = datastack.pop();
        Object replace = datastack.pop();
        
        // A null text gives "" so that no null is returned. A null regex or null replacement
        // returns the text unchanged, as the object that was popped.
        if (text == null)
            return ""; // has to become an empty string, no nulls
        if (regex == null || replace == null)
            return text;
        
        Matcher r;
        // The cache is keyed by the popped regex object. A String regex shares its entry with
        // RegexMatch and RegexRef, and a new pattern compiled here is added for them.
        if (RegexMatch.regexes.containsKey(regex)) {
            r = (Matcher)RegexMatch.regexes.get(regex);
        } else {
            r = Pattern.compile(String.valueOf(regex)).matcher("");
            RegexMatch.regexes.put(regex, r);
        }
        r.reset(String.valueOf(text));
        // The replacement follows Matcher.replaceAll syntax, so $1 refers to a group. Text "a1b2"
        // with regex "\d" and replacement "#" gives "a#b#".
        return r.replaceAll(String.valueOf(replace));
    }

}
