package nl.cyrofen.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.NoSuchElementException;

/**
 * Class used to read or parse CSV-lines from a string or character stream. This
 * class is based on the Java String Tokenizer.  
 * 
 * This tokenizer can handle comma delimited value fields with one special character delimited,
 * e.g: <code>aap,-noot-,mies"12",,"del""ta"  </code>
 * When this text follows a call to the nextToken() methode, it will return the following tokens in this order:
 * <table>
 * <tr><td> NR </td><td> Token                    </td><td> Comments                                         </td></tr>
 * <tr><td> 1  </td><td> aap                      </td><td>                                                  </td></tr>
 * <tr><td> 2  </td><td> -noot-                   </td><td> The - quotes are part of the token string.     </td></tr>
 * <tr><td> 3  </td><td> mies"12"                 </td><td> The " quotes are part of the token string.     </td></tr>
 * <tr><td> 4  </td><td> (empty string)           </td><td>                                                  </td></tr>
 * <tr><td> 5  </td><td> del"ta                   </td><td>                                                  </td></tr>
 * </table>
 * <p>
 * This tokenizer can handle double quote qualfied value fields with one special character delimited.
 * The qualifier between the quotes are the quotes itself.
 * <p>
 * <code> aap,-noot-,mies"12",,"del""ta" </code>
 *
 * When a quoted field is added to a record without trailing delimiter, the remaining part of the
 * record is read. This is convenient if a field consists of a long text with e.g. CR/LF-
 * characters without quotes. The following line shows an example:
 * <p>
 * <code> aap,noot,"mie</code>
 * <p>
 * <code> s1</code>
 * </p>
 * <p>
 * The the action for this code is to read the next line if possible and add the remaining text to the current one.
 * If this text follows a call to the nextToken() methode, it will return the following tokens in this order:
 * <table>
 * <tr><td> NR </td><td> Token                    </td><td> Comments                                         </td></tr>
 * <tr><td> 1  </td><td> aap                      </td><td>                                                  </td></tr>
 * <tr><td> 2  </td><td> noot                     </td><td>                                                  </td></tr>
 * <tr><td> 3  </td><td> mie - LF - s1            </td><td>                                                  </td></tr>
 * </table>
 * To be able to reset the buffer, the <code>BufferedReader</code> given to the constructor must support
 * mark/reset with a read-ahead limit of <code>MAX_BUFFERSIZE</code> characters.
 * </p>
 * <p>
 * This class uses the @see java.lang.StringBuffer methodes.
 * </p>
 * 
 */
public class CSVTokenizer {

    /**
     * Current position.
     */
    private int currentPosition;
    /**
     * The maximum position.
     */
    private int maxPosition;
    /**
     * The remaining string to read
     */
    private String str;
    /**
     * The delimiters to use.
     */
    private String delimiters;
    /**
     * When true all delimiters are returned as tokens.
     */
    private boolean retDelims;
    /**
     * When true a qualified token is found. 
     */
    private boolean startQuote;
    /**
     * The BufferedReader from which this string tokenizer reads its text.
     */
    private BufferedReader d_source;
    /**
     * Pair quote found when scanning a qualified token. 
     */
    private boolean d_endQuote;
    /**
     * True if scanning of token may end 
     */
    private boolean d_endScan;
    /**
     * End position of token when a delimiter is found immediately
     * after the end quote. 
     */
    private int d_endPosition;
    /**
     * True if buffer is marked for possible backup.
     */
    private boolean d_markBuffer;
    /**
     * Backup of the strng to process.
     */
    private String d_backupStr;
    /**
     * Backup of the position when buffer was marked. 
     */
    private int d_backupPos;
    /**
     * Start position of a token.
     */
    private int startPosition;
    /**
     * Previous token is a delimiter.
     */
    private boolean d_prevDelim;
    /**
     * Constant defining a quote character.
     */
    private static final char C_QUOTE = '"';
    /**
     * The read-ahead limit in characters used when marking the source reader
     * while scanning a multiline token.
     */
    private static int MAX_BUFFERSIZE = 1024;
    /**
     * Highest character code among the delimiters. A character above it cannot be a delimiter, so
     * scanToken can skip the indexOf lookup for it.
     */
    private char maxDelimChar;
    
