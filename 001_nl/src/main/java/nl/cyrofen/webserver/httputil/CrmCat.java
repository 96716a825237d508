/*
 * Holds fixed product and application identification values in one static Properties table, filled
 * once when the class loads.
 */
package nl.cyrofen.webserver.httputil;

import java.util.Properties;

/** 
 * Deze klasse bevat de algemene gegevens voor het produkt (naam, versie, builddatum).
 * 
 */

class CrmCat{
    private static Properties s_properties = new Properties();
    
    static{
        s_properties.put ("name", "nl.cyrofen.datamining.webserver.httputil.java");
        s_properties.put ("id", "684");
        s_properties.put ("version", "0.0.12.0");
        s_properties.put ("applicationname", "nl.cyrofen.cea.gensub.app");
        s_properties.put ("applicationid", "542");
        s_properties.put ("applicationversion", "8.0");
        s_properties.put ("builddate", "2007/09/25/16:35");
    }
    
    /**
     * Returns the shared table itself, so any change a caller makes is seen by every later caller.
     */
    static Properties getProperties(){
        return s_properties;
    }
}
