package nl.cyrofen.cea.connection;

import nl.cyrofen.cea.chunk.ObjValItem;

/**
 * A factory for messages (requests). A factory contains knowledge about what
 * operations (requests) are important in which context.
 *
 * This interface is implemented by agents that are allowed to send the
 * corresponding request, the agent processing the request,
 * as well as intermediate agents such as SessionAgent.
 *
 * The outgoing request will contain destination information, whereas the
 * incoming does not need this information
 *
 * @see Request
 */
public interface RequestFactory
{
	/**
	 * Create a requestobject which can be used to send as a request. The
	 * destination of the request is decided by looking at the command.
	 * Note: parameters are generally not checked
	 * @param command the command to make (or one of its tags)
	 * @param value nullable -- the parameters and time-valuepairs (must encompass all timevaluedependend variables)
	 */
	Request createRequest(int command, ObjValItem value);

	/**
	 * This method can be used as an alternative to
	 * @see Request createRequest(Object command, ObjValItem value);
	 *
	 * @param command name of the command to make (or one of its tags)
	 * @param value nullable -- the parameters and time-valuepairs (must encompass all timevaluedependend variables)
	 */
	Request createRequest(String command, ObjValItem value);
}
