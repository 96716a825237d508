/*
 * Turns separated-column text into one field map per record, keyed by names taken from a header
 * line. setScanner reads the settings from a table registered for the scanner, and setSource then
 * settles the header and parses the first record. fetchLine passes over header, skip and malformed
 * lines, rebuilds the field list when a header line appears mid-stream, and hands lines with
 * surplus columns to sweepLine when a sweep field is set.
 */
package nl.cyrofen.cea.gensub.scanning;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import nl.cyrofen.cea.gensub.matching.PlatformEvent;
import nl.cyrofen.cea.logging.MainLogger;
import nl.cyrofen.util.CSVTokenizer;
import nl.cyrofen.util.Table;
import nl.cyrofen.util.TableManager;

public class HeaderLineSource extends FileSource implements LogSource {

	String d_separator = " ";

	/**
	 * Values of the current record keyed by header name; every fetchLine that finds a record
	 * returns this same object, refilled in place.
	 */
	Map map;

	/**
	 * Header names in column order; its size is the expected column count.
	 */
	List vector;

	String d_sweepfield = null;

	Matcher d_headerline = null;

	Matcher d_skipline = null;

	String d_defaultHeaderLine = null;

	public void setSource(Reader source) {
		super.setSource(source);

		// These must exist before useDefaultHeaderLine below fills vector.
		map = new HashMap();
		vector = new Vector();

		boolean readHeaderLine = true;
		boolean reuseFirstLine = false;

		if (useDefaultHeaderLine()) {
			readHeaderLine = false;
			reuseFirstLine = true;
		}

		if (d_headerline != null && isHeaderLine((String) d_nextline)) {
			readHeaderLine = true;
		}

		if (readHeaderLine) {
			if (readHeaderLine((String) d_nextline)) {
				reuseFirstLine = false;
			}
		}

		// The first line is parsed as the first record only when a default header applies and no
		// header was read from that line; otherwise it is consumed.
		d_nextline = fetchLine(reuseFirstLine);
	}

	private boolean useDefaultHeaderLine() {
		if (d_defaultHeaderLine == null) {
			return false;
		}
		return readHeaderLine(d_defaultHeaderLine, null);
	}

	public void setSweepfield(String fieldname) {
		d_sweepfield = fieldname;
	}

	public void setSeparator(String sep) {
		d_separator = sep;
	}

	public void setHeaderLine(String headerlineregex) {
		try {
			d_headerline = Pattern.compile(headerlineregex).matcher("");
		} catch (PatternSyntaxException pe) {
			throw new ScanningInitialisationException(
					"Invalid regular expression, " + pe.getPattern() + ": "
							+ pe.getDescription());
		}
	}

	public void setSkipLine(String skiplineregex) {
		try {
			d_skipline = Pattern.compile(skiplineregex).matcher("");
		} catch (PatternSyntaxException pe) {
			throw new ScanningInitialisationException(
					"Invalid regular expression, " + pe.getPattern() + ": "
							+ pe.getDescription());
		}
	}

	public void setScanner(Scanner scanner) {
		super.setScanner(scanner);
		// The separator is required and must be one character; sweepfield, defaultheaderline,
		// headerline and skip are optional but may not be empty.
		Table table = TableManager.getTableManager().getTable(
				"HeaderLineSource" + scanner.hashCode());

		if (table != null) {
			d_separator = (String) table.lookup("name", "separator", "value",
					"");

			if (d_separator.length() != 1)
				throw new ScanningInitialisationException(
						"separator for HeaderLineSource must be a single character");

			d_sweepfield = (String) table
					.lookup("name", "sweepfield", "value");

			if (d_sweepfield != null && d_sweepfield.length() < 1)
				throw new ScanningInitialisationException(
						"sweepfield for HeaderLineSource must be a fieldname");

			d_defaultHeaderLine = (String) table.lookup("name",
					"defaultheaderline", "value");
			if (d_defaultHeaderLine != null && d_defaultHeaderLine.length() < 1)
				throw new ScanningInitialisationException(
						"DefaultHeaderLine field has bad value");

			String headerlineregex = (String) table.lookup("name",
					"headerline", "value");

			if (headerlineregex != null) {
				if (headerlineregex.length() < 1) {
					throw new ScanningInitialisationException(
							"headerline for HeaderLineSource must be a regex string");
				}

				setHeaderLine(headerlineregex);
			}

			String skiplineregex = (String) table.lookup("name", "skip",
					"value");

			if (skiplineregex != null) {
				if (skiplineregex.length() < 1) {
					throw new ScanningInitialisationException(
							"skiplineregex for HeaderLineSource must be a fieldname");
				}

				setSkipLine(skiplineregex);
			}

		} else {
			throw new ScanningInitialisationException(
					"Scanner hasn't defined recordlayout for HeaderLineSource");
		}
	}

