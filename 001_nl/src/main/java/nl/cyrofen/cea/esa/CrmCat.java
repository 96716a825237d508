package nl.cyrofen.cea.esa;

import java.util.Properties;

/**
 * This class is a data generated class.
 * It contains all properties that describe a component to the repository.
 * The properties are set by the build process and should not be edited 
 * by humans.
 */
class CrmCat
{
	/**
	 * Filled once in the static block and returned as the same object, so any change a caller
	 * makes is seen by all.
	 */
	@SuppressWarnings("nls")
	private static Properties s_properties = new Properties();
	static
	{
		s_properties.put("name", "nl.cyrofen.cea.esa.java");
		s_properties.put("id", "675");
		s_properties.put("version", "0.0.45.0");
		s_properties.put("applicationname", "nl.cyrofen.cea.gensub.app");
		s_properties.put("applicationid", "542");
		s_properties.put("applicationversion", "8.0");
		s_properties.put("builddate", "2007/09/25/16:35");
	}

	/**
	 * Return properties that belong to this component.
	 * @return Properties
	 */
	static Properties getProperties()
	{
		return s_properties;
	}
}
