package nl.cyrofen.cea.gensub.matching.functions;

import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.cyrofen.cea.gensub.matching.interpreter.Incarnation;
import nl.cyrofen.cea.gensub.matching.interpreter.Interpreter;
import nl.cyrofen.cea.gensub.matching.interpreter.InterpreterFunction;
import nl.cyrofen.cea.gensub.matching.syntax.SyntaxFunction;

/**
 * Match a regular expression against a given string, optionally starting
 * at a given offset in the string. Returns the end index of the match,
 * or 0 when there is no match.
 * A matcher is cached per regular expression; the last one used is kept
 * for RegexRef.
 */
public class RegexMatch
  extends FunctionBase
  implements InterpreterFunction, SyntaxFunction {
    
    /**
     * Both caches are static, shared by every interpreter and by RegexRef and RegexReplace, and
     * they are never emptied.
     */
    static Hashtable regexes = new Hashtable();
    /**
     * The last matcher used stays here so RegexRef can read its groups after the call.
     */
    static Matcher matcher;
    
    public boolean checkParameterCount(int count) {
        return count == 2 || count == 3;
    }

    public Object run(Interpreter.Stack datastack, int parametercount,
        Incarnation incarnation, Interpreter visitor) {

        // The string to search is on top of the stack, then the regex, then the optional start
        // offset.
        String string = datastack.pop().toString();
        String regex = datastack.pop().toString();
        
        int startIndex = parametercount == 3 ? asInt(datastack.pop()) : 0;
        if (regexes.containsKey(regex)) {
            matcher = (Matcher)regexes.get(regex);
        } else {
            matcher = Pattern.compile(regex).matcher("");
            regexes.put(regex, matcher);
        } 
        matcher.reset(string);
        // An end index of 0 means both no match and an empty match at the start.
        if (matcher.find(startIndex)) {
            return new Long(matcher.end());
        } else {
            return new Long(0);
        }
    }
}
