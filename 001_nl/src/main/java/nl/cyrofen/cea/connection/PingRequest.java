package nl.cyrofen.cea.connection;

import nl.cyrofen.cea.chunk.ObjValItem;

/**
 * PingRequest - a ping request
 */
public class PingRequest extends Request.Null
{
	/**
	 * Returns the value of its request
	 */
	@Override
	public ObjValItem getValue()
	{
		// An empty item is returned in place of the null from Request.Null, so the message always
		// carries a value.
		return new ObjValItem();
	}

	/**
	 * Returns the command for this ping request
	 */
	@Override
	public int getCommand()
	{
		// Same command number as Request.Null.
		return 6000;
	}

	/**
	 * Returns a string representation of ping object
	 */
	@Override
	@SuppressWarnings("nls")
	public String toString()
	{
		return "PING()";
	}
}
