/*
 * Holds one platform's settings: a grouping file, a GML file, a pre_lm flag and a 1-based list of
 * sublogs. Each sublog has a GSL, log source, scanner, name, extension and original number.
 * GensubPlatforms fills a platform one ini entry at a time through set, which creates sublogs on
 * demand. Most public getters then run checkSanity, so an incomplete platform fails on first use
 * rather than while it is parsed. SubLogSpec splits the "name#index" strings used both as ini keys
 * and as lookup specs.
 */
package nl.cyrofen.cea.gensub.generating.model;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * A single CeA platform definition read from a gensub ini file.
 */
public class GensubPlatform {
    private String d_name;
    private String d_grouping;
    private String d_gml;
    /**
     * Sublog k is stored at position k-1; only set makes the list grow.
     */
    private List d_sublogs = new Vector();
    /**
     * Cleared by each set and set to true when checkSanity passes.
     */
    private boolean d_checked = false;
    private boolean d_prelm = false;

    /**
     * Initial StringBuffer capacity for the toString output.
     */
    private static final int BUFSIZE = 20*64; /* chars */
    private static final String NEWLINE = "\n";
    private static final String EQL = " = ";
    private static final String NO = "no";
    private static final String YES = "yes";
    private static final String PRELM = "pre_lm";
    private static final String EXTENSION = "extension";
    private static final String ORIGINAL = "original";
    

    public GensubPlatform(String name) {
        d_name = name;
    }

    /**
     * Checks the platform fields first, then each sublog in order, and throws on the first missing
     * value. Extension, sublog name and original are not checked because they have defaults. It
     * runs again on every checked getter call.
     */
    public void checkSanity() throws GensubPlatformException {
        String message = null;

        if (d_name == null)         message = "name";
        else if (d_grouping == null)message = "grouping file";
        else if (d_gml == null)     message = "GML file";

        if (message != null)
            throw new GensubPlatformException("CeA platform " + d_name + " has no "
                                      + message + " specified.");

        int sublogIndex = 0; // We want to count starting at 1.
        for (Iterator sublogs = d_sublogs.iterator(); sublogs.hasNext();) {
            SubLog s = (SubLog) sublogs.next();
            ++sublogIndex;

            if (s.d_gsl == null) 	 message ="GSL file";
            else if (s.d_logsource == null) message ="log source";
            else if (s.d_scanner == null) message = "scanner";

            if (message != null)
                throw new GensubPlatformException("CeA platform " + d_name + " sublog "
                                        + sublogIndex + " has no "
                                        + message + " specified.");
        }

        d_checked = true;
    }

    /**
     * grouping, gml and pre_lm go to the platform whatever the index. Every other name goes to
     * sublog sublogindex, which must be 1 or more, and SubLog.set rejects unknown item names.
     */
    public void set(String name, int sublogindex, String value) throws GensubPlatformException {
        if ("grouping".equals(name))
            d_grouping = value;
        else if ("gml".equals(name))
            d_gml = value;
        else if (PRELM.equals(name))
            d_prelm = boolFromStr(value);
        else {
            if (sublogindex <= 0)
                throw new GensubPlatformException("Unknown gensub item \"" + name + "\" (value = " + value + ") for " +
                                        d_name + " sublog " + sublogindex);
            // Pads the list with default sublogs until the index exists. For example, a first
            // entry gsl#3 creates three sublogs; the first two stay empty and fail checkSanity
            // until they are filled.
            while (d_sublogs.size() < sublogindex)
                d_sublogs.add(new SubLog());
            uncheckedGet(sublogindex).set(name, value);
        }
        // Invalidate our check so it will later be redone
        d_checked = false;
    }

    /**
     * index counts from 1, not from 0.
     */
    private SubLog uncheckedGet(int index) throws ArrayIndexOutOfBoundsException {
        // Throws for 0, negative indexes and indexes past the last sublog. It does not run
        // checkSanity, so it works during parsing and in toString.
        if (index <= 0 || index > d_sublogs.size())
            throw new ArrayIndexOutOfBoundsException("Illegal gensub.ini sublog accessed: " +
                "#"     + index +
                " of " + d_name +
                " when only " + d_sublogs.size() +
                " exist");
        return (SubLog)d_sublogs.get(index - 1);
    }

    /**
     * Checked access used by every public per-sublog getter.
     */
    private SubLog get(int index) throws ArrayIndexOutOfBoundsException, GensubPlatformException {
        checkSanity();
        return uncheckedGet(index);
    }

