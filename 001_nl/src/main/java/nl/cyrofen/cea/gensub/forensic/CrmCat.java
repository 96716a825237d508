/*
 * Holds a fixed set of descriptive name, id and version properties, filled once when the class
 * loads and handed out through getProperties.
 */
package nl.cyrofen.cea.gensub.forensic;

class CrmCat {
  private static java.util.Properties s_properties = new java.util.Properties();

  static {
    s_properties.put("name", "nl.cyrofen.cea.gensub.forensic.java");
    s_properties.put("id", "1533");
    s_properties.put("version", "0.0.70.0");
    s_properties.put("applicationname", "nl.cyrofen.cea.gensub.app");
    s_properties.put("applicationid", "542");
    s_properties.put("applicationversion", "8.5.0");
    s_properties.put("builddate", "2008/02/25/18:38");
    s_properties.put("builddate2", "2008-02-25T18:38:24");
    s_properties.put("copyright", "Licensed Materials - Property of Acme Software; 5724-S67; "+'\u00a9'+" Copyright Acme Software 1998, 2008   All Rights Reserved.; US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Acme Software.");
    s_properties.put("programid", "5724-S67");
  }

  static java.util.Properties getProperties () {
    // Returns the same shared instance on every call, so any change a caller makes is seen by all
    // callers.
    return s_properties;
  }
};
