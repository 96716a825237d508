package nl.cyrofen.cea.forensic.glue;

import java.util.Date;
import java.util.Map;

/**
 * A single search result, carrying properties, a time, its originating chunk and its event source.
 */
public interface Event {

	// The Map maps key[String] to value[object]
	public Map getProperties();

	public Object getProperty(String key);

	public Chunk getChunk();

	public Date getTime();

	public EventSourceDescribing getEventSource();
	
}
