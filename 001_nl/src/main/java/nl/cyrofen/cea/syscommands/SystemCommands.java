/*
 * Maps logical command names and option keys to the shell command text of the current platform.
 * The platform is chosen once, at class load, by the file separator. getCommand looks up a command
 * and appends each requested option after a space.
 */
package nl.cyrofen.cea.syscommands;

import java.io.File;
import java.util.List;
import java.util.Properties;

/**
 * Support for operating system commands on different platforms.
 */

public class SystemCommands {

    public static final String COPY = "copy";
    public static final String DEL = "del";
    public static final String RECURCE = "recurce";
    private static Properties pCmdList = new Properties();
    private static Properties pKeyList = new Properties();
    private static String strAllFilesMask;

    static {
        if (File.separatorChar == '\\') {
            strAllFilesMask = "*.*";
            pCmdList.setProperty(COPY, "copy");
            pCmdList.setProperty(DEL, "del");
            // On Windows the recursion key maps to an empty string, so asking for it adds only a
            // trailing space.
            pKeyList.setProperty(RECURCE, "");
        } else {
            strAllFilesMask = "*";
            pCmdList.setProperty(COPY, "cp");
            pCmdList.setProperty(DEL, "rm");
            pKeyList.setProperty(RECURCE, "-r");
        }
    }

    public static String getAllFilesMask() {
        return strAllFilesMask;
    }

    /**
     * Example: getCommand(DEL, [RECURCE]) gives "rm -r" on Unix and "del " on Windows. A null key
     * list returns the bare command.
     */
    public static String getCommand(String strCmdName, List strKeys) {
        String cmd = pCmdList.getProperty(strCmdName);
        if (strKeys != null) {
            for (int i = 0; i < strKeys.size(); i++) {
                cmd = cmd + " " + pKeyList.getProperty(strKeys.get(i).toString());
            }
        }
        return cmd;
    }
}
