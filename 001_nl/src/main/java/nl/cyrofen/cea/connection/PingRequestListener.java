package nl.cyrofen.cea.connection;

/**
 * PingRequestListener
 */
class PingRequestListener implements RequestListener
{
    /**
     * Holds a single command, replaced in the constructor; getCommands hands out this array
     * itself, so callers can modify it.
     */
    protected int [] d_commands = { 1 };

    /**
    * Constructor which immediately sets the commands for this listener
    * @param command command requested
    */
    public PingRequestListener(int command)
    {
        d_commands[0] =command;
    }

    /**
    * Get the commands these requests are listening to.
    * returns commands
    */
    public int[] getCommands()
    {
        return d_commands;
    }

    /**
    * Handles an incoming request. Normaly the only function of this listener.
    * @param r request to be processed
    */
    public void requestReceived(final Request r, final Reply reply)
    {
		// Echoes the request value back with status 0, which is Reply.OK.
		reply.setReply(0, r.getValue());
    }

    public void shutDown()
    {
    }
}
