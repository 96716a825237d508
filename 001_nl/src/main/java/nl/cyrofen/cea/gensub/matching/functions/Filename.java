/*
 * Interpreter function that returns the last element of a path, split on '/' or '\' by default or
 * on a separator given as a second argument.
 */
package nl.cyrofen.cea.gensub.matching.functions;

import nl.cyrofen.cea.gensub.matching.interpreter.Incarnation;
import nl.cyrofen.cea.gensub.matching.interpreter.Interpreter;
import nl.cyrofen.cea.gensub.matching.interpreter.InterpreterFunction;
import nl.cyrofen.cea.gensub.matching.syntax.SyntaxFunction;

/**
 * Returns the last element of a given path.
 */
public class Filename
implements InterpreterFunction, SyntaxFunction {

	public Filename() {
	}

	public boolean checkParameterCount(int count) {
		return (count == 1 || count == 2);
	}

	public Object run(
			Interpreter.Stack datastack,
			int parametercount,
			Incarnation incarnation,
			Interpreter visitor) {
		int index = -1;
		String result = "";
		String path = "";

		switch (parametercount)
		{
		case 1:
			{
				Object arg = datastack.pop ();
				if (arg != null) {
					path = arg.toString ();
				}
				// '/' is used when the path contains one, and only a path without '/' is split on
				// '\'; with neither, the whole path is returned, so a\b/c gives "c".
				index = path.lastIndexOf ('/');
				if (index == -1) {
					index = path.lastIndexOf ('\\');
				}
			}
			break;
		case 2:
			{
				// With two arguments the separator is popped first and the path second.
				Object arg = datastack.pop ();
				String separator = "";
				if (arg != null) {					
					separator = arg.toString ();
				}

				arg = datastack.pop ();
				if (arg != null) {
					path = arg.toString ();
				}
				index = path.lastIndexOf (separator);
			}
			break;
		default:
			break;
		}
		if (index != -1)
		{
			try {
				// An empty separator makes lastIndexOf return the path length, so index+1 is past
				// the end and substring throws; the exception is rethrown with the path in its
				// message.
				result = path.substring (index+1);
			} catch (StringIndexOutOfBoundsException e) {
				throw new StringIndexOutOfBoundsException ("empty separator in call to Filename; path = "+path);
			}
		} else {
			result = path;
		}
		return result;
	}

}
