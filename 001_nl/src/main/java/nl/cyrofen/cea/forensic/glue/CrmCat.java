/*
 * Supplies a fixed set of descriptive properties, filled once in the static initializer.
 * getProperties returns the shared Properties object itself, so any change a caller makes is seen
 * by every later caller.
 */
package nl.cyrofen.cea.forensic.glue;

import java.util.Properties;

class CrmCat {
    private static Properties s_properties = new Properties();
    static {
        s_properties.put("name", "nl.cyrofen.cea.forensic.glue.java");
        s_properties.put("id", "1589");
        s_properties.put("version", "0.0.11.0");
        s_properties.put("applicationname", "nl.cyrofen.cea.gensub.app");
        s_properties.put("applicationid", "542");
        s_properties.put("applicationversion", "8.0");
        s_properties.put("builddate", "2007/09/25/16:35");
    }
    static Properties getProperties() {
        return s_properties;
    }
}
