/*
 * Holds a fixed set of descriptive properties for this package. They are filled once when the
 * class loads and handed out as one shared Properties instance.
 */
package nl.cyrofen.cea.gensub.matching.interpreter;

import java.util.Properties;

/**
 * contains the meta information for the nl.cyrofen.cea.gensub.matching.interpreter package, clients
 * and cat infrastructure.
 *
 */
class CrmCat {

    private static Properties s_properties = new Properties();

    static {
        s_properties.put("name","nl.cyrofen.cea.gensub.matching.interpreter.java");
        s_properties.put("id","545");
        s_properties.put("version","0.0.63.0");
        s_properties.put("applicationname","nl.cyrofen.cea.gensub.app");
        s_properties.put("applicationid","542");
        s_properties.put("applicationversion","8.0");
        s_properties.put("builddate","2007/09/25/16:35");
    }

    static Properties getProperties() {
        // Returns the shared object itself, so a caller that changes it changes it for every later
        // caller.
        return s_properties;
    } //getProperties

} //CrmCat
