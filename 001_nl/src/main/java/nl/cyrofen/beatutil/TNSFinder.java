/*
 * Finds tnsnames.ora and sqlnet.ora under candidate Oracle home directories. The default
 * constructor builds the candidate list by exporting a registry key with regedit to a temporary
 * file. It keeps the ORACLE_HOME values there that are existing directories, then adds any default
 * directories that exist. The path constructor uses just the one directory given. getTNSnamesFile
 * and getSQLnetFile probe the homes in list order and return the first file found, or null. Paths
 * are stored in lower case, and duplicates are skipped by that lower-cased form.
 */
package nl.cyrofen.beatutil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class TNSFinder {

    // getListOfOraHomesDirs returns List of ORACLE_HOME paths
    // if build path for TNSNAMES file use File.separator+"NETWORK"+File.separator+"ADMIN"

    protected static final String TMP_FILENAME = "orahome.out";
    /**
     * Registry key exported by regedit /e; every value below it lands in the temporary file.
     */
    protected static final String ORA_REG_ROOT = "HKEY_LOCAL_MACHINE\\SOFTWARE\\ORACLE";
    /**
     * The first entry comes from the Java system property ORACLE_HOME, not from the environment,
     * and may be null. Null or blank entries are skipped later. The relative last entry is
     * resolved against the working directory.
     */
    protected static String[] defaultDirs = {System.getProperty("ORACLE_HOME"),
                                             "c:\\oracle\\ora81",
                                             "d:\\oracle\\ora81",
                                             "c:\\consul\\engine",
                                             "d:\\consul\\engine",
                                             "..\\..\\engine"};
    protected static final String TNSNAMES_ORA_FILENAME = "tnsnames.ora";
    protected static final String SQLNET_ORA_FILENAME = "sqlnet.ora";
    /**
     * With this false, debuglog prints nothing.
     */
    protected static final boolean DEBUG = false;

    /**
     * Lower-cased directory paths, searched in order: registry homes first, then defaults.
     */
    private List oracleHomeList = null;

    public TNSFinder() throws IOException {
        oracleHomeList = this.getListOfOraHomesDirs();
    }

    /**
     * The path is kept only if it is a directory; otherwise the list stays empty and both getters
     * return null.
     */
    public TNSFinder(String path) throws IOException {
        List lst = new LinkedList();
        File dir = new File(path);
        if (dir.isDirectory()) {
            this.debuglog("Adding '" + path + "' to List of paths.");
            lst.add(path.toLowerCase());
        }
        oracleHomeList = lst;
    }

    /**
     * Returns the first sqlnet.ora found in list order, or null when no home has one or the list
     * is empty.
     */
    public File getSQLnetFile() throws IOException {
        File res = null;

        for (int x = 0; x < oracleHomeList.size(); x++) {
            res = this.searchForSQLnetFile(new File((String)oracleHomeList.get(x)));
            if (res != null) {
                debuglog("Found file: '" + res.toString() + "'");
                return res;
            }
        }

        return res; // NULL
    }

    /**
     * Same search as getSQLnetFile, but for tnsnames.ora.
     */
    public File getTNSnamesFile() throws IOException {
        File res = null;

        for (int x = 0; x < oracleHomeList.size(); x++) {
            res = this.searchForTNSnamesFile(new File((String)oracleHomeList.get(x)));
            if (res != null) {
                debuglog("Found file: '" + res.toString() + "'");
                return res;
            }
        }

        return res; // NULL
    }


    /**
     * Always prints to stdout as "date::TNSnamesFinder::message".
     */
    public void log(String msg)
    {
        Date d = new Date();
        System.out.println(new StringBuffer().append(d.toString()).append("::").append("TNSnamesFinder").append("::").append(msg).toString());
    }

    public void debuglog(String msg)
    {
        if(DEBUG == true) {
            Date d = new Date();
            System.out.println(new StringBuffer().append(d.toString()).append("::").append("TNSnamesFinder").append("::").append(msg).toString());
        }
    }


    /**
     * The export file is written to the working directory. A nonzero regedit exit, or a missing or
     * empty export, is only logged, and the default directories are still added. Any exception,
     * including one from parseRegistryFile, is rethrown as an IOException carrying the cause's
     * text.
     */
    public List getListOfOraHomesDirs()  throws IOException {
        String filePath = ".\\" + TMP_FILENAME; //TMP FILE PATH = start in CURRENT working directory
        String cmd = "cmd.exe /c regedit /e \"" + filePath + "\" " + ORA_REG_ROOT ;
        List paths = new LinkedList();

        try {
            Process proc = Runtime.getRuntime().exec(cmd);
            // Waits for regedit to finish before checking the exit code and reading the file it
            // writes.
            proc.waitFor();

            if (proc.exitValue() != 0) {
                log("Command '" + cmd + "' f a i l e d !");
            } else {
              debuglog("Command '" + cmd + "' executed successfully.");

              // parse the registry file and get list of ORACLE_HOME set
              File f = new File(filePath);
              if (f.exists() == true && f.length() > 0) {
                  paths = this.parseRegistryFile(f, "\"ORACLE_HOME\"");
                  // delete tmp file
                  if (f.delete()) 
                      debuglog("  File '" + filePath + "' deleted successfully.");
                  else 
                      debuglog("  File '" + filePath + "' !");
              } else {
                  log("Registry dump file '" + f + "' does not exists or is empty.");
                  log("Probably no ORACLE available on server.");              
              }
            }

            // add default paths to List of paths
            for (int c = 0; c < defaultDirs.length; c++) {
                if (defaultDirs[c] != null && defaultDirs[c].trim().length() > 0) {
                    debuglog("Checking path '" + defaultDirs[c] + "' for existence.");
                    File f = new File(defaultDirs[c]);
                    // The comparison uses the lower-cased form because that is the form stored in
                    // the list.
                    if (f.isDirectory() && !paths.contains(defaultDirs[c].toLowerCase())) {
                        debuglog("Adding '" + defaultDirs[c] + "' to List of paths.");
                        paths.add((defaultDirs[c]).toLowerCase());
                    }
                }
            }

            // Printout content of list
            debuglog("Content of list: ");
            // Prints the list from last to first, and only when DEBUG is on.
            for (int c = paths.size(); c > 0; c--) {
                debuglog((String)paths.get(c-1));
            }

            return paths;
        } catch (Exception e) {
            throw new IOException("::TNSFinder::getListOfOraHomesDirs()::" + e);
        }
    }

    /**
     * Scans every line containing key and takes the text after the first '=' that follows the key.
     * A value is kept only if it names an existing directory not already in the result. For the
     * line "ORACLE_HOME"="C:\\ora" (with doubled backslashes as exported), the value becomes
     * C:\ora and is stored as c:\ora.
     */
    public List parseRegistryFile(File f, String key) throws IOException {
        int index;
        String val;
        int row = 0;
        List res = new LinkedList();

        try {
            // A missing or empty file is thrown here, and the catch below wraps it again with a
            // "parseRegistryFile()::" prefix.
            if (!f.exists() || f.length() <= 0) {
                log("  Registry file '" + f.getName() + "' NOT found or empty !");
                throw new IOException("Registry file '" + f.getName() + "' NOT found or empty !");                
            }

            // Decoded as UTF-16, with byte order taken from the byte-order mark when one is
            // present.
            BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-16"));
            String val2 = "";
            while ((val2 = r.readLine()) != null) {
                row++; // line number
                // search for the key in the line
                index = val2.indexOf(key);
                if (index > -1) {
                    index = val2.indexOf("=",index+key.length());
                    if(index > -1) {
                        // The regex matches two backslashes, and the replacement emits one, so
                        // each doubled separator from the export collapses.
                        val = (val2.substring(index+1)).replaceAll("\\\\\\\\","\\\\"); //replace \\ with \
                        val = val.replaceAll("\"",""); //replace " with empty string
                        log("Found value for registry key '" + key + "' = '" + val + "'  on line [" + row + "]" );
                        File f2 = new File (val);
                        if (f2.isDirectory()) {
                            // add to list of paths if not already exists
                            if (!res.contains(val.toLowerCase())) 
                                res.add(val.toLowerCase());
                        }
                    }
                }
            }
            r.close();

            return res;
        } catch (Exception e) {
            throw new IOException("parseRegistryFile()::" + e);
        }
    }

    /**
     * Probes network/admin, then net80/admin, then the directory itself, and returns the first
     * regular file found, or null.
     */
    public File searchForTNSnamesFile(File dir) throws IOException {
        File f1 = new File(dir, "network" + File.separator + "admin" + File.separator + TNSNAMES_ORA_FILENAME);
        if (f1.isFile() && f1.exists()) {
            return f1;
        } else {
            File f2 = new File(dir, "net80" + File.separator + "admin" + File.separator + TNSNAMES_ORA_FILENAME);
            if (f2.isFile() && f2.exists()) {
                return f2;
            } else {
                File f3 = new File(dir, TNSNAMES_ORA_FILENAME);
            if (f3.isFile() && f3.exists()) 
                return f3;
            }
        }

        return null;
    }

    /**
     * Uses the same three-step probe order as searchForTNSnamesFile, for sqlnet.ora.
     */
    public File searchForSQLnetFile(File dir) throws IOException {
        File f1 = new File(dir, "network" + File.separator + "admin" + File.separator + SQLNET_ORA_FILENAME);
        if (f1.isFile() && f1.exists()) {
            return f1;
        } else {
            File f2 = new File(dir, "net80" + File.separator + "admin" + File.separator + SQLNET_ORA_FILENAME);
            if (f2.isFile() && f2.exists()) {
                return f2;
            } else {
                File f3 = new File(dir, SQLNET_ORA_FILENAME);
            if (f3.isFile() && f3.exists()) 
                return f3;
            }
        }

        return null;
    }
}
