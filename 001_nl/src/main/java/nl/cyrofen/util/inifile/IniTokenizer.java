/*
 * Splits lines of an ini-style file into numbered tokens and passes each token, with its 1-based
 * column, to an IniTokenizerClient. line() is called once per input line, and with null at end of
 * input. It strips a trailing comment, then sends lines that start with '[' to headerLine() and
 * all other lines to bodyLine(). Comment text is collected across calls in sbComment, so
 * consecutive whole-line comments reach the client as one token ahead of the next line that has
 * content. Both scanners are state machines: a separator, quote or the line end closes the pending
 * value and emits it as a token, and each line with tokens finishes with an end-of-line token.
 */
package nl.cyrofen.util.inifile;

public class IniTokenizer implements IniLineReaderClient {
    
    final private static int STATE_BETWEEN      = 1;
    final private static int STATE_VALUE        = 2;
    final private static int STATE_STRING       = 3;
    final private static int STATE_STRINGCLOSED = 4;
    /**
     * Used only by bodyLine, after '=' or ','. Unlike STATE_BETWEEN, a line that ends in this
     * state still emits an empty value token, so "a=" yields a value after the '='.
     */
    final private static int STATE_START        = 5;
    
    /**
     * Receives every token and the forwarded setLine/clearTokens calls; it is set once by the
     * constructor.
     */
    IniTokenizerClient client;
    /**
     * Kept across line() calls: each comment is stored here as one '\n'-terminated entry until a
     * line with content flushes them all as one code-8 token.
     */
    StringBuffer       sbComment;
    /**
     * Static, so a change made through commentChar() applies to every tokenizer instance at once.
     */
    private static char chComment = '#';

    
    IniTokenizer(IniTokenizerClient c) {
        client = c;
        sbComment = new StringBuffer();
    }


    
    ////////////////////////////////////////////////////////////////////
    //                  I N T E R F A C E    I N F I L E
    ////////////////////////////////////////////////////////////////////
    
    public static void commentChar( String comment ) throws IniException {
        // Only the first character of the argument is kept.
        chComment = comment.charAt(0);
    }
    
    // IniLine interface implementation
    public void setLine (int lno, String l) {  client.setLine(lno, l);  }
    /**
     * Both calls pass straight through to the client without any tokenizing.
     */
    public void clearTokens() {  client.clearTokens();  }
    
    
    /*
     * Een lijn uit een ini-file inlezen. Strings beginnen en stoppen
     * alleen met een '"'. 
     * Een '\' maskeert het volgende teken.
     * Het commentaarteken aan het begin of na een spatie of tab
     * betekent: commentaar tot het einde van de regel.
     * @see nl.cyrofen.util.inifile.IniLineReaderClient#line(java.lang.StringBuffer)
     */
    
