/*
 * Holds a fixed set of descriptive name/value entries in one static Properties table, filled by
 * the static initializer when the class is initialized, and hands that table out through
 * getProperties.
 */
package nl.cyrofen.cea.gem;

import java.util.Properties;

class CrmCat {

  private static Properties s_properties = new Properties();

  static {
    s_properties.put("name", "nl.cyrofen.cea.gem.java");
    s_properties.put("id", "737");
    s_properties.put("version", "0.0.183.0");
    s_properties.put("applicationname", "nl.cyrofen.gem2beat.app");
    s_properties.put("applicationid", "647");
    s_properties.put("applicationversion", "8.5.0");
    s_properties.put("builddate", "2008/02/28/20:30");
    s_properties.put("builddate2", "2008-02-28T20:30:49");
    s_properties.put("copyright",
      "Licensed Materials - Property of IBM; 5724-S67; \u00a9 Copyright IBM Corp. 1998, 2008   All Rights Reserved.; " +
      "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.");
    s_properties.put("programid", "5724-S67");
  }

  /**
   * Returns the same shared table on every call, so a change made by one caller is seen by every
   * later caller.
   */
  static Properties getProperties() {
    return s_properties;
  }

}
