/*
 * Resolves a path against a current directory for the matching interpreter and normalises the
 * result: empty and "." elements are dropped, and each ".." removes the element before it.
 */
package nl.cyrofen.cea.gensub.matching.functions;

import java.util.Stack;
import java.util.StringTokenizer;

import nl.cyrofen.cea.gensub.matching.interpreter.Incarnation;
import nl.cyrofen.cea.gensub.matching.interpreter.Interpreter;
import nl.cyrofen.cea.gensub.matching.interpreter.InterpreterFunction;
import nl.cyrofen.cea.gensub.matching.syntax.SyntaxFunction;

public class Absolutify implements InterpreterFunction, SyntaxFunction {

    public Absolutify() {
    }

    /**
     * Takes the path and the current directory.
     */
    public boolean checkParameterCount(int count) {
        return (count == 2);
    }

    final boolean isAbsolute(String path) {
        return path.startsWith("/");
    }

    final boolean isRelative(String path) {
        return !isAbsolute(path);
    }

    final boolean isNormalElement(String element) {
        return !(".".equals(element) || "..".equals(element));
    }

    /**
     * A ".." is kept only in a relative path that has nothing left to cancel, either at the start
     * or after other kept ".." elements.
     */
    final boolean shouldKeepUp(Stack stack, boolean relative) {
        return relative && (
               stack.empty()
            || !stack.empty() && "..".equals(stack.peek()));
    }


    String canonalize(String path) {
        Stack stack = new Stack();
        StringTokenizer st = new StringTokenizer(path, "/");
        
        while (st.hasMoreTokens()) {
            String element = st.nextToken();
            // Example: "/usr/local/../bin" pushes usr and local, pops local on "..", pushes bin
            // and yields "/usr/bin"; the relative "a/../../b" yields "../b", while an absolute
            // path drops a ".." at the root.
            if (isNormalElement(element)
             || "..".equals(element)
             && shouldKeepUp(stack, isRelative(path))) {
                stack.push(element);
            } else if ("..".equals(element)
            && !stack.empty()) {
                stack.pop();
            }
        }
        
        if (stack.empty()) {
            // When everything cancels, a relative path gives "." and an absolute one gives "/".
            return isRelative(path) ? "." : "/";
        }
        
        StringBuffer result = new StringBuffer("");
        for (int i = 0; i < stack.size(); i++) {
            result.append("/");
            result.append((String)stack.get(i));
        }
        
        if (isRelative(path)) {
            // Elements are joined with a leading "/", which a relative path then loses.
            result.deleteCharAt(0);
        }
        return result.toString();
    }
    
    public Object run(Interpreter.Stack datastack, int parametercount, Incarnation incarnation, Interpreter visitor) {
        String curdir = (String)datastack.pop();
        String path = (String)datastack.pop();
        // The current directory is popped first; an absolute path, or an empty or null directory,
        // returns the path unchanged and without normalising.
        if (isAbsolute(path) || curdir == null || curdir.equals("")) {
            return path;
        }
        return canonalize(curdir + "/" + path);
    }
}
