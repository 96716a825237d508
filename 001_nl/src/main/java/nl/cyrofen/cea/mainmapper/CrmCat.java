/*
 * Holds a fixed set of identification properties, filled once in a static initializer.
 * getProperties returns that shared Properties object, so any change a caller makes is seen by
 * every later reader.
 */
package nl.cyrofen.cea.mainmapper;

import java.util.Properties;

class CrmCat {
	private static Properties s_properties = new Properties();
	static {                                      
		s_properties.put("name", "nl.cyrofen.cea.mainmapper.java");
		s_properties.put("id", "762");
		s_properties.put("version", "0.0.159.0");
		s_properties.put("applicationname", "nl.cyrofen.cea.gensub.app");
		s_properties.put("applicationid", "542");
		s_properties.put("applicationversion", "8.0");
		s_properties.put("builddate", "2007/09/25/16:35");
	};
	static Properties getProperties() {
		return s_properties;
	}
}
