package nl.cyrofen.cea.connection;

/**
 * A request listener is a listener that handles incoming requests.
 * Classes can implement this to accept requests
 */
public interface RequestListener
{
	/**
	 * A request listener that always returns refused.
	 */
	public static final RequestListener NULL = new Null();

    /**
     * Get the commands these requests are listening to.
     * returns null if no commands
     */
    public int[] getCommands();

    /**
     * Handles an incoming request. Normaly the only function of this listener.
     * @param r to be processed
     */
    public void requestReceived(final Request r, final Reply reply);

    /**
     * Tidies up if necessary
     */
    public void shutDown();

	/**
	 * Null listener which will return err_refused_cmd for all commands
	 */
	public static class Null implements RequestListener
	{
	    public Null()
	    {
	    }

	    public int[] getCommands()
	    {
			// An empty array, not null, so callers can loop over it without checking.
			return new int[0];
	    }

		/**
		 * Always sets the response to ILLEGAL_CMD with the request's value
		 */
	    public void requestReceived(final Request r, final Reply reply)
	    {
			// The request value is echoed back, while the status tells the sender the command is
			// not handled.
			reply.setReply(Reply.ILLEGAL_CMD, r.getValue());
	    }

	    public void shutDown()
	    {
	    }
	}
}
