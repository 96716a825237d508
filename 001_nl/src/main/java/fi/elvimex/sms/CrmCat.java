/*
 * Holds fixed product and build metadata in one static Properties table, filled once at class
 * initialization and returned by getProperties.
 */
package fi.elvimex.sms;

import java.util.Properties;

class CrmCat
{
    /** Info of the product **/
    private static Properties s_properties = new Properties();
        
    static
    {
        /** Product Info **/
        s_properties.put("name","fi.elvimex.sms.java");
	    s_properties.put("id","734");
	    s_properties.put("version","0.0.7.0");
        
        /** Product build environment **/
	    s_properties.put("applicationname","nl.cyrofen.cea.gensub.app");
	    s_properties.put("applicationid","542");
	    s_properties.put("applicationversion","6.0");
	    s_properties.put("builddate","2007/05/16/17:01");
    }
    
    static Properties getProperties()
    {
        // Returns the shared table itself, so a caller's changes reach all later callers.
        return s_properties;
    }
}
