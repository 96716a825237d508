/*
 * Joins physical lines ending in a backslash into logical lines, hands each non-empty one to the
 * client through setLine then line, and ends with line(null). Parse errors are thrown, or
 * collected when a collector is given.
 */
package nl.cyrofen.util.inifile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * The IniLineReader class reads lines from a Reader, joins lines ending
 * with a backslash and passes each complete line to its client.
 */
class IniLineReader {
	IniLineReaderClient client;
	Reader in;

	IniLineReader (IniLineReaderClient c, Reader r) {
		this.in = r;
		client = c;
	}

	public void read (IniExceptionCollector iec) throws IniException {
	   int curlineno = 0;
		String line = new String("");

		try {
		   BufferedReader reader = new BufferedReader(in);
         final int BUFFER_SIZE = 80;
         StringBuffer linebuf = new StringBuffer(BUFFER_SIZE);
		   int lineno = 0;
		   curlineno = lineno + 1;
		   while ((line = reader.readLine()) != null) {
		   	++lineno;
            linebuf.append(line.trim());
		   	if (linebuf.length() > 0
		   	    &&
		   	    linebuf.charAt(linebuf.length() - 1) == '\\') {
		   	   // A space replaces the backslash so the joined parts stay apart.
		   	   linebuf.setCharAt(linebuf.length() - 1, ' ');
		   	   continue;
		   	} else {
                  if (linebuf.length() > 0)  {
                     client.setLine(curlineno, linebuf.toString());
                     try {
                        client.line(linebuf);
                     } catch (IniException ie) {
                        IniException _ie = new IniException("line " + curlineno
                                                            + ", column " + ie.getColumn()
                                                            + ", " + ie.getMessage() + " (" + line + ")");
                        if (iec == null) {
                           throw _ie;
                        } else {
                           iec.collect(_ie);
                           // Clearing the client's tokens lets the next line start fresh after a
                           // collected error.
                           client.clearTokens();
                        }
                     }
                     linebuf.setLength(0);
                  }
		   		   // Also runs for blank lines, which are counted but never passed on.
		   		   curlineno = lineno + 1;
		   	}
		   }
		   client.line(null);
		} catch (IOException ioe) {
		   throw new IniException("error while reading ini file:"
		   	+ ioe);
		}
	}
}
