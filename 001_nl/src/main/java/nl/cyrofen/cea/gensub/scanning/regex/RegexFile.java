/*
 * Scanner that tests each input line against a per-element regular expression, kept in a
 * RegexState attached to the GSL_Element. setup takes the regex from the section's second
 * argument, and match runs find on the line and records whether it hit. getIndexedMatch and
 * getDimension read groups from that same matcher, so they reflect the last match call.
 * getNextLine falls back to the unmatched tail of the current line when no new line is available.
 */
package nl.cyrofen.cea.gensub.scanning.regex;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import nl.cyrofen.cea.gensub.matching.PlatformEvent;
import nl.cyrofen.cea.gensub.scanning.ScanningInitialisationException;
import nl.cyrofen.util.inifile.IniSection;

public class RegexFile extends GSL_Scanner {

	private String d_currentline;

	/**
	 * Per-element state: the source regex, its compiled matcher (null after a syntax error) and
	 * whether the last find succeeded.
	 */
	private class RegexState {
		String d_regex = "";
		Matcher d_matcher = null;
		boolean d_found = false;
	
		private RegexState(String regex, int lno) throws ScanningInitialisationException {
			setRegexp(regex, lno);
			}

		public String getRegexp() { return d_regex; }
		public void setRegexp(String regex, int lno) throws ScanningInitialisationException {
			try {
				d_regex = regex;
				// The (?s) prefix lets . match line terminators, so a regex can span a multi-line
				// record.
				d_matcher = Pattern.compile("(?s)"+regex).matcher("");
				}
			catch (PatternSyntaxException pse) {
				// The error goes to collectSIException rather than being thrown; with a null
				// matcher, match returns true for every line.
				d_regex = null;
				d_matcher = null;
				collectSIException("line "+lno+", "+
						"not a valid regular expression: "+regex);
				}
			}

		public String toString() { return ",\""+d_regex+"\"]\n"; }
		}

	public RegexFile() {
		}


	public String toString() {
		return d_root.toString();
		}

	public void setupElement(GSL_Element node) throws ScanningInitialisationException { 
		RegexState rs = new RegexState("",0);
		node.setState(rs);
		}

	public void setup(GSL_Element node, IniSection sec) throws ScanningInitialisationException { 
		RegexState rs = new RegexState("",sec.lineno());
	
		// When the argument count is not two, the error is collected and no state is set on the
		// node.
		if (sec.sizeArgs()!=2) {
			collectSIException(
				"line "+sec.lineno()+", "+
				sec.ident()+
				": should have two arguments <name>,<regex> ("+sec.line()+")");
			return;
			}

		String regex = sec.getArgName(1);
		rs.setRegexp(regex, sec.lineno());
		node.setState(rs);
		}

	boolean match(GSL_Element node, Object line, PlatformEvent pe) { 
		RegexState rs = (RegexState)node.getState();
		d_currentline = (String)line;
		if (rs.d_matcher!=null) {
			rs.d_matcher.reset((String)line);
			rs.d_found = rs.d_matcher.find();
			return rs.d_found;
			}
		else {
			return true;
			}
		}

	Object getNextLine(GSL_Element node) { 
		RegexState rs = (RegexState)node.getState();
		// Eerst een nieuwe regel opvragen; is die er niet en hadden we een regex,
		// dan verder met de rest van de huidige regel
		Object newline = getLine();
		// The tail after the match end is used only when there is no new line and a previous find
		// succeeded past position zero; for example, line "ab;cd" with match end 3 yields "cd".
		if (newline==null && rs.d_matcher!=null && d_currentline!=null && rs.d_found && rs.d_matcher.end()>0) { // only if we  had matches
			newline=d_currentline.substring(rs.d_matcher.end());
			}
		return newline;
		}


	// Maximum dimension is te bepalen door te kijken naar de indices
	// die aangemaakt zijn tijdens SETUP
	int getDimension(OperCount oc, Object line, Object state) {
		RegexState rs = (RegexState)state;
		return rs.d_matcher.groupCount();
		}

	Object getIndexedMatch(OperRef or, Object line, Object state) {
		RegexState rs = (RegexState)state;
		// Index 0 returns the whole match; indices above groupCount return null rather than
		// throwing.
		if (or.refixs[0] == 0) {
			return rs.d_matcher.group();
			}
		else if (or.refixs[0] > rs.d_matcher.groupCount()) {
			return null;
			}
		else {
			return rs.d_matcher.group(or.refixs[0]);
			}
		}
	}
