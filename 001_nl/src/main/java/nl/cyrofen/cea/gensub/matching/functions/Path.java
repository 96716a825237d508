/*
 * Returns the part of a path before its last separator. The separator is either '/' or '\' by
 * default, or a string the caller passes.
 */
package nl.cyrofen.cea.gensub.matching.functions;

import nl.cyrofen.cea.gensub.matching.interpreter.Incarnation;
import nl.cyrofen.cea.gensub.matching.interpreter.Interpreter;
import nl.cyrofen.cea.gensub.matching.interpreter.InterpreterFunction;
import nl.cyrofen.cea.gensub.matching.syntax.SyntaxFunction;

/**
 * Return path part up to either a '/' or '\', or up to the lastIndexOf(delimitString).
 * The parameters are the optional delimiter string and the string to truncate.
 */
public class Path
  implements InterpreterFunction, SyntaxFunction {

  public boolean checkParameterCount(int count) {
    return count == 1 || count == 2;
  }

  public Object run(Interpreter.Stack datastack, int parametercount,
				Incarnation incarnation, Interpreter visitor) {
    int index = -1;
    String result = "";
    String path = "";
    switch (parametercount) {
    case 1 : {
      // '/' is preferred: '\' is searched for only when there is no '/' at all, so "a\b/c" gives
      // "a\b".
      path = datastack.pop().toString();
      index = path.lastIndexOf('/');
      if (index == -1)
        index = path.lastIndexOf('\\');
      break;
    }
    case 2 : {
      // The separator is on top of the stack, with the path below it. An empty separator always
      // gives "".
      String separator = (String)datastack.pop();
      path = datastack.pop().toString();
      if ("".equals(separator)) {
        index = -1;
        break;
      }
      index = path.lastIndexOf(separator);
      break;
    }
    }
    // A path with no separator gives "", not the whole path. A separator at position 0, as in
    // "/file", also gives "".
    if (index != -1) {
      result = path.substring(0, index);
    } else {
      result = "";
    }
    return result;
  }

}
