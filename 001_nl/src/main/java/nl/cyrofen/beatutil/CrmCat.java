package nl.cyrofen.beatutil;

import java.util.Properties;

class CrmCat
{
  /**
   * Shared by all callers and filled only by the static block below; nothing in this class writes
   * to it afterwards.
   */
  static private Properties s_properties = new Properties();

  static
  {
    // metadata properties
    s_properties.put("name",                  "nl.cyrofen.beatutil.java");
    s_properties.put("id",                    "1191");
    s_properties.put("version",               "0.0.21.0");
    s_properties.put("applicationname",       "nl.cyrofen.gem2beat.app");
    s_properties.put("applicationid",         "647");
    s_properties.put("applicationversion",    "8.5.0");
    s_properties.put("builddate",             "2008/02/28/20:30");
    s_properties.put("builddate2",            "2008-02-28T20:30:52");

    // copyright properties
    s_properties.put("copyright", 
      "Licensed Materials - Property of Example Corp; " + 
      "5724-S67; " + 
      "\u00a9 Copyright Example Corp. 1998, 2008   " +
      "All Rights Reserved.; " + 
      "US Government Users Restricted Rights - Use, duplication or disclosure " +
      "restricted by GSA ADP Schedule Contract with Example Corp.");

    s_properties.put("programid", "5724-S67");
  }

  /**
   * Returns the same mutable instance each time, not a copy.
   */
  static Properties getProperties()
  {
    return s_properties;
  }
}
