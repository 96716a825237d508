/*
 * Holds a fixed set of identifying properties, filled once in a static initializer, that
 * BulkLoader and JdbcDatabaseImpl pass to getLocalLogSink for their log sinks.
 */
package nl.cyrofen.cea.gensub.database;

import java.util.Properties;

class CrmCat
{
    private static Properties s_properties = new Properties() ;
    static {
	s_properties.put("name", "nl.cyrofen.cea.gensub.database.java") ;
	s_properties.put("id", "550") ;
	s_properties.put("version", "0.0.73.0") ;
	s_properties.put("applicationname", "nl.cyrofen.cea.gensub.app") ;
	s_properties.put("applicationid", "542") ;
	s_properties.put("applicationversion", "8.0") ;
	s_properties.put("builddate", "2007/09/25/16:36") ;
    }

    static Properties getProperties()
    {
	return s_properties ;
    }
}
