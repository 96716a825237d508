/*
 * Holds a fixed set of descriptive properties for this package, filled once when the class loads;
 * getProperties returns that same shared, mutable object on every call.
 */
package nl.cyrofen.cea.gensub.generating.gemdbstate;

import java.util.Properties;

class CrmCat {
  
  private static Properties s_properties = new Properties();

  static {
    s_properties.put( "name", "nl.cyrofen.cea.gensub.generating.gemdbstate.java" );
    s_properties.put( "id", "554" );
    s_properties.put( "version", "0.0.59.0" );
    s_properties.put( "applicationname", "nl.cyrofen.cea.gensub.app" );
    s_properties.put( "applicationid", "542" );
    s_properties.put( "applicationversion", "8.0" );
    s_properties.put( "builddate", "2007/09/25/16:35" );
  }
  
  static Properties getProperties() { return s_properties; }
  
}
