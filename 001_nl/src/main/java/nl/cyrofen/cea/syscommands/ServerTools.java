package nl.cyrofen.cea.syscommands;

import java.io.File;

/**
 * ServerTools works in both UNIX and Microsoft Windows environment.
 * It provides transparent access to the specific file-names and location.
 * It has got 2 sets of files:
 * - sh scripts
 * - binaries
 *
 * Both sets are located in the same relative directory ../bin; the extension of the name
 * is OS specific, so is the bin directory, in case of MSWindows obeying \\ rules.
 */
public class ServerTools {

    private static String sBinExt = "";
    private static String sShExt = ".sh";
    private static String sBinDir = "../bin";
    private static String sLogDir = "../log";

    static {
        // Only a Windows separator switches to Windows names; every other platform keeps the UNIX
        // defaults set above.
        if (File.separatorChar == '\\') {
            sBinExt = ".exe";
            sShExt = ".bat";
            sBinDir = "..\\bin";
            sLogDir = "..\\log";
        }
    }

    private static final String GEMCLN = "gemcln";
    private static final String GEMERR = "gemerr";
    private static final String GEM2BEAT = "gem2beat";
    private static final String EXCERPTGEN = "excerptgenerator";
    private static final String GEMPST = "gempst";
    private static final String CFGSORT = "cfgsort";
    private static final String CFGMERGE = "cfgmerge";
    private static final String CFGDEPEND = "cfgdepend";
    private static final String CFGTOGRP = "cfgtogrp";

    /**
     * Paths are relative, so they resolve against the working directory of the process.
     */
    public static String getLogDir() {
        return sLogDir;
    }

    public static String getBinDir(){
        return sBinDir;
    }

    public static String getGEMCLN() {
        // Scripts take the script extension, for example "../bin/gemcln.sh" on UNIX or
        // "..\bin\gemcln.bat" on Windows.
        return sBinDir + File.separator + GEMCLN + sShExt;
    }

    public static String getGEMERR() {
        return sBinDir + File.separator + GEMERR + sShExt;
    }

    public static String getGEM2BEAT() {
        return sBinDir + File.separator + GEM2BEAT + sShExt;
    }

    public static String getEXCERPTGEN() {
        return sBinDir + File.separator + EXCERPTGEN + sShExt;
    }

    public static String getGEMPST() {
        return sBinDir + File.separator + GEMPST + sShExt;
    }

    public static String getCFGSORT(){
        // Binaries take the binary extension, which is empty on UNIX, giving "../bin/cfgsort"
        // there and "..\bin\cfgsort.exe" on Windows.
        return sBinDir + File.separator + CFGSORT + sBinExt;
    }

    public static String getCFGMERGE(){
        return sBinDir + File.separator + CFGMERGE + sBinExt;
    }

    public static String getCFGDEPEND(){
        return sBinDir + File.separator + CFGDEPEND + sBinExt;
    }

    public static String getCFGTOGRP(){
        return sBinDir + File.separator + CFGTOGRP + sBinExt;
    }
}
