package nl.cyrofen.cea.forensic.glue;

/**
 This exception is thrown when the search machinery fails, e.g. when no
 search manager can be taken from the pool.
 */

public class SearcherException extends Exception {
	/**
	 * Declared as a checked exception, so callers of requestSearch() and getSearchManager()
	 * must handle it.
	 */
	public SearcherException(String message) {
		// No cause is chained; the message is all a caller gets.
		super(message);
	}
}