    public int sublogCount() throws GensubPlatformException {
        checkSanity();
        return d_sublogs.size();
    }

    public String name() throws GensubPlatformException {
        checkSanity();
        return d_name;
    }

    public String grouping() throws GensubPlatformException {
        checkSanity();
        // Returned lower-cased, so grouping names compare without regard to case.
        return d_grouping.toLowerCase();
    }
    
    /**
     * Cuts a trailing "_group.cfg" at the last underscore, so "Main_group.cfg" becomes "main" and
     * "a_b_group.cfg" becomes "a_b". Other names come back whole, lower-cased. Like grouping, it
     * throws on an incomplete platform.
     */
    public String groupingName() {
        String filename = grouping();
        
        if (filename.endsWith("_group.cfg"))
            return filename.substring(0, filename.lastIndexOf('_'));
        else
            return filename;
    }

    public String gml() throws GensubPlatformException {
        checkSanity();
        return d_gml;
    }

    /**
     * Skips checkSanity, so it answers even for an incomplete platform; the default is false.
     */
    public boolean prelm() {
        return d_prelm;
    }

    public String gsl(int index) throws GensubPlatformException {
        return get(index).gsl();
    }

    public String logsource(int index) throws GensubPlatformException {
        return get(index).logsource();
    }

    public String scanner(int index) throws GensubPlatformException {
        return get(index).scanner();
    }

    public String sublogname(int index) throws GensubPlatformException {
        String name = get(index).sublogname(); 
        if (name == null) {  // if not filled, same as "platform#index"
            name = d_name + "#" + index;
        } 
        return name; 
    }
    
    public int original(int index) throws GensubPlatformException{
        return get(index).original();    
    }
    
    public String extension(int index) throws GensubPlatformException {
        return get(index).extension();
    }
    
    /**
     * Writes the platform in new-style ini form without sanity checks, so unset values print as
     * null.
     */
    public String toString() {
        int i;
        SubLog sl;
        StringBuffer result = new StringBuffer(BUFSIZE);
        result.append("[platform:\"");
        result.append(d_name);
        result.append("\"]").append(NEWLINE);
        result.append("grouping     = ");
        result.append(d_grouping);
        result.append(NEWLINE);
        result.append("gml          = ");
        result.append(d_gml);
        result.append(NEWLINE);
        result.append(PRELM).append("      ").append(EQL);
        result.append(strFromBool(d_prelm));
        result.append(NEWLINE);
        // Sublogs are numbered from 1 to match the ini keys.
        for (i = 1; i <= d_sublogs.size(); ++i) {
            sl = uncheckedGet(i);
            result.append("sublogname#");
            result.append(i);
            result.append(EQL);
            result.append(sl.d_name);
            result.append(NEWLINE);
            result.append("logsource#");
            result.append(i);
            result.append("  = ");
            result.append(sl.d_logsource);
            result.append(NEWLINE);
            result.append("scanner#");
            result.append(i);
            result.append("    = ");
            result.append(sl.d_scanner);
            result.append(NEWLINE);
            result.append("gsl#");
            result.append(i);
            result.append("        = ");
            result.append(sl.d_gsl);
            result.append(NEWLINE);
            result.append(EXTENSION);
            result.append("#");
            result.append(i);
            result.append(" ").append(EQL);
            result.append(sl.d_extension);
            result.append(NEWLINE); 
            result.append(ORIGINAL);
            result.append("#");
            result.append(i);
            result.append("  ").append(EQL);
            result.append(sl.d_original);
            result.append(NEWLINE);            
        }
        result.append(NEWLINE);

        return result.toString();
    }
    
    private String strFromBool(boolean value) {
        if (value)
            return YES;
        else
            return NO;
    }
    
    /**
     * Only "no", in any case, gives false; any other value, including "yes", an empty string or
     * null, gives true.
     */
    private boolean boolFromStr(String value) {
        if (NO.equalsIgnoreCase(value))
            return false;
        else 
            return true;        
    }

    /**
     * Unlike the other accessors, idx is 0-based and not sanity-checked. Vector.get signals an
     * out-of-range index with ArrayIndexOutOfBoundsException, which is turned into an empty
     * string.
     */
    public String strFromSublog(int idx) {
        String res;
        try {
            res = ((SubLog)d_sublogs.get(idx)).toString();
        } catch (ArrayIndexOutOfBoundsException e) {
                // doesn't matter - return empty string
                res = "";
        }
        return res;
    }
    
