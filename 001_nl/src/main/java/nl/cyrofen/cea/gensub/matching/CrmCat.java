package nl.cyrofen.cea.gensub.matching;

import java.util.Properties;

/**
 * This descibes the configuration items
 */
class CrmCat
{
	// properties 
	private static Properties s_properties = new Properties ();
	/**
	 * Fixed descriptive values loaded once when the class is first used; they are returned as is
	 * by getProperties.
	 */
	static
	{
		 s_properties.put ("name", "nl.cyrofen.cea.gensub.matching.java");
		 s_properties.put ("id", "543");
		 s_properties.put ("version", "0.0.34.0");
		 s_properties.put ("applicationname", "nl.cyrofen.cea.gensub.app");
		 s_properties.put ("applicationid", "542");
		 s_properties.put ("applicationversion", "8.0");
		 s_properties.put ("builddate", "2007/09/25/16:35");
	}

	/**
	 * access method for the properties
	 * @return the properties
	 */
	static Properties getProperties ()
	{
 		// The shared Properties instance itself is returned, so a caller's changes are seen by
 		// every later caller.
 		return s_properties;
	}
}
