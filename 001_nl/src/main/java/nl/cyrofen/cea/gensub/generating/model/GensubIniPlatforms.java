/*
 * Holds one process-wide set of CeA platform definitions in static fields and answers lookups
 * keyed by a spec string of the form platform#sublog. The set is loaded in one of two ways: from a
 * single file through setFilename, or through setFiles from a main ini file plus every .ini file
 * in a directory. The file and directory are kept so that reloadFiles, which
 * GensubPlatforms.getPlatform calls on an unknown name, can read them again into the same
 * GensubPlatforms instance. Each query first requires a completed load, parses the spec with
 * GensubPlatform.SubLogSpec and delegates to the matching GensubPlatform. The GSL name can be
 * overridden per lpiix and sublog index through a ConfigurationStoreProxy.
 */
package nl.cyrofen.cea.gensub.generating.model;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.cyrofen.cea.logging.MainLogger;
import nl.cyrofen.util.MultiFileReader;

public class GensubIniPlatforms {
    /**
     * The loaded definitions. This is null until setFilename or setFiles succeeds, and every query
     * throws GensubPlatformException while it is null.
     */
    private static GensubPlatforms s_platforms = null;
    
    /**
     * Main ini file remembered by setFiles(File, File) so reloadFiles can read the same sources
     * again; setFilename leaves it untouched.
     */
    private static File s_iniFile = null;
    
    /**
     * Directory whose .ini files are read after the main file; remembered for reloadFiles together
     * with s_iniFile.
     */
    private static File s_iniDirectory = null;
    
    /**
     * Builds a fresh GensubPlatforms from one file and replaces any earlier set. The file is not
     * remembered, so reloadFiles cannot read it again. A missing file is logged and then reported
     * as GensubPlatformException.
     */
    public static void setFilename(String name) {
        File f = new File(name);
        FileInputStream fis;
        try {
            fis = new FileInputStream(f);
        } catch (FileNotFoundException fnfe) {
            MainLogger.printStackTrace(fnfe);
            throw new GensubPlatformException("Could not successfully parse file \"" + name + "\".");
        }
        s_platforms = new GensubPlatforms(fis);
    }
    
    /**
     * Accepts regular files whose name ends in .ini, matched case-sensitively, so directories and
     * a file named X.INI are skipped.
     */
    public static class IniFileFilter implements FileFilter {
        public boolean accept(File pathname) {
            if (pathname.isFile() && pathname.getName().endsWith(".ini")) 
                return true;
            else
                return false;
        }        
    }
    
    /**
     * Puts the main ini file first, then the directory's .ini files, and parses them together.
     * listFiles returns null when the directory cannot be listed; then only the main file is read.
     * The directory files come in whatever order listFiles gives.
     */
    public static void setFiles(File inifile, File iniDirectory) {       
        s_iniFile = inifile;
        s_iniDirectory = iniDirectory;
        File[] iniFiles = iniDirectory.listFiles(new IniFileFilter());
        List l = new ArrayList();
        l.add(inifile);
        if (iniFiles != null) {
            l.addAll(Arrays.asList(iniFiles));
        }
        setFiles(l);
    }
    
    /**
     * The list last passed to setFiles(List), recorded before parsing; getFiles returns it.
     */
    static List s_inifilelist = null;    
    /**
     * Parses all files through one MultiFileReader. The first load creates the GensubPlatforms,
     * and later loads reload into that same instance, so references held elsewhere see the new
     * definitions. This includes a GensubPlatforms whose getPlatform triggered the reload. An
     * IOException is logged and reported as GensubPlatformException.
     */
    public static void setFiles(List files) {
        MultiFileReader mfr = null;
        try {
            mfr = new MultiFileReader(files);
            s_inifilelist  = files;            
            if (s_platforms == null) 
                s_platforms = new GensubPlatforms(mfr);
            else
                s_platforms.reloadGensubPlatforms(mfr);
            mfr.close();            
        } catch (IOException ioe) {
            MainLogger.printStackTrace(ioe);
            throw new GensubPlatformException("Could not successfully parse files \"" + files + "\".");
        }                        
    }
    
