package nl.cyrofen.cea.connection;

import nl.cyrofen.cea.chunk.ObjValItem;

/**
 * Request for a connection. A request object is send to the connection
 * through the send function of the connection. The request object always 
 * contains the destination and object information. The send-operation will
 * block until a reply is received.
 *
 */
public interface Request 
{
	/**
	 * Return the value of this request. The return value can be null if there
	 * is no value from the request.
	 * @return ObjVal implementation containing the value for this request
	 */
	ObjValItem getValue();

	/**
	 * Return the request command id.
	 * @return int containing the command id for this request
	 */
	int getCommand();

	/**
	 * Return the destination agent ID.
	 * @return ObjValItem containing the destination agent ID for this request
	 */
	ObjValItem getDestinationAgent();

	/**
	 * Return the destination adapter ID.
	 * @return ObjValItem containing the destination adapter ID for this request
	 */
	ObjValItem getDestinationAdapter();

	/**
	 * Return the owner of this request. The owner is the persoanlity or the
	 * agent for which the requester has performed the request. If the request
	 * is done by the agent itself, the owner is the agent.
	 * @return ObjValItem containing the ID of the owner
	 */
	ObjValItem getOwner();

	/**
	 * Set the owner of this request. The owner will fill this in the request. 
	 * The request can be send to connections without NOT being changed.
	 * @param owner_id ID of the owning agent
	 */
	void setOwner( ObjValItem owner_id );

	/**
	 * Notification which is called by the connection if a reply to this request
	 * has been received. The listener can be notified after this callback.
	 * @param reply reply on this request
	 */
	void replyReceived(Reply reply);

	/*
	 * Null request class. This is used for a dummy request without any value,
	 * destination eg.
	 */
	static class Null implements Request
	{
		/**
		 * Returns the value of its request
		 */
		public ObjValItem getValue()
		{
			// Null value: a subclass overrides this when the message needs a body.
			return null;
		}

		/**
		 * Returns the command for this request
		 */
		public int getCommand()
		{
			// 6000 is the command number that PingRequest uses as well.
			return 6000;
		}

		/**
		 * The destination agent. This is the server for this server.
		 */
		final static ObjValItem SERVERAGENT = ObjValItem.objIdCreate("12.1.1");

		/**
		 * The destination adapter.
		 */
		final static ObjValItem BLUEBOOK = ObjValItem.objIdCreate("1.2.4.24");

		/**
		 * Return the destination. For this object the destination is
		 * always the agent running in this process
		 */
		public ObjValItem getDestinationAgent()
		{
			return SERVERAGENT;
		}

		public ObjValItem getDestinationAdapter()
		{
			return BLUEBOOK;
		}

		/**
		 * Shared default owner; setOwner below ignores its argument, so this value never changes.
		 */
		private final static ObjValItem DEF_OWNER = ObjValItem.objIdCreate("0.0");

		/**
		 * Return the default owner. The default owner is always
		 * the server agent
		 */
		public ObjValItem getOwner()
		{
			return DEF_OWNER;
		}

		/**
		 * Set owner id in null request is not possible
		 */
		public void setOwner(ObjValItem anOwner)
		{
		}

		/**
		 * reply received for null request is also not interesting
		 */
		public void replyReceived(Reply reply)
		{
		}
	}
}
