/*
 * Fills a fixed set of descriptive key-value properties once, in a static initializer that runs
 * when the class loads, and hands that one Properties object to callers in the package through a
 * getter.
 */
package nl.cyrofen.cea.gensub.tamuis.java;

import java.util.Properties;

class CrmCat {

    /**
     * Shared by every caller of getProperties; the static block fills it before any call can read
     * it.
     */
    private static Properties s_properties =
        new Properties ();


    static{
        s_properties.put("name",
                         "nl.cyrofen.cea.gensub.tamuis.java");
        
        s_properties.put("id",
                         "1814");
        
        s_properties.put("version",
                         "0.0.10.5");
        
        s_properties.put("applicationname",
                         "eprise.product.actuator.app");
        
        s_properties.put("applicationid",
                         "261");
	
        s_properties.put("applicationversion",
                         "8.0");

        s_properties.put("builddate",
                         "2009/04/17/17:25");

		// Holds the same build stamp as builddate but in a dash-and-T form that also carries
		// seconds.
		s_properties.put("builddate2",
                         "2009-04-17T17:25:03");

        s_properties.put("copyright",
                         "Licensed Materials - Property of IBM, "
                         +"5724-S67, \ufffd Copyright IBM Corp. 1998, 2009 "
                         +"  All Rights Reserved., US Government Users "
                         +"Restricted Rights - Use, duplication or disclosure "
                         +"restricted by GSA ADP Schedule Contract with IBM "
                         +"Corp.");

    }
    
    /**
     * Returns the shared field itself, not a copy, so a caller that changes a key changes what
     * every later caller sees.
     */
    static Properties getProperties(){
        return s_properties;
    }
}
