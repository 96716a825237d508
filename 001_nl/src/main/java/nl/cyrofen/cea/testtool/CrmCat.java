/*
 * Holds a fixed set of descriptive properties for this package in one shared Properties object,
 * which is filled once when the class loads.
 */
package nl.cyrofen.cea.testtool;

import java.util.Properties;

/**
* Properties Class.
*/
class CrmCat {

  private static Properties s_properties = new Properties();

  static {
    s_properties.put("name", "nl.cyrofen.cea.testtool.java");
    s_properties.put("id", "1722");
    s_properties.put("version", "0.0.11.0");
    s_properties.put("applicationname", "nl.cyrofen.cea.gensub.app");
    s_properties.put("applicationid", "542");
    s_properties.put("applicationversion", "8.0");
    s_properties.put("builddate", "2007/09/25/16:35");
  }

/**
* Retrieve the ApplicationProperties object
*/
  static Properties getProperties() {
    // Returns the shared object itself, so a change made by one caller is seen by every later
    // caller.
    return s_properties;
  }
}
