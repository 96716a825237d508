package nl.cyrofen.cea.connection;

//A request that executes itself on the connection instead of being
//written to the stream directly.

public interface HighLevelRequest extends Request {
	/**
	 * Called by send instead of writing; the implementation must set rep itself, because no answer
	 * from the wire is ever matched to it.
	 */
	void execute(Connection con, Reply rep);
}
