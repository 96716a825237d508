package nl.cyrofen.cea.gensub.alerter;

import java.util.Properties;

/**
 * Identification.
 */
/* package private */class CrmCat {
	/** Set all class related values */
	private static Properties s_properties;

	static {
		// Fixed identification of this package, read once at class load and handed to the logger
		// by Alerter.
		s_properties = new Properties();
		s_properties.put("name", "nl.cyrofen.cea.gensub.alerter.java");
		s_properties.put("id", "679");
		s_properties.put("version", "0.0.60.0");
		s_properties.put("applicationname", "nl.cyrofen.cea.gensub.app");
		s_properties.put("applicationid", "542");
		s_properties.put("applicationversion", "8.0");
		s_properties.put("builddate", "2007/09/25/16:35");
	}

	/**
	 * Get the properties of this class.
	 * 
	 * @return Properties for this class
	 */
	/* package private */static Properties getProperties() {
		return s_properties;
	}
}
