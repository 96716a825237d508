/*
 * Builds a properties table for one named type by loading its sources in a fixed order. First
 * comes a type.props resource found through a class or a package. Then come the lines of the
 * matching ini file section. Last come any files listed in the system property named after the
 * type, so each later source overrides keys from earlier ones. The first two constructors share
 * one parsed IniFile held in static state, chosen through setFilename or setFilenames, while the
 * other two parse a given file for their own use. Case-insensitive matching of keys and section
 * names is switched on for all instances with setIgnoreCase.
 */
package nl.cyrofen.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import nl.cyrofen.util.inifile.IniException;
import nl.cyrofen.util.inifile.IniFile;
import nl.cyrofen.util.inifile.IniLine;
import nl.cyrofen.util.inifile.IniSection;

/******************************************************************************
 * IniProperties
 *  Try to load properties from filesystem or resource path.
 *  Use properties filename as resource name.
 ******************************************************************************/
public class IniProperties extends java.util.Properties
{
  public static final boolean DEBUG = false;

  private static final String DEFAULT_INI = "default.ini";
  /**
   * Shared parsed file used by the first two constructors. It is filled by the first construction
   * that finds it null and reused until setFilename or resetIniFile clears it. When parsing fails
   * it stays null, so the next construction tries again.
   */
  static IniFile  s_inifile = null;
  /**
   * Files the shared IniFile is parsed from; its elements must be java.io.File, since toString
   * casts each one.
   */
  static List s_inifilelist = null;
  /**
   * Files this instance parsed. It stays null when the instance reused the cached s_inifile, so
   * getCurrentFilename then returns an empty string.
   */
  List d_inifilelist;
  IniFile  d_inifile;
  /**
   * Read by getProperty on every call and by loadSection, so changing it also affects instances
   * that already exist.
   */
  static boolean  s_ignorecase = false;

  //--------------------------------------------------------------------------;
  public IniProperties(String type, String classname)
  //--------------------------------------------------------------------------;
  {
    // The .props resource goes in first so that the ini section and the system-property files
    // loaded below can override its keys.
    loadClass(type, classname);
    if (s_inifile == null) {
      if (s_inifilelist != null) {
        // loadIniFile also sets d_inifile, so loadSection below reads the file that was just
        // parsed.
        s_inifile = loadIniFile(s_inifilelist);
      }
      else {
        // With no configured list, default.ini is resolved against the working directory; if it is
        // missing, nothing is reported.
        s_inifile = loadIniFile(DEFAULT_INI);
      }
    }
    else {
      d_inifile = s_inifile;
    }
    loadSection(type);
    loadFromSystemProperties(type);
  }

  //--------------------------------------------------------------------------;
  public IniProperties(String type, Class cls)
  //--------------------------------------------------------------------------;
  {
    loadClass(type, cls);
    // Unlike the constructor above there is no default.ini fallback, so with nothing configured
    // and nothing cached, d_inifile stays null and no section is loaded.
    if (s_inifile == null) {
      if (s_inifilelist != null) {
        s_inifile = loadIniFile(s_inifilelist);
      }
    }
    else {
      d_inifile = s_inifile;
    }

    loadSection(type);
    loadFromSystemProperties(type);
  }

  //--------------------------------------------------------------------------;
  public IniProperties(String type, Class cls, String fileName)
  //--------------------------------------------------------------------------;
  {
    loadClass(type, cls);
    if (fileName != null) {
      // Parsed for this instance only; the static cache is neither read nor updated.
      loadIniFile(fileName);
    }
    loadSection(type);
    loadFromSystemProperties(type);
  }

  //--------------------------------------------------------------------------;
  public IniProperties(String type, String strPkg, String fileName)
  //--------------------------------------------------------------------------;
  {
    loadByPkg(type, strPkg);
    if (fileName != null)
    {
      loadIniFile(fileName);
    }

    loadSection(type);
    loadFromSystemProperties(type);
  }

  //--------------------------------------------------------------------------;
  static public void setFilename(String filename)
  //--------------------------------------------------------------------------;
  {
    s_inifilelist = new ArrayList();
    File file = new File(filename);
    s_inifilelist.add(file);
    // Clearing the cache makes the next construction through the first two constructors parse the
    // new file.
    s_inifile = null;
  }

  //--------------------------------------------------------------------------;
  static public void setFilenames(List files)
  //--------------------------------------------------------------------------;
  {
    // Unlike setFilename, this keeps s_inifile, so a file that is already cached stays in use
    // until resetIniFile is called.
    s_inifilelist = files;
  }

