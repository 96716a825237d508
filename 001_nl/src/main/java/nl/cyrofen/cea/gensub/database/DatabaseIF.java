/*
 * Contract for a sink that takes generated items one at a time through create, with event
 * boundaries, a commit hint and an event count; NULL ignores everything, counts zero and never
 * asks to commit.
 */
package nl.cyrofen.cea.gensub.database;

import nl.cyrofen.cea.gensub.generating.model.GemItem;
import nl.cyrofen.cea.logging.LogSink;

public interface DatabaseIF
{
    void create(GemItem item);
    void setLogSink(LogSink log) ;
    int countEvents() ;
    void finish() ;

    void finishEvent() ;
    boolean considerCommit() ;
 
    static DatabaseIF NULL = new Null() ;

    static class Null implements DatabaseIF
    {
	public void create(GemItem gemitem)
	{
	    // we do nothing
	}

	public void setLogSink(LogSink log) 
	{
	}

	public int countEvents()
	{
	    return 0 ;
	}

	public void finish()
	{
	}

	public void finishEvent()
	{
	}

	public boolean considerCommit()
	{
	    return false ;
	}
    }
}
