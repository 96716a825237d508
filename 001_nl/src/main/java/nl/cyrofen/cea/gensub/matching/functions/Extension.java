/*
 * Interpreter function that returns the part of a path after the last dot separator, with both the
 * dot and slash separators passed as arguments.
 */
package nl.cyrofen.cea.gensub.matching.functions;

import nl.cyrofen.cea.gensub.matching.interpreter.Incarnation;
import nl.cyrofen.cea.gensub.matching.interpreter.Interpreter;
import nl.cyrofen.cea.gensub.matching.interpreter.InterpreterFunction;
import nl.cyrofen.cea.gensub.matching.syntax.SyntaxFunction;

/**
 * Returns the extension of given path
 */
public class Extension
	implements InterpreterFunction, SyntaxFunction
{
	public Extension()
	{
	}
	
	public boolean checkParameterCount (int count)
	{
		return (count == 3);
	}

	public Object run (Interpreter.Stack datastack, int parametercount, Incarnation incarnation, Interpreter visitor)
//
// Null arguments are treated as empty strings.
//
	{
		String result = "";
	
		// The slash separator is popped first, then the dot separator, then the path.
		Object o = datastack.pop ();
		String slashseparator = (o == null) ? "" : (String)o;

		o =  datastack.pop ();
		String dotseparator = (o == null) ? "" : (String)o;
		
		o = datastack.pop ();
		String path = (o == null) ? "" : (String)o;

		// An empty slash separator means there is no directory part, so any dot found counts.
		int slashindex = ("".equals (slashseparator)) ? -1 : path.lastIndexOf (slashseparator);
		
		int dotindex = path.lastIndexOf (dotseparator);
		// A dot at or before the last slash belongs to a directory name and gives an empty result:
		// with "/" and ".", "a/b.c.txt" gives "txt" but "dir.d/file" gives "".
		if ((dotindex == -1)
		||	(dotindex <= slashindex)
		||	(dotindex + dotseparator.length () > path.length ())) {
			result = "";
		} else {			
			result = path.substring (dotindex + dotseparator.length ());
		}
		return result;
	}	
}
