package nl.cyrofen.cea.gem;

import java.util.Iterator;

/**
 * This class NicknameVisitor implements the Visitor interface.
 *
 * @see	GemDb
 * @see	GemTableBase
 * @see	GemColumn
 * @see GemIndex
 * @see Visitor
 */
public class NicknameVisitor extends AbstractVisitor
{
	/**
	 * Static, so each constructor call overwrites the flag for all instances.
	 */
	private static boolean s_bPkInline = false;

	/**
	 * Makes an NicknameVisitor object.
	 *
	 * @param dbs		Contains the database connection.
	 *
	 * @param pkInline	Flag for inline primary keys.
	 *
	 */
	public NicknameVisitor(ExtRdbms dbs, boolean pkInline)
		throws GemException
	{
		super(dbs);

		s_bPkInline = pkInline;
	}

	public NicknameVisitor(ExtRdbms dbs, boolean pkInline, QueryStorage tables)
		throws GemException
	{
		super(dbs, tables);

		s_bPkInline = pkInline;
	}

	public NicknameVisitor(ExtRdbms dbs, boolean pkInline, QueryStorage fks,
		QueryStorage views, QueryStorage indexes, QueryStorage triggers,
		QueryStorage extra)
		throws GemException
	{
		super(dbs, fks, views, indexes, triggers, extra);

		s_bPkInline = pkInline;
	}

	public final void visit(GemDb db) throws GemException
	{
		setPrefixType(db.prefixType());
		setPrefixes(d_dbs);

		// Here the GEMXML order of the tables is used
		Iterator it = db.tablenames();
		// Nicknames are created in the order given in the GEMXML, and all views only after all
		// tables.
		while (it.hasNext())
		{
			GemTable tab = db.getTable((String)it.next());
			tab.accept(this);
		}

		it = db.viewnames();
		while (it.hasNext())
		{
			GemView view = db.getView((String)it.next());
			view.accept(this);
		}
	}

	public final void visit(GemTable table) throws GemException
	{
		String name  = table.getName();

		// The nickname points at the same table name through sec_server; the "&&DATABASE" part is
		// left in the text for later substitution.
		String sQuery = "create nickname " + d_strPreTableFull + name
			+ " FOR sec_server." + "&&DATABASE.." + name;

		handleTableExecute(sQuery);
	}

	public final void visit(GemView view) throws GemException
	{
		String name = view.getName();
		String body = view.getBody();

		String str = d_dbs.getCreateView() + " view " + d_dbs.getGenericSchemaName() + name
		+ " as " + d_dbs.doViewBody(body);

		handleViewExecute(d_dbs.doView(name, str, false));
	}
}