  //--------------------------------------------------------------------------;
  static public String getFilename()
  //--------------------------------------------------------------------------;
  {
    return toString(s_inifilelist);
  }

  //--------------------------------------------------------------------------;
  static public List getFilenames()
  //--------------------------------------------------------------------------;
  {
    return s_inifilelist;
  }

  //--------------------------------------------------------------------------;
  public String getCurrentFilename()
  //--------------------------------------------------------------------------;
  {
    return toString(d_inifilelist);
  }

  //--------------------------------------------------------------------------;
  public List getCurrentFilenames()
  //--------------------------------------------------------------------------;
  {
    return d_inifilelist;
  }

  //--------------------------------------------------------------------------;
  static public void setIgnoreCase(boolean ignorecase)
  //--------------------------------------------------------------------------;
  {
    s_ignorecase = ignorecase;
  }

  //--------------------------------------------------------------------------;
  static public void resetIniFile()
  //--------------------------------------------------------------------------;
  {
    s_inifile = null;
  }

  //--------------------------------------------------------------------------;
  public String getProperty(String key)
    /*!----------------------------------------------- getProperty
     * Do a case insensitive lookup of getProperty if specified by setIgnoreCase
     * Normal java type of properties is case sensitive
     */
  //--------------------------------------------------------------------------;
  {
    String  prop;
    if( s_ignorecase )
    {
      prop = getPropertyIgnoreCase(key);
    }
    else
    {
      prop = super.getProperty(key);
    }
    return prop;
  }

  //--------------------------------------------------------------------------;
  private String getPropertyIgnoreCase(String key)
    /*!----------------------------------------------- getProperty
     * Do a case insensitive lookup of getProperty
     * Extension of java.util.Properties
     */
  //--------------------------------------------------------------------------;
  {
    String  value = null;
    boolean keynotfound = true;
    // propertyNames also lists keys from the defaults table. The first name that matches without
    // regard to case wins, so for keys that differ only in case the enumeration order decides.
    Enumeration name = propertyNames();
    while (name.hasMoreElements() && keynotfound) {
      String realkey = (String) name.nextElement();
      if (key.equalsIgnoreCase(realkey)) {
        value = super.getProperty(realkey);
        keynotfound = false;
      }
    }
    return value;
  }

  //--------------------------------------------------------------------------;
  protected boolean loadInputStream(InputStream is)
  //--------------------------------------------------------------------------;
  {
    boolean loaded = true;
    try {
      // Properties.load throws NullPointerException for a null stream, so a resource that
      // getResourceAsStream could not find ends here as false.
      load(is);
    } catch( Exception e ) {
      loaded = false;
    }
    return loaded;
  }

  //--------------------------------------------------------------------------;
  protected boolean loadClass(String type, Class cls)
  //--------------------------------------------------------------------------;
  {
    boolean loaded = false;
    loaded = loadInputStream( cls.getResourceAsStream( type + ".props" ) );
    return loaded;
  }

  //--------------------------------------------------------------------------;
  protected boolean loadByPkg(String type, String strPkg)
  //--------------------------------------------------------------------------;
  {
    // Turns a package name into a resource folder; for example, type X in package a.b is looked up
    // as a/b/X.props on the system class loader.
    String name = strPkg.replace('.','/');
    ClassLoader loader = ClassLoader.getSystemClassLoader();
    return loadInputStream( loader.getResourceAsStream( name+"/" + type+".props" ) );
  }

  //--------------------------------------------------------------------------;
  protected boolean loadClass(String type, String classname)
  //--------------------------------------------------------------------------;
  {
    Class   cls;
    boolean loaded = false;
    try
    {
      // Only ClassNotFoundException is caught, and the result then stays false.
      cls = Class.forName(classname);
      loaded = loadClass(type, cls);
    }
    catch( ClassNotFoundException exCNF )
    {
    }  return loaded;
  }