    public static List getFiles() {
        return s_inifilelist;
    }
    
    public static void reloadFiles() {
        // Reloading is only possible after setFiles(File, File). Otherwise it just logs a warning
        // and the current definitions stay in place.
        if (s_iniFile == null && s_iniDirectory == null) 
            MainLogger.warning("Could not reload the platform files, because they are not specified.");
        else {
            MainLogger.warning("Reload the platform files.");
            setFiles(s_iniFile,s_iniDirectory);
        }
    }
    
    /**
     * Guard that every query runs first; it reports a missing load as GensubPlatformException
     * rather than letting s_platforms be dereferenced as null.
     */
    private static void ensurePlatformsRead() {
        if (s_platforms == null) {
            throw new GensubPlatformException("No gensub ini file name was specified.");
        }
    }

    public static Set groupingNames() {
        ensurePlatformsRead();
        return s_platforms.groupingNames();
    }

    public static String gml(String spec) {
        ensurePlatformsRead();
        // A spec such as "abc#2" names platform abc and sublog 2; without a '#' the sublog index
        // is 0. Only the platform part is used here.
        GensubPlatform.SubLogSpec sls = new GensubPlatform.SubLogSpec(spec);
        GensubPlatform p = s_platforms.getPlatform(sls.platformName());
        return p.gml();
    }
    
    public static String groupingfile(String spec) {
        ensurePlatformsRead();
        GensubPlatform.SubLogSpec sls = new GensubPlatform.SubLogSpec(spec);
        GensubPlatform p = s_platforms.getPlatform(sls.platformName());
        return p.grouping();
    }

    public static String groupingName(String spec) {
        ensurePlatformsRead();
        GensubPlatform.SubLogSpec sls = new GensubPlatform.SubLogSpec(spec);
        GensubPlatform p = s_platforms.getPlatform(sls.platformName());
        return p.groupingName();
    }

    public static boolean prelm(String spec) {
        ensurePlatformsRead();
        GensubPlatform.SubLogSpec sls = new GensubPlatform.SubLogSpec(spec);
        GensubPlatform p = s_platforms.getPlatform(sls.platformName());
        return p.prelm();
    }

    /**
     * Returns the GSL name for the spec's sublog. A name the configuration store gives for lpiix
     * and that sublog takes precedence over the ini value.
     */
    public static String gsl(String spec, int lpiix) {
        ensurePlatformsRead();
        GensubPlatform.SubLogSpec sls = new GensubPlatform.SubLogSpec(spec);
        GensubPlatform p = s_platforms.getPlatform(sls.platformName());
        // Only an index above the sublog count is rejected here. For index 0 the proxy is still
        // asked, and p.gsl(0) throws ArrayIndexOutOfBoundsException if its value is needed.
        if (sls.sublogIndex() > p.sublogCount())
            throw new ArrayIndexOutOfBoundsException("Illegal gensub.ini sublog accessed: " +
                "#"     + sls.sublogIndex() +
                " of " + sls.platformName() +
                " when only " + p.sublogCount() +
                " exist");
        String gslName = s_csproxy.getGslName(lpiix, sls.sublogIndex()); 
        // A null or empty name from the proxy falls back to the gsl entry of the ini files.
        if (gslName == null || gslName.isEmpty()) gslName = p.gsl(sls.sublogIndex());
        return gslName;
    }

    public static String logsource(String spec) {
        ensurePlatformsRead();
        GensubPlatform.SubLogSpec sls = new GensubPlatform.SubLogSpec(spec);
        GensubPlatform p = s_platforms.getPlatform(sls.platformName());
        return p.logsource(sls.sublogIndex());
    }