    /**
     * Get the maximum delimiter char to speed up the indexOf method
     * in the scanToken method of this class
     */
    private void setMaxDelimChar() {
        // Starts at 0, so an empty delimiter string leaves maxDelimChar at 0. Then only a NUL
        // character could pass the quick check in scanToken.
        char m = 0x00;
        for (int i = 0; i < this.delimiters.length(); i++) {
            char c = this.delimiters.charAt(i);
            if (m < c) m = c;
        }
        this.maxDelimChar = m;
    }

    /**
     * Constructs a string tokenizer for the specified string. All
     * characters in the <code>delim</code> argument are the delimiters
     * for separating tokens.
     * <p>
     * If the <code>returnDelims</code> flag is <code>true</code>, then
     * the delimiter characters are also returned as tokens. Each
     * delimiter is returned as a string of length one. If the flag is
     * <code>false</code>, the delimiter characters are skipped and only
     * serve as separators between tokens.
     * 
     * @param newstr
     *                a string to be parsed.
     * @param delim
     *                the delimiters.
     * @param returnDelims
     *                flag indicating whether to return the delimiters as tokens.
     * @param source BufferedReader from which to read.
     * @exception IllegalArgumentException if newstr or delim is <CODE>null</CODE>,
     *                or if delim is the quote character
     */
    public CSVTokenizer(String newstr, String delim, boolean returnDelims, BufferedReader source) {
        if ((delim == null) || (newstr == null)) {
            throw new java.lang.IllegalArgumentException("Null and/or empty string arguments");
        }
        // Only a delimiter string that is exactly one quote is rejected. A quote mixed with other
        // delimiters, such as ",\"", is accepted.
        if (delim.equals(String.valueOf(C_QUOTE))) {
            throw new java.lang.IllegalArgumentException("delimiter is quote");            
        }
        currentPosition = 0;
        str = newstr;
        maxPosition = str.length();
        delimiters = delim;
        retDelims = returnDelims;
        startQuote = false;
        d_source = source;
        startPosition = 0;
        // Counts as if a delimiter came just before the first token. This stops scanToken from
        // taking a leading delimiter as a one-character token on the first call.
        d_prevDelim = true;
        setMaxDelimChar();
    }

    /**
     * Mark the buffer in all readers so it can be restored if necessary.
     *
     * @param position position in current string where startQuote is found.
     * @throws IOException
     */
    private void markBuffer(int position) throws IOException {
        // Marks only once per token. Later calls while the same quoted token spans more lines keep
        // the first backup, so a restore goes back to where the token started.
        if (!d_markBuffer) {
            d_markBuffer = true;
            // String and position for backup/restore buffer
            d_backupStr = str;
            // Keep last position.
            d_backupPos = position - 1;
            // When a new record is added mark so the current string can be reassigned.
            if (d_source != null) {
                // Lines read after this mark must total no more than MAX_BUFFERSIZE characters.
                // Otherwise reset() fails once the mark is invalidated, and nextToken turns the
                // IOException into NoSuchElementException.
                d_source.mark(MAX_BUFFERSIZE);            
            }
        }        
    }
    
    /**
     * Reset the buffer in all readers.
     * 
     * @param restore true to restore the string and reader to the marked state.
     * @param position position in current string where new token starts.
     * @return new position when buffer is not restored
     * @throws IOException
     */    
    private int unmarkBuffer(boolean restore, int position) throws IOException {
        int pos = position;
        if (d_markBuffer) {
            // Restoring drops every line appended since the mark and rewinds the reader. Clearing
            // startQuote makes the rest be scanned as an ordinary unquoted field.
            if (restore) {
                str = d_backupStr;
                maxPosition = str.length();
                startQuote = false;
                // Resumes just past the opening quote. For ab,"cd with no closing quote, scanning
                // restarts at c, so the quote becomes part of an unquoted field.
                pos = d_backupPos + 1;
                if (d_source != null) {
                    d_source.reset();            
                }
            }
            d_backupStr = "";
            d_markBuffer = false;            
        }
        return pos;
    }    
    
