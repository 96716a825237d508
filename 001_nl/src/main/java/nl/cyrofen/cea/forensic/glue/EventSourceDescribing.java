package nl.cyrofen.cea.forensic.glue;

/**
 Describes a source of events (e.g. an eps on a given server)
 */

public interface EventSourceDescribing {
	/**
	 Indicates the kind of event source this is.
	 */
	public int getIx();
	public String getServername();
	/**
	 The method returns the names of the column names as defined
	 by the specified eps
	 */
	public String[] getFieldnames();
	/**
	 * The progress and count accessors report on searching this source.
	 */
	public int blockTotal();
	public int blockProgress();
	public int eventProgress();
	public int blocksFound();
}
