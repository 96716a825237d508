package nl.cyrofen.beat;

import nl.cyrofen.gem2beat.BeatException;
import nl.cyrofen.gem2beat.Dimension;
import nl.cyrofen.gem2beat.Fact;
import nl.cyrofen.gem2beat.TranslGroup;

/**
 * Storage for the hourly facts.
 */
public interface BeatStorage
{


	/**
	 * Creates a link to read the facts and their dimensions
	 */
	public void openFacts() throws BeatException;

	/**
	 * Counts the number of facts
	 */
	public int countNumberOfFacts() throws BeatException;
	
	/**
	 * Returns the number of facts
	 */	
	public int getNumberOfFacts() throws BeatException;

	/**
	 * Fetches the next available fact.
	 */
	public Fact getNextFact() throws BeatException;


	/**
	 * Closes the link to read the facts and their dimensions
	 */
	public void closeFacts() throws BeatException ;

	/**
	 * Name of the database holding the g2b tables, as resolved by the shared storage.
	 */
	public String getG2bDBName();

	public void emptySchema(String schema) throws BeatException;
	
	public void clearGemTables() throws BeatException;

	/**
	 * Print object properties - used for debugging
	 */
	public void print();

	/**
	 * Store the calculated facts in the database
	 */
	public void putFacts( Fact fact, int idx[] ) throws BeatException;

	/**
	 * Prepares the storage for putFacts.
	 */
	public void prepare() throws BeatException;

	/**
	 * Initializes a set of combos for a dimension.
	 */
	public void openCombos(Dimension d) throws BeatException;

	/**
	 * Retreives the index of the next available combo for a dimension.
	 */
	public int getNextComboIndex(Dimension d) throws BeatException;

	/**
	 * Closes the set of combos.
	 */
	public void closeCombos(Dimension d) throws BeatException;

	/**
	 * Retreives all available groups for a dimension.
	 */
	public TranslGroup[] getGroups(Dimension d) throws BeatException;

	/**
	 * Retreives the names of all groups for a combo.
	 */
	public String[] getComboGroups(Dimension d, int ix) throws BeatException;

	/**
	 * Creates a new group and returns its index.
	 */
	public int putGroup(Dimension d, String name) throws BeatException;

	/**
	 * Creates a new combo with names of group members.
	 */
	public int putCombo(Dimension d, String[] name, String combo) throws BeatException;

	/**
	 * Stores an integer under key, inserting or overwriting.
	 */
	public void setProperty(String key, int value) throws BeatException;

	public void setProperty(String key, int value, String descr) throws BeatException;

	/**
	 * Returns the stored integer, or -1 when the key is absent.
	 */
	public int getProperty(String key) throws BeatException;

	public String getPropertyDesc(String key) throws BeatException;

	/**
	 * Removes aggregated events older than the given numeric timestamp; null does nothing.
	 */
	public void deleteOldEvents(String keepdays);
}