	/**
	 * sweeps a line with more columns than the header has fields, collecting
	 * the surplus columns into the sweep field
	 * 
	 * @param line the line to sweep
	 * @param separatorcount the number of separators in the line
	 * @return true if the line could be mapped onto the header fields
	 */
	private boolean sweepLine(String line, int separatorcount) {
		boolean done = false;
		int index = 0;
		int limit = vector.size();
		// Parses the line afresh, dropping the values fetchLine stored on its first pass.
		map.clear();
		CSVTokenizer tokens = new CSVTokenizer(line, d_separator, true, reader);
		while (tokens.hasMoreTokens() && index < limit) {
			String token = tokens.nextToken();
			String fieldname = (String) vector.get(index);

			if (!fieldname.equals(d_sweepfield)) {
			    if (token.equals(d_separator)) {
			        index++;
			    } 
			    else {
					if (!token.equals("")) {
						map.put(vector.get(index), token);
					}
				}
			}

			else {
				StringBuffer value = new StringBuffer();

				// separatorcount - (limit - 1) is the number of separaters that
				// will fall into
				// the sweep field, but since the number/index of the limit and
				// separator doesn't
				// match (limit starts counting from 1, separator from 0), we
				// add one.

				int sweepindex = 0;
				// A sweep field in the last column takes everything to the line end; elsewhere it
				// stops so that one separator remains per later field.
				boolean last = (index == limit - 1);
				if (!token.equals(d_separator)) {
					value.append(token);
				} else {
					sweepindex++;
				}

				while (last ? tokens.hasMoreTokens()
						: sweepindex < separatorcount + 1 - limit + 1) {
					token = tokens.nextToken();

					if (token.equals(d_separator)) {
						sweepindex++;
						continue;
					}

					// Empty columns in the swept span collapse, because separators are counted,
					// not copied; one separator is put back only between text tokens.
					if (value.length() != 0) {
						value.append(d_separator);
					}
					value.append(token);
				}

				if (value.length() != 0) {
					map.put(d_sweepfield, value.toString());
				}
				// A last sweep field leaves index at limit - 1, as the check below needs.
				if (!last) {
					index++;
				}
			}
		}
		done = (index + 1 == limit && !tokens.hasMoreTokens());

		if (!done) {
		    MainLogger.error("(After sweep) Wrong number of columns in line "
					+ d_linecount + " skipping...");
		}
		return done;
	}

	protected boolean readHeaderLine(String sLine) {
		return readHeaderLine(sLine, d_headerline);
	}

	/**
	 * Clears vector first, so a rejected line leaves no field list. With a matcher, the header
	 * text is its last group, or the whole match when it has no groups, while the test itself runs
	 * on d_headerline.
	 */
	protected boolean readHeaderLine(String sLine, Matcher matcher) {
		String line = sLine;
		vector.clear();

		if (matcher != null) {
			if (!isHeaderLine(line)) {
				return false;
			}
			Matcher m = matcher;
			line = m.group(m.groupCount());
			line = line.trim();
		}

		if (line == null || line.trim().equals("")) {
			return false;
		}
		CSVTokenizer st = new CSVTokenizer(line, d_separator, false, reader);

		while (st.hasMoreTokens()) {
			String name = st.nextToken();
			// Slashes, dashes, spaces and colons become underscores; a repeated name gets x
			// appended, so a, a, a becomes a, ax, axx.
			name = name.replace('/', '_');
			name = name.replace('-', '_');
			name = name.replace(' ', '_');
			name = name.replace(':', '_');

			// Make sure there are no duplicates
			while (vector.contains(name)) {
				name += "x";
			}

			vector.add(name);
		}

		// A trailing separator declares one more column named rest_of_line.
		if (line.toString().endsWith(d_separator)) {
			vector.add("rest_of_line");
		}

		if (vector.size() == 0) {
			return false;
		}
		return true;
	}

