/*
 * Holds a fixed set of descriptive key/value properties, filled once by a static initializer and
 * handed out through a package-private getter.
 */
package nl.cyrofen.util;

import java.util.Properties;

class CrmCat
{
  private static Properties s_properties = new Properties();
  static
  {
    s_properties.put("name", "nl.cyrofen.util.java");
    s_properties.put("id", "537");
    s_properties.put("version", "0.0.188.0");
    s_properties.put("applicationname", "nl.cyrofen.cea.gensub.app");
    s_properties.put("applicationid", "542");
    s_properties.put("applicationversion", "8.0");
    s_properties.put("builddate", "2007/09/25/16:35");
  }
  
  /**
   * Returns the shared instance itself, so any change by a caller is seen by every later caller.
   */
  static Properties getProperties()
  {
    return s_properties;
  }
}
