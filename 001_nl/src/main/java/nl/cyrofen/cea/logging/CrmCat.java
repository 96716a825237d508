/*
 * Holds one static set of module and application properties, filled once at class load;
 * getProperties returns that same instance, so any caller's change is seen by all.
 */
package nl.cyrofen.cea.logging;

import java.util.Properties;

/**
 * Properties related to the current crm logger implementation.
 * 
 */
class CrmCat {

  private static Properties s_properties = new Properties();

  static {
    s_properties.put("name", "nl.cyrofen.cea.logging.java");
    s_properties.put("id", "558");
    s_properties.put("version", "0.0.41.0");

    s_properties.put("applicationname", "nl.cyrofen.cea.gensub.app");
    s_properties.put("applicationid", "542");
    s_properties.put("applicationversion", "8.0");
    s_properties.put("builddate", "2007/09/25/16:35");
  }

  static Properties getProperties() {
    return s_properties;
  }
}
