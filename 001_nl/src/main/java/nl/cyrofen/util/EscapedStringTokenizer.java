package nl.cyrofen.util;

import java.util.NoSuchElementException;

/**
 * A Reimplementation of the StringTokenizer with escaping characters.
 * This class is using slightly different semantics. An escape character
 * takes the following character literally, and quoted text is kept
 * together in one token. A trailing escape character is not regarded
 * as a token by the hasMoreTokens method.
 */
public class EscapedStringTokenizer
{
 
    /*-----------------+
    | member variables |
    +-----------------*/

    /**
     * The escape characters
     */
    private String d_escape;

    /**
     * The quote characters
     */
    private String d_quote;
    
    /**
     * The delimiters to use
     */
    private String d_delims;

    /**
     * The delimiters to use + the escape + the quote characters
     */
    private String d_delimsescape;

    /**
     * The current index in the text
     */
    private int d_index = 0;

    /**
     * The string to tokenize
     */
    private String d_text;
    
    /**
     * The size of the text
     */
    private int d_size;
    
    /**
     * Return the delimiters?
     */
    private boolean d_returndelims;

    /*-------------+
    | constructors |
    +-------------*/

    /**
     * Constructs an EscapedStringTokenizer with the text to be tokenized.
     * @param str the text
     * @postcon one can now iterate over the tokens of the text
     */
    public EscapedStringTokenizer(String str)
    {
        // Defaults: whitespace delimiters, backslash as escape, and both single and double quote
        // as quote characters.
        this(str, " \t\n\r\f", false, "\\", "\'\"");       
    }
    
    /**
     * Constructs an EscapedStringTokenizer with the text to be tokenized and
     * the delimiters.
     * @param str the text
     * @param delim the delimiters
     */
    public EscapedStringTokenizer(String str, String delim)
    {
        this(str, delim, false, "\\", "\'\"");       
    }
    
    /**
     * Constructs an EscapedStringTokenizer with the text to be tokenized and
     * the delimiters and escape and quote strings
     * @param str the text
     * @param delim the delimiters
     * @param escape the escape string
     * @param quote the  quote string
     */
    public EscapedStringTokenizer(String str,
                                   String delim,
                                   String escape,
                                   String quote)
    {
        this(str, delim, false, escape, quote);
    }
    
    /**
     * Constructs an EscapedStringTokenizer with the text to be tokenized and
     * the delimiters and the flag for returning the delimiters
     * @param str the text
     * @param delim the delimiters
     * @param returnDelims return the delims
     * @param escape the escape string
     * @param quote the  quote string
     */
    public EscapedStringTokenizer(String str,
                                   String delim,
                                   boolean returnDelims,
                                   String escape,
                                   String quote)
    {
        d_text = str;
        d_escape = escape;
        d_delims = delim;
        d_returndelims = returnDelims;
        d_size = d_text.length();
        d_quote = quote;
        // Characters in none of the three sets count as plain text in isText.
        d_delimsescape = d_delims + d_escape + d_quote;
    }

    /*-------+
    | private |
    +-------*/

    /**
    * Checks if a character is a delimiter
    * @param c the character to check
    * @return is it in the delimiters
    * @precon none whatsoever
    */
    private boolean isDelimiter(char c)
    {
        return (d_delims.indexOf(c) >= 0);
    }

    /**
    * Checks if a character is an escape character
    * @param c the character to check
    * @return is it in the escape characters
    * @precon none whatsoever
    */
    private boolean isEscape(char c)
    {
        return (d_escape.indexOf(c) >= 0);
    }

    /**
    * Checks if a character is not an escape, quote or delimiter character
    * @param c the character to check
    * @return is it of text
    * @precon none whatsoever
    */
    private boolean isText(char c)
    {
        return (d_delimsescape.indexOf(c) == -1);
    }

    /**
    * Checks which quote the character is
    * @param c the character to check
    * @return the quote index
    */
    private int quoteType(char c)
    {
        return d_quote.indexOf(c);
    }

    /**
    * Checks if a character is a quote character
    * @param c the character to check
    * @return is it in the quote characters
    * @precon none whatsoever
    */
    private boolean isQuote(char c)
    {
        return d_quote.indexOf(c) >= 0;
    }

    /**
    * Checks if a character at  location d_index is a delimiter
    * @return is it in the delimiters
    * @precon none whatsoever
    */
    private boolean isDelimiter()
    {
        return (isDelimiter(d_text.charAt(d_index)));
    }

    /**
    * Checks if a character at  location d_index is an escape character
    * @return is it in the escape characters
    * @precon none whatsoever
    */
    private boolean isEscape()
    {
        return (isEscape(d_text.charAt(d_index)));
    }

    /**
    * Checks if a character at location d_index is a quote character
    * @return is it in the quote characters
    * @precon none whatsoever
    */
    private boolean isQuote()
    {
        return (isQuote(d_text.charAt(d_index)));
    }

