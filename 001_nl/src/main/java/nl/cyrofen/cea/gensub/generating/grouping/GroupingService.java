package nl.cyrofen.cea.gensub.generating.grouping;

/**
 * The Javadoc below is addressed to implementers.
 */
public interface GroupingService extends GroupingIF
{
	/*
	 * registers grouping file location of the grouping file for this platform
	 */
	public void setGroupingFile(String file);

	/*
	 * is called when all configured properties are received.
	 */ 	
	public void init();
}