    public void line(StringBuffer l) throws IniException {
        // These flags serve only the comment scan below; headerLine and bodyLine track quoting
        // again on their own.
        boolean inString = false;
        boolean inEscape = false;
        int  commentstart = -1;
        
        // A null buffer marks end of input: the client gets code 11 at column 1 and nothing is
        // scanned.
        if (l == null) {                             //  EOF
            client.putToken(11, null, 1);
            return;
        }
        
        // scan for start of comment den vraag of token-lijn of kopregel is
        
        int stringLength = l.length();
        // The loop stops at the first comment character found. A quote toggles inString unless it
        // is escaped; a backslash toggles inEscape, so two backslashes cancel out, and any other
        // character clears a pending escape. A comment starts only outside quotes and at index 0
        // or right after a space or tab. So in "a=b#c" the '#' stays part of the value, while in
        // "a=b #c" commentstart becomes 4.
        for (int i=0; i< stringLength && commentstart==-1; i++) {
            switch (l.charAt(i)) {
                case '"':
                    if (!inEscape) inString = !inString;
                    else inEscape = false;
                    break;
                case '\\':
                    inEscape = !inEscape;
                    break;
                default:
                    if ( ( ( l.charAt(i) == chComment ) && ( !inString ) ) && 
                            ( ( i == 0) || ( l.charAt( i-1 ) == ' ' ) || ( l.charAt( i-1 ) == 0x09 ) ) ) {
                        commentstart = i;
                    }
                    if (inEscape) inEscape = false;
                    break;
            }
        }
        
        if (commentstart >= 0) {    // er is een comment
            // The length leaves out the comment character itself: for "x #ab" with commentstart 2,
            // the array holds the 2 chars "ab". An empty array is left unfilled.
            char[] comment = new char[stringLength-commentstart-1];
            if ( comment.length > 0 )
                l.getChars(commentstart+1, stringLength, comment, 0);
            // The stored text always starts with '#', whatever chComment is set to.
            sbComment.append("#");
            sbComment.append(comment);
            sbComment.append('\n');
            // A whole-line comment produces no token now; it waits in sbComment for the next line
            // that has content.
            if (commentstart == 0) return;
            // The delete changes the caller's buffer, which keeps the text before the comment,
            // including the space or tab in front of it.
            l = l.delete(commentstart, stringLength);
        }
        
        if (sbComment.length() > 0) {
            // If comments are pending but this line has none, column 1 is reported; otherwise the
            // column is commentstart+1, the 1-based position of the comment character.
            if (commentstart == -1) commentstart = 0;    // fictieve comment-positie in het begin
            client.putToken(8, sbComment.toString(), commentstart + 1);
            sbComment.setLength(0);
        }    
        
        // Only a '[' in the very first position makes a header line; "  [x]" is scanned as a body
        // line.
        if (l.charAt(0) == '[')
            headerLine(l);
        else
            bodyLine (l);
        
    }
    
    
    // headerline
    // scan
    //     start with [ of ", quote or space:  keyword is allowed to start with " or space !
    //     end with " or ], space: a terminator follows
    //     = , : change state or create token in string-constant
    //
    
