/*
 * Parses gensub ini text into a map from platform name to GensubPlatform. Two layouts are accepted
 * and may be mixed. Old-style sections are named after an item and use "platform#sublog" keys;
 * new-style platform sections take one argument and use "item#sublog" keys. Every parse starts
 * from an empty map, so a reload replaces all earlier platforms. getPlatform reloads through
 * GensubIniPlatforms when a name is unknown and sanity-checks the platform before returning it.
 */
package nl.cyrofen.cea.gensub.generating.model;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import nl.cyrofen.util.inifile.IniException;
import nl.cyrofen.util.inifile.IniFile;
import nl.cyrofen.util.inifile.IniLine;
import nl.cyrofen.util.inifile.IniSection;

/**
 * The CeA platforms read from gensub ini files.
 * Usually this class is accessed through GensubIniPlatforms.
 */
public class GensubPlatforms {
    /**
     * Platform name to GensubPlatform; every parse rebuilds it.
     */
    private Map d_platforms;
    private static String s_inifilename = "default.ini";
    private static GensubPlatforms s_platforms = null;

    public GensubPlatforms(InputStream is) throws GensubPlatformException {
        this(new InputStreamReader(is));
    }

    public GensubPlatforms(Reader is) throws GensubPlatformException {
        setGensubPlatforms(is);
    }
    
    public void reloadGensubPlatforms(InputStream is) throws GensubPlatformException {
        reloadGensubPlatforms(new InputStreamReader(is));
    }
    
    public void reloadGensubPlatforms(Reader is) throws GensubPlatformException {
        setGensubPlatforms(is);
    }

    /**
     * Old-style section name mapped to the item name that GensubPlatform.set expects.
     */
    private Hashtable d_sections;

    /**
     * Sections with any other name than these or platform are skipped. An IniException becomes a
     * GensubPlatformException. Errors in entries are thrown by GensubPlatform.set inside the loop,
     * before the map is complete.
     */
    private void setGensubPlatforms(Reader is) throws GensubPlatformException {
        // A fresh map, so definitions missing from the new text disappear on reload.
        d_platforms = new Hashtable();
        s_platforms = null;
        IniFile ini;        

        d_sections = new Hashtable();
        d_sections.put("Grouping", "grouping");
        d_sections.put("RegexDefinitions",  "gsl");
        d_sections.put("LogSources", "logsource");
        d_sections.put("Scanners", "scanner");
        d_sections.put("SubLogNames", "sublogname");
        d_sections.put("GML", "gml");
        d_sections.put("Prelms", "pre_lm");
        d_sections.put("Extensions", "extension");
        d_sections.put("Originals", "original");
        
        try {
            ini = new IniFile(is);
        } catch (IniException ie) {
            ie.printStackTrace();
            throw new GensubPlatformException(ie.toString());
        }

        for (Iterator sections = ini.iterator(); sections.hasNext();) {
            IniSection s = (IniSection)sections.next();

            if (d_sections.containsKey(s.name())) {
                // Old-style: shared definitions between platforms
                String newname = (String)d_sections.get(s.name());
               
                for (Iterator lines = s.lines(); lines.hasNext();) {
                    IniLine l = (IniLine)lines.next();
                    // Here the key carries the platform: "abc#2" under RegexDefinitions sets the
                    // gsl of sublog 2 of abc. A key "abc" under GML gives index 0, which
                    // platform-level items accept.
                    GensubPlatform.SubLogSpec spec = new GensubPlatform.SubLogSpec(l.name());
                    String platformName = spec.platformName();
                    int sublogIndex = spec.sublogIndex();
                    String value = l.value();

                    // Platforms are created on first mention, so one platform's entries may be
                    // spread over several sections and files.
                    if (!d_platforms.containsKey(platformName)) {
                        d_platforms.put(platformName, new GensubPlatform(platformName));
                    }
                    GensubPlatform p = (GensubPlatform)d_platforms.get(platformName);
                    p.set(newname, sublogIndex, value);
                }
            } else {
                // New-style: per-platform definition blocks
                if ("platform".equals(s.name())) {
                    // The single argument is the platform name.
                    if(s.sizeArgs() != 1)
                        throw new GensubPlatformException("CeA platform definition intro does" +
                                                " not have exactly one argument: " + s);
                    String platformName = s.getArgName(0);

                    if (!d_platforms.containsKey(platformName)) {
                        d_platforms.put(platformName, new GensubPlatform(platformName));
                    }
                    GensubPlatform p = (GensubPlatform)d_platforms.get(platformName);
                    for (Iterator lines = s.lines(); lines.hasNext();) {
                        IniLine l = (IniLine)lines.next();
                        // Here the key carries the item: "gsl#2" yields item gsl and sublog 2, and
                        // the item name is held in SubLogSpec's platform part.
                        GensubPlatform.SubLogSpec spec = new GensubPlatform.SubLogSpec(l.name());
                        String name = spec.platformName();
                        int sublogIndex = spec.sublogIndex();
                        String value = l.value();
                        p.set(name, sublogIndex, value);
                    }                   
                } 
            }
        }
    }

