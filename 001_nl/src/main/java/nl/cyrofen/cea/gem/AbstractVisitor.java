package nl.cyrofen.cea.gem;

import nl.cyrofen.rdbms.RdbmsException;

/**
 * Base of the visitors that generate SQL for a GEM definition. Each statement goes to the query
 * storage of its kind, or, without storages, is executed on the database server at once.
 * Subclasses override only the visits they need.
 */
public abstract class AbstractVisitor extends Prefix implements Visitor
{
	protected ExtRdbms d_dbs = null;

	/**
	 * Prefix of the index names; the creation, clean and drop visitors build the same names.
	 */
	protected String d_strPreIndex = "";

	private QueryStorage d_qsTable = null;
	private QueryStorage d_qsIndex = null;
	private QueryStorage d_qsConstr = null;
	private QueryStorage d_qsView = null;
	private QueryStorage d_qsProc = null;
	private QueryStorage d_qsInsert = null;

	/**
	 * Without storages every statement is executed on the database server at once.
	 */
	public AbstractVisitor( ExtRdbms dbs )
	{
		d_dbs = dbs;
	}

	public AbstractVisitor( ExtRdbms dbs, QueryStorage qs )
	{
		this( dbs, qs, qs, qs, qs, qs );
		// The six-argument constructor leaves inserts without a storage. Here they go to the same
		// storage as everything else.
		d_qsInsert = qs;
	}

	public AbstractVisitor( ExtRdbms dbs, QueryStorage qsTable, QueryStorage qsIndex,
			QueryStorage qsConstr, QueryStorage qsView, QueryStorage qsProc )
	{
		d_dbs = dbs;
		d_qsTable = qsTable;
		d_qsIndex = qsIndex;
		d_qsConstr = qsConstr;
		d_qsView = qsView;
		d_qsProc = qsProc;
	}

	public void setPrefixes( ExtRdbms rdbms ) throws GemException
	{
		super.setPrefixes( rdbms );
		// Read after super.setPrefixes, so index names take the constraint prefix of this
		// database.
		d_strPreIndex = d_strPreConstFull;
	}

	protected void handleExecute( String strQ, QueryStorage qs ) throws GemException
	{
		// With a storage the statement is only collected; nothing reaches the database here.
		if ( qs != null )
		{
			qs.add( strQ );
			return;
		}
		try
		{
			d_dbs.execute( strQ );
		}
		catch ( RdbmsException exRdbms )
		{
			// Only the text of the RdbmsException is kept, not the statement.
			throw new GemException( exRdbms + "" );
		}
	}

	protected void handleTableExecute( String strQ ) throws GemException { handleExecute( strQ, d_qsTable ); }
	protected void handleIndexExecute( String strQ ) throws GemException { handleExecute( strQ, d_qsIndex ); }
	protected void handleConstraintExecute( String strQ ) throws GemException { handleExecute( strQ, d_qsConstr ); }
	protected void handleViewExecute( String strQ ) throws GemException { handleExecute( strQ, d_qsView ); }
	protected void handleProcedureExecute( String strQ ) throws GemException { handleExecute( strQ, d_qsProc ); }
	protected void handleInsertExecute( String strQ ) throws GemException { handleExecute( strQ, d_qsInsert ); }

	/**
	 * Constraint names are built from the aliases (at most 4 characters each), so they stay
	 * short and the same for every visitor, e.g. "gem_PCustCix".
	 */
	protected String namePrimaryKey( String strTabAlias, String strColAlias )
	{
		return d_strPreConstFull + "P" + strTabAlias + strColAlias;
	}

	protected String nameForeignKey( String strTabAlias, String strColAlias, String strRefTabAlias, String strRefColAlias )
	{
		// With prefix "gem_", "Evnt"+"Srix" referring to "Srce"+"Srix" gives
		// "gem_FEvntSrixSrceSrix".
		return d_strPreConstFull + "F" + strTabAlias + strColAlias + strRefTabAlias + strRefColAlias;
	}

	/**
	 * The default visits do nothing and do not descend. A visitor that needs the tables of a GemDb
	 * must visit them itself.
	 */
	public void visit( GemDb db ) throws GemException {}
	public void visit( GemTable table ) throws GemException {}
	public void visit( GemColumn column ) throws GemException {}
	public void visit( GemIndex index ) throws GemException {}
	public void visit( GemView view ) throws GemException {}
	public void visit( GemProcedure procedure ) throws GemException {}
	public void visit( GemParameter parameter ) throws GemException {}
	public void visit( GemRecord record ) throws GemException {}
	public void visit( GemBlock block ) throws GemException {}
}
