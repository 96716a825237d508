/*
 * Holds a fixed table of build and identification properties, filled once when the class loads.
 */
package nl.cyrofen.cea.chunk;

import java.util.Properties;

class CrmCat {

    private static Properties s_properties;

    static {
        s_properties = new Properties();
        s_properties.put("name", "nl.cyrofen.cea.chunk.java");
        s_properties.put("id", "539");
        s_properties.put("version", "0.0.82.0");
        s_properties.put("applicationname", "nl.cyrofen.cea.gensub.app");
        s_properties.put("applicationid", "542");
        s_properties.put("applicationversion", "8.0");
        s_properties.put("builddate", "2007/09/25/16:35");
    }

    /**
     * Returns the shared instance itself, so changes made by one caller are seen by every later
     * caller.
     */
    static Properties getProperties() {
        return s_properties;
    }
}
