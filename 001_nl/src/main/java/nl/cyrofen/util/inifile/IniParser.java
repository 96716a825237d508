package nl.cyrofen.util.inifile;

import java.util.ArrayList;
import java.util.List;

/** The Ini Parser - called from the IniTokenizer.
  * Parses the Ini Stream and informs the IniParserClient of the
  * section and line details.
  *
  * @see IniParserClient
  */
class IniParser implements IniTokenizerClient {
	private IniParserClient client;

	private List lineTokenTypes  = null;
	private List lineTokenValues = null;
	private List lineTokenPositions = null;

	private int currentline;
	private String line;

	/** Construct the Parser using a IniParserClient
	  */
	IniParser(IniParserClient IPC) {
		client = IPC;

		lineTokenTypes  = new ArrayList();
		lineTokenValues = new ArrayList();
		lineTokenPositions = new ArrayList();
	}

	/** Pass in the linenumber and the line
	  */
	public void setLine(int lineno, String L) {
		currentline = lineno;
		line = L;
	}

	public void clearTokens() {
		lineTokenTypes.clear();
		lineTokenValues.clear();
		lineTokenPositions.clear();
	}

	public void putToken(int tokentype, String tokenvalue, int col) throws IniException {
		// token types 6 and 11 end the current line
		if(tokentype==6 || tokentype==11) {
			// A line with no tokens sends nothing to the client; otherwise a 6 marker is appended
			// so the handlers always find an end, and the lists are cleared for the next line.
			if(lineTokenTypes.size() > 0) {
				lineTokenTypes.add(new Integer(6));
				lineTokenValues.add(null);
				lineTokenPositions.add(new Integer(col));
				handleLine();
				clearTokens();
			}
		} else {
			lineTokenTypes.add(new Integer(tokentype));
			lineTokenValues.add(tokenvalue);
			lineTokenPositions.add(new Integer(col));
		}
	}

	private int getType(int i) { 
		if(getLength()>i) {
			return ((Integer) lineTokenTypes.get(i)).intValue();
		} else {
			// Past the last token the type reads as 6, so every lookahead in the handlers sees an
			// end of line instead of running off the list.
			return 6;
		}
	}

	private String getValue(int i) { 
		if(getLength()>i) {
			return (String) lineTokenValues.get(i);	
		} else {
			return null;
		}
	}

	private int getPosition(int i) { 
		if(getLength()>i) {
			return ((Integer) lineTokenPositions.get(i)).intValue();	
		} else {
			// Past the end, the error column is placed just after the last token, e.g. a value
			// "abc" at column 10 gives 14. With no tokens at all this recurses on index -1 and
			// never ends, so it relies on putToken never running handleLine on an empty list.
			if(getValue(getLength()-1)!=null) {
				return getPosition(getLength()-1) + getValue(getLength()-1).length() + 1;
			} else
				return getPosition(getLength()-1) + 1;
		}
	}

	private int getLength() {
		return lineTokenTypes.size();
	}

	/** The \p handleLine routine gets called by the
	  * \p putToken routine and decides what to call for this
	  * line.
	  * If the line starts with a '[' (optionally after a leading
	  * comment), this is a iniheader, otherwise an iniline.
          */
	private void handleLine() throws IniException {
		// A section header starts with type 4, possibly after one leading type 8 comment; any
		// other line goes to handleIniLine.
		if(getType(0) == 4 ||
		  (getType(0) == 8 && getType(1) == 4)) {
			handleIniHeader();
		} else {
			handleIniLine();
		}
	}

