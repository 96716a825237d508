/*
 * Holds fixed identifying properties (name, id, version, application details, build date), filled
 * once in a static initializer; getProperties hands out that same shared Properties instance, so
 * changes made by callers are seen by all.
 */
package nl.cyrofen.cea.gensub;

import java.util.Properties;

class CrmCat
{
	static private Properties s_properties = new Properties();
	static
	{
		s_properties.put("name", "nl.cyrofen.cea.gensub.java");
		s_properties.put("id", "549");
		s_properties.put("version", "0.0.197.0");
		s_properties.put("applicationname", "nl.cyrofen.cea.gensub.app");
		s_properties.put("applicationid", "542");
		s_properties.put("applicationversion", "8.0");
		s_properties.put("builddate", "2007/09/25/16:35");
	}
	static Properties getProperties()
	{
	 	return(s_properties);
	}
}