  //--------------------------------------------------------------------------;
  protected boolean loadFromSystemProperties(String type)
  //--------------------------------------------------------------------------;
  {
    boolean loaded = false;
    String  paths;

    try
    {
      // The system property named after the type holds a path list, for example a.props:b.props
      // where the separator is a colon. The files load in that order, so b.props overrides any
      // keys it shares with a.props.
      paths = System.getProperty(type);
      if( paths != null )
      {
          StringTokenizer st = new StringTokenizer(paths, System.getProperty("path.separator"));
          while (st.hasMoreTokens())
          {
            String p = st.nextToken();
            try
            {
              // A file that cannot be opened or parsed is skipped; loaded becomes true as soon as
              // any one file loads.
              load( new FileInputStream( p ) );
              loaded = true;
            }
            catch( Exception e2 )
            {
            }  }  }
    }
    catch( Exception e )
    {
      loaded = false;
    }
    return loaded;
  }

  /**
   * Load the inifile from one file
   * @return the IniFile or null
   */
  protected IniFile loadIniFile(String fileName)
  {
    List filelist = new ArrayList();
    File file = new File(fileName);
    filelist.add(file);
    return loadIniFile(filelist);
  }

  /**
   * Load several inifiles by combining them into one
   * @return the IniFile or null
   */
  protected IniFile loadIniFile(List filelist)
  {
    // Recorded before opening so that the error messages below can name the files.
    d_inifilelist = filelist;
    if (d_inifilelist != null) {
      MultiFileReader mfr = null;
      try
      {
        // The listed files are read through one reader and parsed as a single IniFile.
        mfr = new MultiFileReader(d_inifilelist);
        d_inifile = new IniFile(mfr);
      }
      catch (FileNotFoundException fnfe)
      {
        // A missing default.ini stays silent; any other missing file is reported on standard
        // error.
        if (!DEFAULT_INI.equals(getCurrentFilename())) {
          System.err.println(
                             "IniProperties could not open file " +
                             getCurrentFilename());
        }
        d_inifile = null;
      }
      catch (IniException ie)
      {
        ie.printStackTrace();
        System.err.println("Error parsing ini file " + getCurrentFilename());
        d_inifile = null;
      }
      finally
      {
        // The reader is closed on every path, and a failure to close it is ignored.
        if (mfr != null) {
          try
          {
            mfr.close();
          }
          catch (IOException ioex)
          {
          }
        }
      }
    }
    // With a null list, d_inifile is returned unchanged.
    return d_inifile;
  }

  //--------------------------------------------------------------------------;
  protected boolean loadSection(String type)
  //--------------------------------------------------------------------------;
  {
    boolean loaded = false;
    if (d_inifile != null) {
      IniSection section = null;
      if (s_ignorecase) {
        // Section names are matched without regard to case only after setIgnoreCase(true).
        section = d_inifile.getSectionIgnoreCase(type);
      }
      else {
        section = d_inifile.getSection(type);
      }

      if(section != null) {
        Iterator lines = section.lines();
        while (lines.hasNext()) {
          IniLine line = (IniLine)lines.next();
          String name = line.name();
          Iterator values = line.values();
          // A line with no values sets nothing. Several values are joined with commas, so values a
          // and b give the property value a,b.
          if (values.hasNext()) {
            String value = (String)(values.next());
            StringBuffer buffer = new StringBuffer(value);
            while (values.hasNext()) {
              buffer.append(",");
              buffer.append((String)(values.next()));
            }
            setProperty(name, buffer.toString());
          }
        }
        // True whenever the section exists, even if it has no lines.
        loaded = true;
      }
    }
    return loaded;
  }

  //--------------------------------------------------------------------------;
  public void validate(IniValidator validator)
    /*!----------------------------------------------- validate
     * Iterate through all properties and validate them
     */
  //--------------------------------------------------------------------------;
  {
    // Visits only this table's own entries, not those of a defaults table.
    Iterator props = entrySet().iterator();
    while( props.hasNext() )
    {
      java.util.Map.Entry property = (java.util.Map.Entry)props.next();
      validator.validate(  (String)property.getKey(), (String)property.getValue() );
    }
  }

   //--------------------------------------------------------------------------;
  static protected String toString(List l)
   //--------------------------------------------------------------------------;
  {
    String result = "";
    if (l != null) {
      StringBuffer filename = new StringBuffer();
      Iterator values = l.iterator();
      if (values.hasNext()) {
        filename.append(((File)values.next()).getPath());
        while (values.hasNext()) {
          filename.append(",");
          filename.append(((File)values.next()).getPath());
        }
      }
      // Path separators become '/'. For example, conf\a.ini and b.ini give conf/a.ini,b.ini on
      // Windows, and a null list gives an empty string.
      result = filename.toString().replace(File.separatorChar, '/');
    }
    return result;
  }
}