    public void headerLine(StringBuffer l) throws IniException {
        
        // Columns are 1-based: after reading index i, stringPosition equals i+1, so a
        // single-character token carries that character's column. For "[abc]" the client receives
        // code 4 at 1, code 7 "abc" at 2, code 5 at 5 and finally code 6 at 6.
        int stringPosition = 0;                      // Position in string in 0-basering
        int tokenState     = STATE_BETWEEN;          // Nieuwe TKN
        StringBuffer value = new StringBuffer();         // Opbouw stuk uit de string
        int startValuePosition=0;                    // Startpositie van tokenstring in de totale lijn
        // Used only to decide whether the closing code-6 token is sent.
        int iNrTokens      = 0;                      // aantal tokens in de lijn
        
        
        int stringLength = l.length();
              
        while( stringPosition < stringLength ) 
        {
            char current = l.charAt( stringPosition++ ) ;
            switch(current){
                case '[':
                    switch( tokenState ){
                        case STATE_STRING:
                            value.append('[');
                            break;
                        // There is no break here: a pending value is sent first, then control
                        // falls into STATE_BETWEEN to send the bracket token. The separator cases
                        // below follow the same pattern.
                        case STATE_VALUE:
                            client.putToken(7, value.toString(), startValuePosition);
                            iNrTokens++;
                            value.setLength(0);
                        case STATE_BETWEEN:
                            client.putToken(4, null, stringPosition);
                            iNrTokens++;
                            tokenState = STATE_BETWEEN;
                            break;
                    }
                    break;
                case ']':
                    switch( tokenState ){
                        case STATE_STRING:
                            value.append(']');
                            break;
                        case STATE_VALUE:
                            client.putToken(7, value.toString(), startValuePosition);
                            iNrTokens++;
                            value.setLength(0);
                        case STATE_BETWEEN:        
                            client.putToken(5, null, stringPosition);
                            iNrTokens++;
                            tokenState = STATE_BETWEEN;
                            break;
                    }
                    break;
                case '"':
                    // scan
                    //     end with "
                    switch( tokenState ){
                        // Inside a string, the closing quote emits the collected text as code 7,
                        // the same code as an unquoted value. Outside a string, a quote first
                        // flushes any pending value and then opens a string whose column is that
                        // of the quote itself.
                        case STATE_STRING:
                            client.putToken(7, value.toString(), startValuePosition);
                            iNrTokens++;
                            value.setLength(0);
                            tokenState = STATE_BETWEEN;
                            break;
                        case STATE_VALUE:
                            client.putToken(7, value.toString(), startValuePosition);
                            iNrTokens++;
                            value.setLength(0);
                        case STATE_BETWEEN:
                            tokenState = STATE_STRING;
                            if ( value.length() == 0 )
                                startValuePosition = stringPosition ;
                            break;
                        default:
                            break;
                    }
                    break;
                case ' ':
                    // scan
                    //     een TKN moet dan dichtgezet worden
                    switch( tokenState ){
                        // Spaces and tabs only end a pending value; they are kept inside quotes
                        // and dropped everywhere else.
                        case STATE_STRING:
                            value.append(' ');
                            break;
                        case STATE_VALUE:
                            client.putToken(7, value.toString(), startValuePosition);
                            iNrTokens++;
                            value.setLength(0);
                        case STATE_BETWEEN:
                            tokenState = STATE_BETWEEN;
                            break;        // geen spaties
                    }
                    break;
                case 0x09:
                    // scan
                    //     een TKN moet dan dichtgezet worden
                    switch( tokenState ){
                        case STATE_STRING:
                            value.append('\t');
                            break;
                        case STATE_VALUE:
                            client.putToken(7, value.toString(), startValuePosition);
                            iNrTokens++;
                            value.setLength(0);
                        case STATE_BETWEEN:
                            tokenState = STATE_BETWEEN;
                            break;        // geen tabs
                    }
                    break;
                // '=', ',' and ':' each emit their own code (1, 2 or 3) at their column after
                // flushing a pending value; inside quotes they are ordinary text.
                case '=':
                    // scan
                    //     een TKN moet dan dichtgezet worden
                    //     het volgende token op BTW zetten !
                    //
                    switch( tokenState ){
                        case STATE_STRING:
                            value.append('=');
                            break;
                        case STATE_VALUE:
                            client.putToken(7, value.toString(), startValuePosition);
                            iNrTokens++;
                            value.setLength(0);
                        case STATE_BETWEEN:
                            client.putToken(1, null, stringPosition);
                            iNrTokens++;
                            tokenState = STATE_BETWEEN;
                    }
                    break;
                case ',':
                    // scan
                    //     een TKN moet dan dichtgezet worden
                    //     het volgende token op BTW zetten !
                    //
                    switch( tokenState ){
                        case STATE_STRING:
                            value.append(',');
                            break;
                        case STATE_VALUE:
                            client.putToken(7, value.toString(), startValuePosition);
                            iNrTokens++;
                            value.setLength(0);
                        case STATE_BETWEEN:
                            client.putToken(2, null, stringPosition);
                            iNrTokens++;
                            tokenState = STATE_BETWEEN;
                    }
                    break;
                case ':':
                    // scan
                    //     een TKN moet dan dichtgezet worden
                    //     het volgende token op BTW zetten !
                    //
                    switch( tokenState ){
                        case STATE_STRING:
                            value.append(':');
                            break;
                        case STATE_VALUE:
                            client.putToken(7, value.toString(), startValuePosition);
                            iNrTokens++;
                            value.setLength(0);
                        case STATE_BETWEEN:
                            client.putToken(3, null, stringPosition);
                            iNrTokens++;
                            tokenState = STATE_BETWEEN;
                    }
                    break;
                // With '#' as the comment character, this case is reached only for a '#' that
                // line() did not strip, as in "[a]#x", where it directly follows ']'. Everything
                // after it is sent as one code-9 token prefixed with " #", at the column of the
                // '#'. Setting stringPosition to the end then stops the loop.
                case '#':
                    //   Dit is de aanvang van een comment. Behandel dit nu direkt in vervolg 
                    //   klaar !
                    //
                    switch( tokenState ){
                        case STATE_STRING:
                            value.append('#');
                            break;
                        case STATE_VALUE:
                            client.putToken(7, value.toString(), startValuePosition);
                            iNrTokens++;
                            value.setLength(0);
                        case STATE_BETWEEN:
                            char[] commentpart = new char[stringLength-stringPosition];
                            l.getChars(stringPosition, stringLength, commentpart, 0);
                            if (value.length() == 0) startValuePosition = stringPosition;
                            value.append(" #");             // "#" + commentpart;
                            value.append(commentpart);
                            client.putToken(9, value.toString(), startValuePosition);
                            iNrTokens++;
                            value.setLength(0);
                            stringPosition = stringLength;
                            tokenState = STATE_BETWEEN;
                    }
                    break;
                // A backslash adds the next character literally, even a quote or separator, and
                // opens a value if none is open. The recorded column is that of the escaped
                // character. A backslash as the last character adds nothing.
                case '\\':
                    // het volgende teken letterlijk opnemen
                    //
                    if (stringPosition < stringLength ) {
                        if (value.length() == 0 && tokenState != STATE_STRING) 
                            startValuePosition = stringPosition;
                        value.append(l.charAt(stringPosition++));
                        if (tokenState == STATE_BETWEEN) tokenState = STATE_VALUE;
                    }
                    break;
                default:
                    // 
                    //  mogelijk nog controle op geldige teken; maar voorlopig niet !
                    //
                    if (value.length() == 0 && tokenState != STATE_STRING) 
                        startValuePosition = stringPosition;
                    value.append(current);
                    if (tokenState == STATE_BETWEEN) tokenState = STATE_VALUE;
                    break;
            }
        }
        // A pending unquoted value is flushed here, while an unclosed quoted string (STATE_STRING)
        // emits nothing.
        switch(tokenState){
            case STATE_VALUE: 
                client.putToken(7, value.toString(), startValuePosition);
                iNrTokens++;
            case STATE_BETWEEN:
                tokenState = STATE_BETWEEN;
            default:
                break;
        }
        // The end token's column is the line length plus one, for example 6 for "[abc]".
        if (iNrTokens > 0) {
            client.putToken(6, null, stringPosition + 1);
            value.setLength(0);
        }
    }
    
