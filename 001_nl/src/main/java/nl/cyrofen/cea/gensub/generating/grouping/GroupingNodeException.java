/*
 * Wraps another throwable in a checked exception whose message is a prefix followed by the wrapped
 * message, keeping the wrapped throwable for getOriginal().
 */
package nl.cyrofen.cea.gensub.generating.grouping;

public
class GroupingNodeException
extends Exception
{
	private Throwable d_original;

	public GroupingNodeException(Throwable exception, String messageprefix)
	{
		super(messageprefix + exception.getMessage());
		d_original = exception;
	}

	public GroupingNodeException(Throwable exception)
	{
		this(exception, "");
	}

	public Throwable getOriginal()
	{
		return d_original;
	}
}
