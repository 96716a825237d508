package nl.cyrofen.cea.gensub.scanning.regex;

import java.util.Properties;

/**
 * Class CrmCat.
 * Contains version information for this library.
 */
class CrmCat {
	/** Properties of this library. */
	private static Properties s_properties = new Properties();
	/** Set up properties of this library. */
	static {
		// Fixed library identification returned by getProperties; the map is shared and mutable,
		// so callers can change it for everyone.
		s_properties.put("name","nl.cyrofen.cea.gensub.scanning.regex.java");
		s_properties.put("id","541");
		s_properties.put("version","0.0.259.0");
		s_properties.put("applicationname","nl.cyrofen.cea.gensub.app");
		s_properties.put("applicationid","542");
		s_properties.put("applicationversion","8.0");
		s_properties.put("builddate","2007/09/25/16:36");
	}
	/**
	 * Return library properties.
	 * @return library properties.
	 */
	static Properties getProperties() {
		return s_properties;
	}
 }