    /**
     * Concatenates each platform's ini-form text in Hashtable iteration order, which is
     * unspecified.
     */
    public String toString() {
        String result = "";

        for (Iterator i = d_platforms.keySet().iterator(); i.hasNext();) {
            GensubPlatform p = (GensubPlatform)d_platforms.get((String)i.next());

            result += p;
        }

        return result;
    }
    
    /**
     * Looks the platform up by exact name. A miss triggers one reload of the remembered files,
     * which refills this map only when this object is the one GensubIniPlatforms holds. The
     * platform found must pass checkSanity; if it fails, or the name is still unknown,
     * GensubPlatformException is thrown.
     */
    public GensubPlatform getPlatform(String platformname) throws GensubPlatformException {
        GensubPlatform p = (GensubPlatform)d_platforms.get(platformname);
        // If the platform is not known, reload the ini files and look again.
        if (p == null) {
            GensubIniPlatforms.reloadFiles();
            p = (GensubPlatform)d_platforms.get(platformname);
        }
        if (p != null) {
            p.checkSanity();
            return p;
        } else {
            throw new GensubPlatformException("No CeA platform " + platformname +
                                    " is defined.");
        }
    }

    /**
     * Distinct grouping names across all platforms; any incomplete platform makes this throw.
     */
    public Set groupingNames() {
        Set names = new HashSet();
        
        Iterator itr = d_platforms.values().iterator();
        while (itr.hasNext()) {
            GensubPlatform platform = (GensubPlatform)itr.next();
            
            names.add(platform.groupingName());
        }
        
        return names;
    }

    /**
     * Distinct names of all platforms; name() runs checkSanity, so any incomplete platform makes
     * this throw.
     */
    public Set platformNames() {
        Set names = new HashSet();
        
        Iterator itr = d_platforms.values().iterator();
        while (itr.hasNext()) {
            GensubPlatform platform = (GensubPlatform)itr.next();
            
            names.add(platform.name());
        }
        
        return names;
    }

    /**
     * Writes the grouping names of the platforms read from args[0] to the file args[1].
     */
    public static void main(String args[]) {
        // Reads args[0] together with the .ini files in ../config/mappers relative to the working
        // directory, then writes one grouping name per line.
        File output = new File(args[1]);
        
        try {
            GensubIniPlatforms.setFiles(new File(args[0]),new File("../config/mappers"));
            Set platforms = GensubIniPlatforms.groupingNames();
            output.createNewFile();
            PrintWriter writer = new PrintWriter(new FileWriter(output));
            for (Iterator iterator = platforms.iterator(); iterator.hasNext();) {
                writer.println( iterator.next());     
            }
            writer.close();
        } catch (IOException ioe) {
        }

    }
}