    public static String scanner(String spec) {
        ensurePlatformsRead();
        GensubPlatform.SubLogSpec sls = new GensubPlatform.SubLogSpec(spec);
        GensubPlatform p = s_platforms.getPlatform(sls.platformName());
        return p.scanner(sls.sublogIndex());
    }

    public static String sublogname(String spec) {
        ensurePlatformsRead();
        GensubPlatform.SubLogSpec sls = new GensubPlatform.SubLogSpec(spec);
        GensubPlatform p = s_platforms.getPlatform(sls.platformName());
        return p.sublogname(sls.sublogIndex());
    }
    
    /**
     * Needs a completed load but does not look up the platform, so an unknown platform name still
     * yields its index.
     */
    public static int sublogindex(String spec) {
        ensurePlatformsRead();
        GensubPlatform.SubLogSpec sls = new GensubPlatform.SubLogSpec(spec);
        return sls.sublogIndex();
    }

    public static int original(String spec) {
        ensurePlatformsRead();
        GensubPlatform.SubLogSpec sls = new GensubPlatform.SubLogSpec(spec);
        GensubPlatform p = s_platforms.getPlatform(sls.platformName());
        return p.original(sls.sublogIndex());    
    }
    
    public static String extension(String spec) {
        ensurePlatformsRead();

        GensubPlatform.SubLogSpec sls = new GensubPlatform.SubLogSpec(spec);
        GensubPlatform p = s_platforms.getPlatform(sls.platformName());
        return p.extension(sls.sublogIndex());
    }

    /**
     * Describes the whole platform in ini form, not just the named sublog.
     */
    public static String toString(String spec) {
        ensurePlatformsRead();

        GensubPlatform.SubLogSpec sls = new GensubPlatform.SubLogSpec(spec);
        GensubPlatform p = s_platforms.getPlatform(sls.platformName());
        return p.toString();
    }

    // Lets the configuration store override the GSL name of a sublog; the default provides none.
    static ConfigurationStoreProxy s_csproxy = new ConfigurationStoreProxy() {
        // Default proxy that never overrides, so gsl uses the ini value until setCSProxy installs
        // another one.
        public String getGslName(int lpiix, int sublogix) {return null;}
    };
    /**
     * Replaces the proxy for all later gsl calls.
     */
    public static void setCSProxy(ConfigurationStoreProxy csp) { s_csproxy = csp; }
    
    // Extracts the numeric part after the last period of a chunk name; 0 if there is none.
    public static int extractLpiFromChunkName(String filename) {
        // e.g. something like: witsml.001\0nVHD6mA   
        Pattern pattern = Pattern.compile("^.*\\.(\\d{3,})\\\\[\\w]{6,}$");
        // The name must end in a period, at least three digits, a backslash and at least six word
        // characters. For example "log.012\abcdef" gives 12, while "log.12\abcdef" has too few
        // digits and gives 0.
        Matcher matcher = pattern.matcher(filename);
        if (matcher.matches()) {
            String sublogix = matcher.group(1);
             
            int iSublogix = 0;
            try {
                // A digit run too long for an int fails to parse and also yields 0.
                iSublogix = Integer.parseInt(sublogix);
            } catch (NumberFormatException nfe) {}
             
            return iSublogix;
        }
        else  return 0;
    }
    
    // Extracts the sublog index from a handle name like "GSL3"; -1 if it has no such form.
    public static int extractSublogixFromHandle(String handleName) {
        int sublogix = -1;
        // The prefix matches case-insensitively and must be followed by at least one character. So
        // "gsl12" gives 12, while "GSL" and "GSLx" give -1.
        if (handleName != null && handleName.length() > 3 && handleName.substring(0, 3).equalsIgnoreCase("GSL")) {
            try {
                sublogix = Integer.parseInt(handleName.substring(3));
            } catch (NumberFormatException nfe) { }
        }
        return sublogix;        
    }
    
    
    
}
