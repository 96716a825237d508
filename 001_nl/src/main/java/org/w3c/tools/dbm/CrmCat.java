/*
 * Builds a fixed table of descriptive key/value entries once, when the class loads, and hands it
 * out through one package-level accessor.
 */
package org.w3c.tools.dbm;

import java.util.Properties;

// Category description
class CrmCat {

	private static Properties s_properties;
	static {
		s_properties = new Properties();
		s_properties.put("name",                 "org.w3c.tools.dbm.java");
		s_properties.put("id",                   "758");
		s_properties.put("version",              "0.0.14.0");
		s_properties.put("applicationname",      "nl.example.cea.gensub.app");
		s_properties.put("applicationid",        "542");
		s_properties.put("applicationversion",   "8.0");
		s_properties.put("builddate",            "2007/09/25/16:35");
	}
	/**
	 * Returns the shared instance itself, not a copy, so a caller's changes are seen by every
	 * later caller.
	 */
	static Properties getProperties() {
		return s_properties;
	}
}