    /**
     * Start with a (next) lines not employed by a previous token.
     * 
     * @param position position in current string from which a new token starts.
     * @return true if a (next) line is available
     * @throws IOException
     */
    private boolean readNextLine(int position) 
    		throws IOException
    {
        if (d_source == null) {
            return false;
        }
        String line = d_source.readLine();
        if (line == null) {
            return false;
        }
        // Joins with "\n", so the token holds LF even where the source line ended in CR/LF. The
        // position argument is not used.
        str = str + "\n" + line;
        maxPosition = str.length();
        return true;
    }
    
    /**
	 * Skips the rest of a term until a delimiter is found.
     * <p>
     * This call only makes sense after call to readQuotes with 
     * d_endQuote equals true
     * 
     * @param position position to start skipping.
	 */
    private void skipAll(int position) {
        d_endPosition = position;
        // Moves d_endPosition to the next delimiter, or to maxPosition if none follows. Text after
        // a closing quote, as in "ab"cd, is skipped and not added to the token.
        while ((d_endPosition < maxPosition) && (delimiters.indexOf(str.charAt(d_endPosition)) < 0)) {
            d_endPosition++; 
        }          
    }
    
    /**
     * Skip over a number of quotes.
     * <p>
     * An odd number of quotes ends a qualified token.
     * 
     * @param position position to start skip.
     * @return new position.
     */
    private int readQuotes(int position) {
        int pos = position;
        d_endQuote = false;
        d_endScan = false;
        // Each quote flips d_endQuote, so an odd run ends the field. For example, "" stays inside
        // it as an escaped quote, while """ closes it after one literal quote.
        while ((pos < maxPosition) && (str.charAt(pos) == C_QUOTE)) {
            pos++;
            d_endQuote = !d_endQuote;
        }
        // A closing quote at the very end of the string does not set d_endScan. The while loop in
        // scanToken then ends on its own condition.
        if (d_endQuote && (pos < maxPosition)) {
            // There may be a rest record to read
            if (delimiters.indexOf(str.charAt(pos)) < 0) {
                skipAll(pos);
            }
            d_endScan = true;
        }
        return pos;
    }
    
    /**
     * Skips the rest of the record after a qualified field (quoted)
     * on the last line with a newline character in each of the middle lines.
     * The currentpostion field is returned.
     * 
     * @param startPos Where to start with scanning
     * @return New currentposition
     */
    private int scanToken(int startPos)
    		throws IOException {
    	
        int position = startPos;
        char c;
        d_endQuote = false;
        d_endPosition = -1;
        // Clears any mark state left over from the previous token before a new one is scanned.
        d_markBuffer = false;

        if (position < maxPosition) {
            // A field is quoted only when the quote is its first character. A quote later in a
            // field, as in mies"12", stays literal.
            if (str.charAt(position) == C_QUOTE) {
                startQuote = true;
                position++;
                markBuffer(position);            
                if ((position == maxPosition) && !readNextLine(position)) {
                    // Reset buffer to process a field without a final quote.
                    position = unmarkBuffer(true, position);
                }
            } else {
                startQuote = false;
            }
        }
        while (position < maxPosition) {
            c = str.charAt(position);
            if (startQuote) {
                if (c == C_QUOTE) {
                    // May be the final quote pair.
                    position = readQuotes(position);
                    if (d_endScan) {
                        // Read a final pair of quotes - scanning is done.
                        // Reset buffer has not been set.
                        unmarkBuffer(false, -1);
                        return position;
                    }
                } else {
                    position++;
                }
                // Without a closing quote, the token keeps pulling in more lines until the source
                // is empty. Then it falls back to the marked state.
                if ((position == maxPosition) && !d_endQuote) {
                    if (!readNextLine(position)) {
                        // Reset buffer to process a field without a final quote.
                        // markBuffer has alredy been invoked.
                        position = unmarkBuffer(true, position);
                    }
                }
            } else {
                // The maxDelimChar check is a shortcut only. For delimiter characters the indexOf
                // call decides.
                if ((c <= maxDelimChar) && (delimiters.indexOf(c) >= 0)) {
                    // nextString is not called but returnDelims is set and
                    // the delimiter is not the first character.
                    // Proceed to scan the delimiter.
                    if (!d_prevDelim && (startPos == position) && retDelims) {
                        position++;
                    }
                    break;
                } else {
                    position++;                  
                }
            }
        }
    	return position;
    }

