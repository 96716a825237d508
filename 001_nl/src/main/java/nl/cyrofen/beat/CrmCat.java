/*
 * Holds a fixed set of identifying key/value entries for this package, filled once when the class
 * loads and handed out through a package-private getter.
 */
package nl.cyrofen.beat;

import java.util.Properties;

class CrmCat {

  /**
   * Filled by the static initializer before any call can reach it; getProperties returns this same
   * object, so a caller that changes it changes what later callers see.
   */
  static private Properties s_properties;

  static {
    s_properties = new Properties();
         s_properties.put("name", "nl.cyrofen.beat.java");
    s_properties.put("id", "649");
    s_properties.put("version", "0.0.161.2");
    s_properties.put("applicationname", "nl.cyrofen.gem2beat.app");
    s_properties.put("applicationid", "647");
    s_properties.put("applicationversion", "8.5.0");
    s_properties.put("builddate", "2008/02/28/20:30");
    s_properties.put("builddate2", "2008-02-28T20:30:50");
    s_properties.put("copyright", "Licensed Materials - Property of Example Corp; 5724-S67; \u00a9 Copyright Example Corp. 1998, 2008   All Rights Reserved.; US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.");
    s_properties.put("programid", "5724-S67");
  }

 static Properties getProperties()
 {
  return s_properties;
 }

}
