/*
 * Presents a PlatformEvent as a forensic Event. Properties, text and time are read from the
 * wrapped event on each call, and the chunk comes from ChunkAdapter.obtain on the event's chunk
 * header. The event source is the descriptor given at construction.
 */
package nl.cyrofen.cea.gensub.forensic;

import java.util.Date;
import java.util.Map;

import nl.cyrofen.cea.forensic.glue.Chunk;
import nl.cyrofen.cea.forensic.glue.Event;
import nl.cyrofen.cea.forensic.glue.EventSourceDescribing;
import nl.cyrofen.cea.gensub.matching.PlatformEvent;

public class PlatformEventAdapter implements Event {
	PlatformEvent d_event = null;

	Chunk d_chunk = null;

	private EventSourceDescribing d_descriptor;

	/**
	 * @param pe
	 * @param esd
	 * @throws NullPointerException
	 *             if pe is null.
	 */
	PlatformEventAdapter(PlatformEvent pe, EventSourceDescribing esd) {
		// Only the event is checked; a null descriptor is accepted and is then returned by
		// getEventSource.
		if (pe == null) {
			throw new NullPointerException("Cannot create a null Event");
		}
		d_event = pe;
		d_descriptor = esd;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see nl.cyrofen.cea.forensic.glue.Event#getProperties()
	 */
	public Map getProperties() {
		return d_event.getProperties();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see nl.cyrofen.cea.forensic.glue.Event#getProperty(java.lang.String)
	 */
	public Object getProperty(String name) {
		return d_event.getProperty(name);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see nl.cyrofen.cea.forensic.glue.Event#getChunk()
	 */
	public Chunk getChunk() {
		// Looked up again on every call rather than stored in this adapter.
		return ChunkAdapter.obtain(d_event.getChunkHeader());
	}

	public String toString() {
		return d_event.toString();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see nl.cyrofen.cea.forensic.glue.Event#getTime()
	 */
	public Date getTime() {
		return d_event.getDate();
	}

	/*
	 * (non-Javadoc)
	 * @see nl.cyrofen.cea.forensic.glue.Event#getEventSource()
	 */
	public EventSourceDescribing getEventSource() {
		return d_descriptor;
	}
}
