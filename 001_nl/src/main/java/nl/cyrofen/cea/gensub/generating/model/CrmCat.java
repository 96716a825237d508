/*
 * Builds a table like the generating package's, with its own name, id and version but the same
 * application entries.
 */
package nl.cyrofen.cea.gensub.generating.model;

import java.util.Properties;

class CrmCat 
{ private static Properties s_properties;
  static { s_properties = new Properties();
           s_properties.put ("name", "nl.cyrofen.cea.gensub.generating.model.java");
           s_properties.put ("id", "733");
           s_properties.put ("version", "0.0.84.4");
           s_properties.put ("applicationname", "nl.cyrofen.cea.gensub.app");
           s_properties.put ("applicationid", "542");
           s_properties.put ("applicationversion", "6.0");
           s_properties.put ("builddate", "2007/05/16/17:01");
         }

  /**
   * Hands back the shared table itself, so changes persist for all callers.
   */
  static Properties getProperties ()
  { return s_properties;
  }
} // End CrmCat.