    /**
     * Tests if there are more tokens available.
     * <p>
     * 
     * @return <code>true</code> if there are more tokens available from this
     *         tokenizer's string; <code>false</code> otherwise.
     */
    public boolean hasMoreTokens() {
        // After the last token, or after a trailing delimiter, currentPosition may go past
        // maxPosition. That still reads as no more tokens.
        return currentPosition < maxPosition;
    }

    /**
     * Checks whether a token is a single delimiter character.
     * 
     * @param dummy token to analyse.
     * @return <code>true</code> if a single character delimiter is recognised.
     */
    private boolean isDelimiter(String dummy) {
    	if ((dummy.length() == 1) && (delimiters.indexOf(dummy.charAt(0)) >= 0)) {
    		return true;
    	} else {
    		return false;
    	}
    }
    
    /**
     * Returns the next token from this string tokenizer. 
     * Original token string found between delimiters, with quotes removed and
     * doubled quotes replaced by one.<br>
     * Note that this method is an alternative for using double explicit quotes of an embeded quote
     * by an escaped quote.
     * <p>
     * The next token is returned. But the delimiter char of a qualified token is only returned when the
     * returnDelimiters flag of this tokenizer is set to <code>true</code> and the previous token is not a 
     * delimiter as well.
     * 
     * @return the next token from this string tokenizer.
     * @exception NoSuchElementException if there are no more tokens in this
     *                tokenizer's string.
     */
    public String nextToken() {
        String dummy;
        if (currentPosition >= maxPosition) {
            throw new NoSuchElementException(
                    "Call of nextToken when last token already processed");
        }
        // With no delimiters, the whole string is a single token.
        if (delimiters.equals("")) {
            currentPosition = maxPosition;
            return str;
        }
        startPosition = currentPosition;
        try {
			currentPosition = scanToken(currentPosition);
		} catch (IOException ex) {
			// IOException from the reader is turned into the unchecked NoSuchElementException, so
			// callers lose the checked exception type.
			throw new NoSuchElementException(ex.getMessage());
		}
        if (startQuote) {
        	// Cuts off the opening quote and the character just before currentPosition. For
        	// "del""ta", this gives del""ta, and the replace step turns it into del"ta.
        	dummy = str.substring(startPosition + 1, currentPosition - 1);
        	// Handle escaped quotes.
        	dummy = dummy.replaceAll("\"\"", "\"");
        	// To compensate that c_quote is not the delimiter
            if (d_endPosition >= 0) {
                // Jumps past any text found after the closing quote, so the next step lands on the
                // delimiter.
                currentPosition = d_endPosition; 
            }
        } else {
        	dummy = str.substring(startPosition, currentPosition);      	
        }
        d_prevDelim = !startQuote && isDelimiter(dummy);
        // Without retDelims, the delimiter that ended this token is stepped over. At the end of
        // the string this pushes currentPosition to maxPosition + 1.
        if (!retDelims) {
            // Skip past the delimiter.
        	currentPosition++;
        }
        return dummy;
    }
    
    /**
     * Return the rest of the string that has not been read.
     * 
     * @return rest of string.
     */
    public String getResiduaryString() {
        if (currentPosition >= maxPosition) {
            return "";
        }
        // Includes any lines already appended from the reader for a multiline quoted field.
        return str.substring(currentPosition);
    }

}
