package nl.cyrofen.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.StringTokenizer;

/** Extended Properties class that loads "type.props" as a resource of
    the given class, and then the properties files listed in the system
    property named according to the type passed to the constructor.
*/
public class PropertiesEx extends Properties {

  public PropertiesEx(String type, String classname) {
    try {
      Class cls = Class.forName(classname);
      // A missing resource or unknown class is swallowed, leaving the properties empty rather than
      // failing construction.
      InputStream is = cls.getResourceAsStream(type + ".props");
      load(is);
    } catch (Exception e ) {}

    // now see whether we can load contents from the listed files
    try {
      String paths = System.getProperty(type);
      if (paths == null) return;
      // Entries are split on the platform path separator, so the system property is written like a
      // classpath.
      StringTokenizer st = new StringTokenizer(paths,
                          System.getProperty("path.separator"));
      while (st.hasMoreTokens()) {
        String p = st.nextToken();
        try {
        // Later files override keys from the resource and from earlier files; an unreadable file
        // is skipped.
        load(new FileInputStream(p));
        } catch (Exception e) {}
      }
    } catch (Exception e) {
    }

  }

}