    /**
    * Checks if a character at location d_index is not an escape,
    * quote or  delimiter character
    * @return is it of text
    * @precon none whatsoever
    */
    private boolean isText()
    {
        return (isText(d_text.charAt(d_index)));
    }

    /**
    * Checks of which quote type the character at location d_index is
    * @return the quote index
    */
    private int quoteType()
    {
        return (quoteType(d_text.charAt(d_index)));
    }

    /**
     * Handles an escape character at d_index.
     * The escape character is removed and the following character is
     * taken literally, so a double escape leaves one escape character.
     * @param index The index from which to start. May have been
     * changed to indicate the end of the last token
     * @param result The value of a part of the token
     * @return The new index to start from
     * @postcon d_index now points past the escaped character
     */
    private int eatCharacters(int index, StringBuffer result)
    {
        // Drop the escape character and keep the escaped one.
        if (d_index < d_size
            && isEscape())
        {
            // Flushes the text before the escape, then restarts the copy at the escaped character,
            // so that character goes into the next flush.
            result.append(d_text.substring(index, d_index));
            // Move the marker past the escape character.
            index = ++d_index;
            // An escape as the last character is dropped and nothing follows it.
            if (d_index < d_size)
                ++d_index;
        }
        return(index);
    }
    
    /**
     * Assumes the next token is a text and scan to the next token.
     * Special cases are escaped delimiters and quotes
     * @return The next text token
     */
    private String nextText()
    {
        StringBuffer result = new StringBuffer();
        // Holds the index of the first non escaped character
        int index = d_index;
        
        // If at a left quote 
        if (d_index < d_size
            && isQuote())
        {
            int quote = quoteType();
            // Move the marker past the left quote.
            ++d_index;
            // Within quotes, delimiters and the other quote type are plain text. Only the same
            // quote character closes the token, and an escaped one does not.
            do
            {
                while (d_index < d_size
                    && !isEscape()
                    && quoteType() != quote)
                    ++d_index;

                index = eatCharacters(index, result);
            }
            while (d_index < d_size
                && quoteType() != quote);

            // Leave d_index after the matching quote
            if (d_index < d_size)
                ++d_index;
        }
        else
        {
            // go past the text part and eat the characters
            do
            {
                while (d_index < d_size
                       && (isText()))
                {
                    ++d_index;
                }
                
                index = eatCharacters(index, result);
            }
            // Stops at a delimiter or at any quote. A quote inside an unquoted word, such as
            // ab'c', ends the word and starts a new token.
            while (d_index < d_size
                   && !isDelimiter()
                   && !isQuote());
        }
        // The quotes are left out of the token. For 'a b', d_index is already past the closing
        // quote, so the substring ends one character too far and includes it.
        result.append(d_text.substring(index, d_index));
        return result.toString();
    }

    /**
     * Assumes the next token is a single character and scan past it
     * @return the next token
     */
    private String nextSingleChar()
    {
        int index = d_index++;
        return d_text.substring(index, d_index);
    }

    /**
     * Scan to a non-delimiter character
     */
    private void skipDelimiters()
    {
        while (d_index < d_size
               && isDelimiter(d_text.charAt(d_index)))
        {
            ++d_index;
        }
    }

    
    /*------+
    | public |
    +------*/

    
    /**
     * Returns the next token
     * The algorithm to find the next token is as follows
     * if returndelims
     * then
     *     if the current character is a delimiter
     *     then
     *         return the next character
     *     else
     *         return the next text string
     * else
     *     skip past the delimiters
     *     return the next text string
     * @return the next token
     * @exception NoSuchElementException if there are no more elements
     * @precon none whatsoever
     */
    public String nextToken()
    {
        if (d_index >= d_size)
            throw new NoSuchElementException();
        try
        {
            if (d_returndelims)
            {
                if (isDelimiter())
                    return nextSingleChar();
                else
                {
                    return nextText();
                }
            }
            // Unlike hasMoreTokens, this does not check for a text made only of delimiters, so the
            // token may be "".
            skipDelimiters();
            return nextText();
        }
        catch (IndexOutOfBoundsException iobe)
        {
            // Turns any index error during scanning into the exception the iterator-style API
            // promises.
            throw new NoSuchElementException();
        }
    }

    /**
     * Checks if there are still any tokens.
     * @return is there a next token
     * Algorithm:
     * if not return delims then skip past delimiters
     * return if there are still characters left and,
     * if the current character is an escape, whether
     * another character follows it

     * @precon none whatsoever
     */
    public boolean hasMoreTokens()
    {
        if (!d_returndelims)
            skipDelimiters();
        if (d_index == d_size)
            return false;
        // A single escape left at the end is not a token, as the class comment says.
        return(isEscape() ? d_index < d_size - 1 : true);
    }

    /**
     * Checks if there are still any elements.
     * @return is there a next element
     * @precon none whatsoever
     */
    public boolean hasMoreElements()
    {
        return hasMoreTokens();
    }
    
    /**
     * Returns the next element
     * @return the next element
     */
    public Object nextElement()
    {
        return nextToken();
    }
    
}