	protected boolean isHeaderLine(String line) {
		if (line != null) {
			d_headerline.reset(line);
			return d_headerline.matches();
		}
		return false;
	}

	protected boolean isSkipLine(String line) {
		if (line == null || d_skipline == null) {
			return false;
		}
		d_skipline.reset(line);
		return (d_skipline.matches());
	}

	protected Object fetchLine() {
		return fetchLine(false);
	}

	/**
	 * Skips a record by refilling the map d_nextline refers to; NOMATCH means the input ended.
	 */
	public int skipNext(PlatformEvent pe) {
		if (fetchLine(false) == null)
			return LogSource.NOMATCH;
		return LogSource.MATCHED;
	}

	/**
	 * Reads lines until one yields a complete record and returns map, or null at end of input;
	 * bReUseFirstLine parses the held d_nextline first. Header-pattern lines replace the field
	 * list, and skip lines and lines before any header are passed over. A line is complete when it
	 * has limit - 1 separators, e.g. 2 for header a b c.
	 */
	private Object fetchLine(boolean bReUseFirstLine) {
		boolean done = false;
		int limit = vector.size();

		boolean bReUseCurLine = bReUseFirstLine;

		while (!done) {

			int index = 0;
			boolean bHeaderLine = false;
			boolean bSkipLine = false;

			map.clear();

			String line;

			try {
				if (bReUseCurLine) {
					line = (String) d_nextline;
				} else {
					line = reader.readLine();
					d_linecount++;
				}
				bReUseCurLine = false;

			} catch (IOException e) {
				throw new ScanningException(e.getMessage());
			}

			if (line == null) {
				return null;
			}

			if (d_headerline != null && isHeaderLine(line)) {
				bHeaderLine = true;
				if (readHeaderLine(line)) {
					limit = vector.size();
				}
			}

			if (!bHeaderLine && isSkipLine(line)) {
				bSkipLine = true;
			}

			if ((limit > 0 && !bHeaderLine) && (!bSkipLine)) {

				CSVTokenizer tokens = new CSVTokenizer(line, d_separator, true,
						reader);

				while (tokens.hasMoreTokens() && index < limit) {
					String token = tokens.nextToken();
					if (token.equals(d_separator)) {
						index++;
					} else {
						if (!token.equals("")) {
							map.put(vector.get(index), token);
						}
					}
				}

				// Counts the separators left, so index ends as the line's total separator count,
				// which sweepLine receives.
				while (tokens.hasMoreTokens()) {
					String token = tokens.nextToken();
					if (token.equals(d_separator))
						index++;
				}

				if (((index + 1 > limit) || (index + 1 < limit))
						&& d_sweepfield == null) {
				    MainLogger.error("Wrong number of columns in line "
							+ d_linecount + " skipping...");
				}

				done = (index + 1 == limit);

				// Lines with too few columns are never swept; with a sweep field set they are
				// skipped without a log entry.
				if ((index + 1 > limit) && d_sweepfield != null) {
					done = sweepLine(line, index);
				}
			}
		}

		return map;
	}

	public int matchNextGreedy(PlatformEvent pe) throws ScanningException {
		int res = -1;

		// d_nextline is the record map, so its fields are handed to the event before matching; the
		// fetchLine after matching refills that same map.
		while (res != LogSource.MATCHED && hasNext()) {
			try {
				pe.setProperties((HashMap)d_nextline);

				res = d_scanner.matchLine(this, d_nextline, pe);
				pe.setLineCount(d_linecount);
				pe.setSubLogNumber(d_sublogtype);
				d_nextline = fetchLine();
			} catch (ScanningException e) {
				throw new ScanningException("read failed at line "
						+ d_linecount + ":" + d_nextline + "; " + e);
			}
		}
		return res;
	}
}
