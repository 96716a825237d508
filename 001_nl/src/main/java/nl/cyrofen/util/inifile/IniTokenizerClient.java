package nl.cyrofen.util.inifile;

/**
 * Receives the numbered tokens an IniTokenizer splits each line into.
 */
interface IniTokenizerClient {

    void setLine(int lineNo, String line);

    void clearTokens();

    /**
     * putToken alone may throw IniException, so only it can reject a token.
     */
    void putToken(int type, String value, int col) throws IniException;
}
