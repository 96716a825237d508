/*
 * Fixed component and application properties, built once in a static block and shared through
 * getProperties. The Plugger reads the application version here as the default version of a plug.
 */
package nl.cyrofen.cea.gensub.plugger;

import java.util.Properties;

/**
  Properties describing 
  the component and version of gensub to be released.
*/
class CrmCat 
{
  private static Properties s_properties;
  static {
    s_properties = new Properties();
    s_properties.put("name", "nl.cyrofen.cea.gensub.plugger.java" );
    s_properties.put("id",  "923" );
    s_properties.put("version", "0.0.12.0" );
    s_properties.put("applicationname", "nl.cyrofen.cea.gensub.app" );
    s_properties.put("applicationid", "542" );
    s_properties.put("applicationversion", "8.0" );
    s_properties.put("builddate", "2007/09/25/16:35" );
  }
  static Properties getProperties() {
    return s_properties;
  }
}