    /**
     * An inner class, so origNumFromStr can read the enclosing platform's sublog count.
     */
    private class SubLog {
    	private static final String PERIOD = ".";
        private String d_gsl;
        private String d_logsource;
        private String d_scanner;
        private String d_name;
        private String d_extension;
        private int d_original;

        /**
         * The extension defaults to a lone period.
         */
        public SubLog() {
            d_extension = PERIOD;
            d_original = 0;     // i.e. none
        }
        
        /**
         * Short class names get a default package. A logsource without a period goes under the
         * scanning package, a scanner without a period under scanning.regex, and NullScanner under
         * scanning. Any other item name throws.
         */
        public void set(String name, String value) throws GensubPlatformException {
            if ("gsl".equals(name))
                d_gsl = value;
            else if ("logsource".equals(name)) {
                int i = value.indexOf('.');

                if (i == -1)
                    d_logsource = "nl.cyrofen.cea.gensub.scanning." + value;
                else
                    d_logsource = value;
            } else if ("scanner".equals(name)) {
                // Handled before the period test so that NullScanner is not placed in the regex
                // package.
                if (value.equals("NullScanner"))
                    value = "nl.cyrofen.cea.gensub.scanning." + value;

                int i = value.indexOf('.');

                if (i == -1)
                    d_scanner = "nl.cyrofen.cea.gensub.scanning.regex." + value;
                else
                    d_scanner = value;
            } else if (EXTENSION.equals(name)) {
                d_extension = extFromStr(value);
            } else if (ORIGINAL.equals(name)) {
                d_original = origNumFromStr(value);    
            } else if ("sublogname".equals(name))
                d_name = value;
            else
                throw new GensubPlatformException("Unknown gensub item " + name + " (value = " + value + ")");
        }

        public String gsl() {
            return d_gsl;
        }

        public String logsource() {
            return d_logsource;
        }

        public String scanner() {
            return d_scanner;
        }

        public String sublogname() {
            return d_name;
        }
        
        public String extension() {
            return d_extension;
        }

        public int original() {
            return d_original;    
        }
        
        /**
         * Every key uses #0 because a sublog does not know its own index.
         */
        public String toString() {
            StringBuffer res = new StringBuffer(BUFSIZE);
            res.append("gsl#0        = ");
            res.append(d_gsl);
            res.append(NEWLINE);
            res.append("logsource#0  = ");
            res.append(d_logsource);
            res.append(NEWLINE);
            res.append("scanner#0    = ");
            res.append(d_scanner);
            res.append(NEWLINE);
            res.append("sublogname#0 = ");
            res.append(d_name);
            res.append(NEWLINE);
            res.append(EXTENSION);
            res.append("#0 ").append(EQL);
            res.append(d_extension);
            res.append(NEWLINE);
            res.append(ORIGINAL);
            res.append("#0  ").append(EQL);
            res.append(d_original);
            res.append(NEWLINE);
            
            return res.toString();
        }
        
        /**
         * A value that does not start with a period, e.g. "txt", becomes "."; ".txt" is kept.
         */
        private String extFromStr(String value) {
            if (!value.startsWith(PERIOD))
                return PERIOD;
            return value;
            
        }
        
        /**
         * Non-numbers, and numbers outside 0 to the current sublog count, become 0. The count is
         * taken when the line is read: with two sublogs created so far, "2" is kept and "3"
         * becomes 0, even if a third sublog is defined later.
         */
        private int origNumFromStr(String value) {
            int res;
            try {
                res = Integer.parseInt(value);
            } catch ( NumberFormatException nfe ) {
                res = 0;
            }
            if ( res < 0 || res > d_sublogs.size() )
                res = 0;
            return res;
        }
    }

    /**
     * Splits at the last '#': "abc#2" gives abc and 2, "a#b#2" gives a#b and 2, and "abc" gives
     * abc and 0. A non-number after '#' throws NumberFormatException.
     */
    public static class SubLogSpec {
        private String d_platform;
        private int d_sublogindex;

        public SubLogSpec(String name) {
            int i = name.lastIndexOf('#');

            d_platform     = (i >= 0)
                         ? name.substring(0, i)
                         : name;
            d_sublogindex  = (i >= 0)
                         ? Integer.parseInt(name.substring(i + 1))
                         : 0;
        }

        public String platformName() {
            return d_platform;
        }

        public int sublogIndex() {
            return d_sublogindex;
        }

        /**
         * Joins the two parts with no separator, so "abc#2" prints as abc2.
         */
        public String toString() {
            return d_platform + d_sublogindex;
        }
    }
}
