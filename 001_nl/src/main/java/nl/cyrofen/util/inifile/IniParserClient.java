package nl.cyrofen.util.inifile;

import java.util.List;

/**
 * Receives the section headers and body lines an IniParser recognises.
 */
interface IniParserClient {

    /**
     * Both callbacks get lineNo and the raw line alongside the parsed parts, and either may throw
     * IniException.
     */
    void iniSectionHeader(String comment, String name, List attributes, String endComment,
            int lineNo, String line) throws IniException;

    void iniSectionBodyLine(String comment, List names, List values, String endComment,
            int lineNo, String line) throws IniException;
}
