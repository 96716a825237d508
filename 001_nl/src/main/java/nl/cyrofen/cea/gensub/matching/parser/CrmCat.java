/*
 * Holds a fixed set of descriptive name/value pairs for this package in one static Properties
 * table, filled once when the class is initialized and handed out by a package-private getter.
 */
package nl.cyrofen.cea.gensub.matching.parser;

import java.util.Properties;

class CrmCat {
    static private Properties s_properties = new Properties();

    static {
        s_properties.put( "name"                , "nl.cyrofen.cea.gensub.matching.parser.java"         );
        s_properties.put( "id"                  , "547"                                               );
        s_properties.put( "version"             , "0.0.29.0"                                          );
        s_properties.put( "applicationname"     , "nl.cyrofen.cea.gensub.app"                          );
        s_properties.put( "applicationid"       , "542"                                               );
        s_properties.put( "applicationversion"  , "8.0"                                               );
        s_properties.put( "builddate"           , "2007/09/25/16:35"                                  );
    }

    /**
     * Returns the shared table itself, not a copy, so a caller that changes it changes what every
     * later caller sees.
     */
    static Properties getProperties() {
        return s_properties;
    }
}
