package nl.cyrofen.util.inifile;

/**
 * Receives the complete lines an IniLineReader reads; a null line means the input has ended.
 */
interface IniLineReaderClient {

    void setLine(int lineNo, String line);

    void clearTokens();

    /**
     * Only line may throw IniException; setLine and clearTokens cannot report errors.
     */
    void line(StringBuffer line) throws IniException;
}
