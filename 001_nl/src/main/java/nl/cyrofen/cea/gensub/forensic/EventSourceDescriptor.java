package nl.cyrofen.cea.gensub.forensic;

import java.io.IOException;

import nl.cyrofen.cea.forensic.glue.EventSourceDescribing;

/**
 * An event source: the log platform index (lpi) of chunks on a server. It carries the search
 * progress of that source; the increments come from the BoundaryManager's threads.
 */
public class EventSourceDescriptor implements EventSourceDescribing {
	private String d_servername;
	private int d_ix;
	private Searcher d_searcher;
	private int d_blocktotal;
	private int d_blocksfound;
	private int d_blockprogress;
	private int d_eventprogress;

	EventSourceDescriptor(String servername, int ix) {
		d_servername=servername;
		d_ix=ix;
	}

	/**
	 * Without a searcher, getFieldnames returns an empty array.
	 */
	void setSearcher(Searcher searcher) {
		d_searcher=searcher;
	}

	public int getIx() {
		return d_ix;
	}

	public String getServername() {
		return d_servername;
	}

	/**
	 * The field names the meta index holds for this source; none without a searcher or when the
	 * meta index cannot be read.
	 */
	public String[] getFieldnames() {
		if(d_searcher==null) return new String[0];
		IndexField[] fields;
		try {
			fields=d_searcher.getMetaIndex().getFields(this);
		} catch(IOException e) {
			return new String[0];
		}
		String[] result=new String[fields.length];
		for(int index=0;index<fields.length;index++) {
			result[index]=fields[index].name();
		}
		return result;
	}

	void addBlockCount(int count) {
		d_blocktotal+=count;
	}

	void addBlocksFound() {
		d_blocksfound++;
	}

	/**
	 * Synchronized because several search threads count into the same source.
	 */
	synchronized void incrementBlockProgress() {
		d_blockprogress++;
	}

	synchronized void incrementEventProgress() {
		d_eventprogress++;
	}

	/**
	 * Resets the progress only; server name, lpi and searcher stay.
	 */
	void clear() {
		d_blocktotal=0;
		d_blocksfound=0;
		d_blockprogress=0;
		d_eventprogress=0;
	}

	public int blockTotal() {
		return d_blocktotal;
	}

	public int blockProgress() {
		return d_blockprogress;
	}

	public int eventProgress() {
		return d_eventprogress;
	}

	public int blocksFound() {
		return d_blocksfound;
	}

	public boolean equals(Object o) {
		if(!(o instanceof EventSourceDescriptor)) return false;
		EventSourceDescriptor other=(EventSourceDescriptor)o;
		// Progress counters do not count for equality. A null server name compares as the text
		// "null".
		return d_ix==other.d_ix && String.valueOf(d_servername).equals(String.valueOf(other.d_servername));
	}

	public int hashCode() {
		// Built from the same name and lpi as equals, so equal descriptors share a hash.
		return (d_servername+":"+d_ix).hashCode();
	}

	public String toString() {
		return d_servername+":"+d_ix+" blocks found "+d_blocksfound+" of "+d_blocktotal
			+", blocks searched "+d_blockprogress+", events "+d_eventprogress;
	}
}
