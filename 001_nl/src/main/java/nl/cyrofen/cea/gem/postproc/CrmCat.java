/*
 * Holds fixed build and application identifiers in one static Properties, filled once when the
 * class loads. getProperties returns that same shared instance to every caller.
 */
package nl.cyrofen.cea.gem.postproc;

import java.util.Properties;

class CrmCat
{
	private static Properties s_properties;
	static
	{
		s_properties = new Properties();

		s_properties.put( "name", "nl.cyrofen.cea.gem.postproc.java" );
		s_properties.put( "id", "902" );
		s_properties.put( "version", "0.0.51.0" );
		s_properties.put( "applicationname", "nl.cyrofen.cea.gensub.app" );
		s_properties.put( "applicationid", "542" );
		s_properties.put( "applicationversion", "8.0" );
		s_properties.put( "builddate", "2007/09/25/16:35" );
	}

	static Properties getProperties()
	{
		return s_properties;
	}
}
