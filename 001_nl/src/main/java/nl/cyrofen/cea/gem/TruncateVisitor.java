package nl.cyrofen.cea.gem;

/**
 *  This class accepts a gemvisitor and creates truncate statements.
 */
public class TruncateVisitor extends OnTableVisitor
{
    /**
     * Action name passed to OnTableVisitor for each table it visits.
     */
    static final String STR_ACTION			= "truncate";

    public TruncateVisitor( ExtRdbms dbs ) throws GemException
    {
	super( STR_ACTION, dbs );
    }

    public TruncateVisitor( ExtRdbms dbs, QueryStorage qs ) throws GemException
    {
	super( STR_ACTION, dbs, qs );
    }
}
