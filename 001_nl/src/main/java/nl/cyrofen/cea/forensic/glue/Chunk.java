package nl.cyrofen.cea.forensic.glue;

import java.io.File;
import java.util.Map;

/**
 * A unit of data that events point back to, exposing its properties and a file.
 */
public interface Chunk {

	// The Map maps key[String] to value[object]
	public Map getProperties();

	// Convenience function that is equivalent to:
	// Object property=getProperties().get(key); return property==null ? null : property.toString();
	public String getProperty(String key);
	public File getFile();
	
}
