/*
 * Setup of a search: time window, event sources, query text and the listener for results. Event
 * sources can be looked up by server name and id.
 */
package nl.cyrofen.cea.forensic.glue;

import java.util.Date;

public interface Searching {
	public void setStartTime(Date time);
	public void setEndTime(Date time);

	public void setEventSources(EventSourceDescribing[] esds);
	public EventSourceDescribing getEventSource(String servername, int id);
	public EventSourceDescribing[] getEventSources();

	public void setQuery(String query);
	public String getQuery();
	public void setListener(SearchListening listener);
}
