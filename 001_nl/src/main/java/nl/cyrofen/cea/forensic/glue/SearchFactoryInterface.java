package nl.cyrofen.cea.forensic.glue;

/**
 * Hands out SearchManaging objects. Every manager taken from requestSearch() is meant to go back
 * through endSearch().
 */
public interface SearchFactoryInterface {
	/**
	 Returns a SearchManaging object that already has been given a Searching object
	 */
	public SearchManaging getSearchManager() throws SearcherException;
	public void setGensubContext(String gensubContext);
	public String getGensubContext();
	/**
	 * Sets a limit for searches.
	 */
	public void setSearchLimit(int limit);
	/**
	 Returns a SearchManaging object that is supposed to be given a Searching object;
	 */
	public SearchManaging requestSearch()
		throws SearcherException, NoMoreSearchManagersAvailableException;
	public void endSearch(SearchManaging sm);
	/**
	 makes an SearchFactoryInterface implementation available.
	 */
	public SearchFactoryInterface getInstance() throws IndexRootNotSpecifiedException;
}
