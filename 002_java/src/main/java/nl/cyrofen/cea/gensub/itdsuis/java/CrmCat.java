/*
 * Builds a fixed table of descriptive properties once, when the class is first initialized, and
 * returns it through getProperties. Every caller receives the same Properties instance, so a
 * change made by one caller is seen by all later callers.
 */
package nl.cyrofen.cea.gensub.itdsuis.java;

import java.util.Properties;

class CrmCat
{

    private static Properties s_props;

    static
    {
        s_props = new Properties();
        s_props.put("name", "nl.cyrofen.cea.gensub.itdsuis.java");
        s_props.put("id", "1860");
        s_props.put("version", "0.0.4.6");
        s_props.put("applicationname", "eprise.product.actuator.app");
        s_props.put("applicationid", "261");
        s_props.put("applicationversion", "8.0");
        s_props.put("builddate", "2009/04/17/17:25");
        s_props.put("builddate2", "2009-04-17T17:25:03");
        s_props.put("copyright", "Licensed Materials - Property of Example Corp, 5724-S67, \uFFFD Copyright Example Corp. 1998, 2009   All Rights Reserved., US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.");
    }

    static Properties getProperties()
    {
        return s_props;
    }

}