    public void bodyLine(StringBuffer l) throws IniException {
        
        // Body lines differ from header lines: values are trimmed, quoted strings go out untrimmed
        // as code 10, spaces inside a value are kept, tabs are ordinary characters, and ':' and
        // '[' are not separators. For "key = value" the client gets code 7 "key" at 1, code 1 at
        // 5, code 7 "value" at 7 and code 6 at 12.
        int stringPosition = 0;
        int tokenState     = STATE_BETWEEN;
        StringBuffer value = new StringBuffer();         // Opbouw stuk uit de string
        int startValuePosition=0;    // Startpositie in de totale lijn
        int iNrTokens      = 0;                      // aantal tokens in de lijn
        // Tracks single quotes only, and only the backslash case reads it.
        boolean inString      = false;
        
        int stringLength = l.length();
        
        while( stringPosition < stringLength ) 
        {
            char current = l.charAt( stringPosition++ ) ;
            switch(current){
                case '"':
                    // scan
                    //     end with "
                    switch (tokenState) {
                        // The closing quote emits the raw string text as code 10, keeping its
                        // leading and trailing spaces.
                        case STATE_STRING:
                            client.putToken(10, value.toString(), startValuePosition);
                            iNrTokens++;
                            tokenState = STATE_BETWEEN;
                            value.setLength(0);
                            break;
                        // A quote directly after unquoted text ends that value, trimmed, and opens
                        // a string at the quote's column.
                        case STATE_VALUE:
                            client.putToken(7, value.toString().trim(), startValuePosition);
                            iNrTokens++;
                            tokenState = STATE_STRING;
                            startValuePosition = stringPosition;
                            value.setLength(0);
                            break;
                        case STATE_START: 
                        case STATE_BETWEEN:
                            tokenState = STATE_STRING;
                            if (value.length() == 0)
                                startValuePosition = stringPosition;
                            break;
                    }
                    break;
                // A single quote stays in the value as ordinary text and opens a value if none is
                // open; its only other effect is to flip inString.
                case '\'':
                    // het teken hoort bij de waarde; wisselt binnen/buiten '...'
                    if (value.length() == 0 && tokenState != STATE_STRING) 
                        startValuePosition = stringPosition;
                    value.append(current);
                    if (tokenState == STATE_BETWEEN || tokenState == STATE_START) tokenState = STATE_VALUE;
                    inString = !inString;
                    break;
                case ' ':
                    // spaties alleen opnemen binnen een waarde of string
                    switch(tokenState) {
                        case STATE_STRING: 
                        case STATE_VALUE:
                            if (value.length() == 0 && tokenState != STATE_STRING) 
                                startValuePosition = stringPosition;
                            value.append(current);
                            break;
                    }
                    break;
                // '=' and ',' move the state to STATE_START instead of STATE_BETWEEN, so the end
                // of the line knows that a value is still expected.
                case '=':
                    // scan
                    //     een TKN moet dan dichtgezet worden
                    //     het volgende token op BTW zetten !
                    //
                    switch( tokenState ){
                        case STATE_STRING:
                            value.append('=');
                            break;
                        case STATE_VALUE:
                            client.putToken(7, value.toString().trim(), startValuePosition);
                            iNrTokens++;
                            value.setLength(0);
                        case STATE_START: 
                        case STATE_BETWEEN:
                            client.putToken(1, null, stringPosition);
                            iNrTokens++;
                            tokenState = STATE_START;
                    }
                    break;
                case ',':
                    // scan
                    //     een TKN moet dan dichtgezet worden
                    //     het volgende token op BTW zetten !
                    //
                    switch( tokenState ){
                        case STATE_STRING:
                            value.append(',');
                            break;
                        case STATE_VALUE:
                            client.putToken(7, value.toString().trim(), startValuePosition);
                            iNrTokens++;
                            value.setLength(0);
                        case STATE_START: 
                        case STATE_BETWEEN:
                            client.putToken(2, null, stringPosition);
                            iNrTokens++;
                            tokenState = STATE_START;
                            value.setLength(0);
                    }
                    break;
                // Inside single quotes, the backslash itself is kept and the next character is
                // scanned normally on the next pass. Elsewhere the backslash is dropped and the
                // next character is added literally. A trailing backslash adds nothing.
                case '\\':
                    // binnen '...' blijft de backslash staan,
                    // anders wordt het volgende teken letterlijk opgenomen
                    //
                    if (stringPosition < stringLength ) {
                        if (inString) {
                            if (value.length() == 0 && tokenState != STATE_STRING) 
                                startValuePosition = stringPosition;
                            value.append(current);
                        } else {
                            if (value.length() == 0 && tokenState != STATE_STRING) 
                                startValuePosition = stringPosition;
                            value.append(l.charAt(stringPosition++));
                            if (tokenState == STATE_BETWEEN || tokenState == STATE_START) tokenState = STATE_VALUE;
                        }
                    }
                    break;
                default:
                    // (mogelijk)  controle op geldige teken; maar voorlopig niet !
                    //
                    if (value.length() == 0 && tokenState != STATE_STRING) 
                        startValuePosition = stringPosition;
                    value.append(current);
                    if (tokenState == STATE_BETWEEN || tokenState == STATE_START) tokenState = STATE_VALUE;
                    break;
            }
        }
            // A line that ends right after '=' or ',' still emits an empty value token at column
            // length+1, then falls through. For example, "a=" gives code 7 "a" at 1, code 1 at 2,
            // code 7 "" at 3 and code 6 at 3. An unclosed double-quoted string emits nothing.
            switch(tokenState){
                case STATE_VALUE: 
                    client.putToken(7, value.toString().trim(), startValuePosition);
                    iNrTokens++;
                    break;
                case STATE_START:
                    if (value.length() == 0) 
                        startValuePosition = stringPosition + 1;
                    client.putToken(7, value.toString().trim(), startValuePosition);
                    iNrTokens++;
                case STATE_BETWEEN:
                    tokenState = STATE_BETWEEN;
                default:
                    break;
            }
            // The end-of-line token is sent only if the line produced at least one other token.
            if (iNrTokens > 0) {
                client.putToken(6, null, stringPosition + 1);
                value.setLength(0);
            }
        }
}
