/*
 * Holds a fixed set of identification entries for this package and its application, namely name,
 * id, version and build details.
 */
package nl.cyrofen.cea.gensub.generating.grouping;

import java.util.Properties;

class CrmCat {
    private static Properties s_properties = new Properties();
    static {
        s_properties.put("name", "nl.cyrofen.cea.gensub.generating.grouping.java" );
        s_properties.put("id", "551" );
        s_properties.put("version", "0.0.139.0" );
        s_properties.put("applicationname", "nl.cyrofen.cea.gensub.app" );
        s_properties.put("applicationid", "542" );
        s_properties.put("applicationversion", "8.0" );
        s_properties.put("builddate", "2007/09/25/16:35" );
    }
    /**
     * Returns the shared instance itself, so changes made by one caller are seen by every later
     * caller.
     */
    static Properties getProperties() { return s_properties; }
}
