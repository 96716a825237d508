/*
 * Builds a fixed table of descriptive string properties once, when the class initializes, and
 * exposes it through a package-private getter.
 */
package nl.cyrofen.cea.gensub.generating;

import java.util.Properties;

class CrmCat 
{ private static Properties s_properties;
  static { s_properties = new Properties();
           s_properties.put ("name", "nl.cyrofen.cea.gensub.generating.java");
           s_properties.put ("id", "548");
           s_properties.put ("version", "0.0.36.1");
           s_properties.put ("applicationname", "nl.cyrofen.cea.gensub.app");
           s_properties.put ("applicationid", "542");
           s_properties.put ("applicationversion", "6.0");
           s_properties.put ("builddate", "2007/05/16/17:01");
         }

  /**
   * Returns the shared table itself, not a copy, so a caller's changes reach every later caller.
   */
  static Properties getProperties ()
  { return s_properties;
  }
} // End CrmCat.