	private void handleIniHeader() throws IniException {
		int curpos = 0;

		String startcomment = null;
		String sectionname = null;
		List namevalues = new ArrayList();
		String eolcomment = null;
		if(getType(curpos)==8) { startcomment = getValue(curpos++); }
		// Header arguments follow type 3 as name[=value] pairs split by type 2; each pair is a
		// two-element list, with a null value when there is no '='.
		if(getType(curpos)==4 && getType(curpos+1)==7) {
			sectionname = getValue(curpos+1);
			curpos+=2;

			// get tokenNV's
			if(getType(curpos)==3) {
				curpos++;

				// as long as we have tokens of the form: Const1[=Str1], etcc, we want to parse this.
				boolean more = (getType(curpos)==7);

				while(more) {
					// We got a constant
					if(getType(curpos)==7) {
						String name = getValue(curpos++);
						String value;
						if(getType(curpos)==1) {
							curpos++;
							if(getType(curpos)==7) {
								value = getValue(curpos++);
							} else
								throw new IniException("argument value expected").setColumn(getPosition(curpos-1));
						}
						else value = null;

						List v = new ArrayList(2);
						v.add(name);
						v.add(value);
						namevalues.add(v);

						more = (getType(curpos)==2);
						if(more) curpos++;
					} else
						throw new IniException("argument name expected").setColumn(getPosition(curpos));
				}
			}
			// After the arguments only a type 5, an optional type 9 comment and the line end may
			// follow; anything else throws with the column of the offending token.
			if(getType(curpos)==5) {
				curpos++;
			} else
				throw new IniException("expected ] to close section header").setColumn(getPosition(curpos));

			if(getType(curpos)==9) { eolcomment = getValue(curpos++); }
			if(getType(curpos)==6) {
				client.iniSectionHeader(startcomment, sectionname, namevalues, eolcomment, currentline, line);
			}
			else
				throw new IniException("unexpected items after ]").setColumn(getPosition(curpos));
		} else
			throw new IniException("expected a '[' followed by the sectionname").setColumn(getPosition(curpos));
	}

	/** A Special kind of String.replace routine. This one replaces
	  * all the \" into \\", because we need to quote all strings again
	  * in the command expansion.
	  */
	private String escapeQuotes(String inp) {
		StringBuffer res = new StringBuffer();
		for(int i=0; i<inp.length(); i++) {
			char ch = inp.charAt(i);
			if(ch=='"') { res.append('\\'); }
			res.append(ch);
		}
		return res.toString();
	}

	/** Handle IniLine tries to parse an ini-line. It checks
	  * for the following syntax LHS[=RHS].
	  * LHS is a comma-seperated list of names (generally just 1)
	  */
	private void handleIniLine() throws IniException {
		int curpos = 0;

		String startcomment = null;
		List names  = new ArrayList();
		List values = new ArrayList();
		String eolcomment = null;
		if(getType(curpos)==8) { startcomment = getValue(curpos++); }

		// get token1's
		boolean more = true;
		while(more) {
			// We we got a constant - or something that might be a constant
			if(getType(curpos)==7 || getType(curpos)==10)
				names.add(getValue(curpos++));
			else
			// or we have a comma to be forgiven
			if(getType(curpos)==2) names.add(null); else	
			// or we have an EOLcomment or empty line
			if(getType(curpos)==9 || getType(curpos)==6) names.add(null); else
				throw new IniException("expected name").setColumn(getPosition(curpos));

			more = (getType(curpos)==2);
			if(more) curpos++;
		}

		// get tokens
		if(getType(curpos)==1) {
			curpos++;

			// parse comma-separated values up to the end of the line
			more = (getType(curpos)!=6);

			while(more) {
				String value = "";
				// We got a constant or a string - this is the allowable case
				if(getType(curpos)==7 || getType(curpos)==10) {
					// Next tokens of type 7 or 10 join into one value; a type 10 part after the
					// first is wrapped in quotes again with its inner quotes escaped, e.g. a then
					// "x" gives a"x".
					while(getType(curpos)==7 || getType(curpos)==10) {
						// token is double-quoted, so put it between \"'s again (see escapeQuotes)
						// except when it is the first 'part' of the value
						if(getType(curpos)==10 && !value.equals("")) {
							// Escapes each double quote with a backslash, e.g. he said "hi" turns
							// into he said \"hi\".
							value = value+'"'+escapeQuotes(getValue(curpos))+'"';
						} else // concatenate values
							value = value+getValue(curpos);
						curpos++;
					}
				} else
					throw new IniException("expected string or value"+getType(curpos)).setColumn(getPosition(curpos));
 				values.add(value);

				more = (getType(curpos)==2);
				if(more) curpos++;
			}
		}
		if(getType(curpos)==9) { eolcomment = getValue(curpos++); }
		if(getType(curpos)==6) {
			client.iniSectionBodyLine(startcomment, names, values, eolcomment, currentline, line);
		}
		else
			throw new IniException("not a legal iniline").setColumn(getPosition(curpos));
	}
}
