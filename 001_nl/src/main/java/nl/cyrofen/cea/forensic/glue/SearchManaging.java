package nl.cyrofen.cea.forensic.glue;

public interface SearchManaging {
	/**
	 * These are the values returned by getStatus().
	 */
	public int NOTRUNNING=0;
	public int RUNNING_COARSE=1;
	public int RUNNING_FINE=2;
	public int STOPPING=3;

	/**
	 indicates whether the searchmanager stopped
	 by successfull search or by error
	 */
	public int STOPPEDBYERROR=4;

	/**
	 Once a Searching object has been assigned
	 this method will start to fill it with events from an internal index
	 */
	public void start();
	public void stop();

	public void setSearcher(Searching searcher);
	public Searching getSearcher();

	public int getStatus();

	/**
	 If not null, the status is STOPPEDBYERROR
	 */

	public Throwable causeOfError();
}
