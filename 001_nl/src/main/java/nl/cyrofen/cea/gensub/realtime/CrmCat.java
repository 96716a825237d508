package nl.cyrofen.cea.gensub.realtime;

import java.util.Properties;

/**
 * Static catalogue properties identifying this component for the logger.
 */
class CrmCat {

    /**
     * One shared instance is handed out by getProperties, so a caller that changes it changes it
     * for every later logger.
     */
    private static Properties s_properties = new Properties();

    static {
        s_properties.put("name", "nl.cyrofen.cea.gensub.realtime.java");
        s_properties.put("id", "672");
        s_properties.put("version", "0.0.57.0");
        s_properties.put("applicationname", "nl.cyrofen.cea.gensub.app");
        s_properties.put("applicationid", "542");
        s_properties.put("applicationversion", "8.0");
        s_properties.put("builddate", "2007/09/25/16:35");
    }

    /**
     * Gets the properties.
     * 
     * @return the properties
     */
    static Properties getProperties() {
        return s_properties;
    }

}
