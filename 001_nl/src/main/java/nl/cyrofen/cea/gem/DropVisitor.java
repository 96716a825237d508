package nl.cyrofen.cea.gem;

import java.util.Iterator;

/**
 * The DropVisitor  class visits  a  GEM definition  and drops  the
 * physical database defined by this.<p>
 */

public class DropVisitor extends AbstractVisitor
  {
    /**
     * The flag is static, so every constructor call overwrites it for all DropVisitor instances;
     * the last one built decides whether primary key drops are emitted.
     */
    private static boolean      m_bPkInline = false;

    /**
      * Constructor of the DropVisitor class.<p>
      *
      * @param   dbsExt   the database server to interact with
      */
    public DropVisitor(ExtRdbms dbsExt, boolean bPkInline) throws GemException
      {
        super(dbsExt);
        m_bPkInline = bPkInline;
      }

    /**
      * Constructor of the DropVisitor class.<p>
      *
      * @param   dbsExt   the database server to interact with
      * @param   qsQuery   the output device for the generated queries
      */
    public DropVisitor(ExtRdbms dbsExt, boolean bPkInline, QueryStorage qsQuery) throws GemException
      {
        super(dbsExt, qsQuery);
        m_bPkInline = bPkInline;
      }

    /**
      * Constructor of the DropVisitor class.<p>
      *
      * @param   dbsExt    the database server to interact with
      * @param   qsTable   the destination for table queries
      * @param   qsIndex   the destination for index queries
      * @param   qsConstr  the destination for constraint queries
      * @param   qsView    the destination for view queries
      * @param   qsProc    the destination for procedure queries
      */
    public DropVisitor(ExtRdbms dbsExt, boolean bPkInline,
                       QueryStorage qsTable,
                       QueryStorage qsIndex,
                       QueryStorage qsConstr,
                       QueryStorage qsView,
                       QueryStorage qsProc) throws GemException
      {
        super(dbsExt, qsTable, qsIndex, qsConstr, qsView, qsProc);
        m_bPkInline = bPkInline;
      }

    /* ------------------------------------------------------------ */
    /**
      * This  method visits a  GEM object that describes a database.
      * The outcome of this visit is stored in the QueryStorage  ob-
      * jects.
      *
      * @param   gemdb   the GEM database descriptor to use.
      */
    public final void visit(GemDb gemdb) throws GemException
      {
        // Prefix type must be set before the prefixes are derived, and both before any drop text
        // is built, since the statements read d_strPreTableFull and d_strPreConstFull.
        setPrefixType(gemdb.prefixType());
        setPrefixes(d_dbs);
        // Drops run procedures, views, indexes, then tables, so dependent objects are gone before
        // the tables they rely on are dropped.
        dropProcedures(gemdb, gemdb.procedures());
        dropViews(gemdb, gemdb.viewnames());
        dropIndexes(gemdb, gemdb.getIndex());
        dropTables(gemdb, gemdb.tablenames());
      }


    /**
      * This  method  cascades de forEach  loop for iterating through
      * the tables within a database. This is implemented  via recur-
      * sion to get the table drops in the reverse order of their cr-
      * eation.
      *
      * @param   gemdb   the database to drop.
      * @param   itTable the remaing tables to drop.
      */
    final void dropTables(GemDb gemdb, Iterator itTable) throws GemException
      {

        // An empty iterator ends the recursion; with no tables nothing is emitted.
        if (itTable.hasNext() == false)
            return;

        GemTable gemtable;
        String strTable  = (String)itTable.next(); // have the table to work on
        gemtable = gemdb.getTable(strTable);
        // Recursing before visiting emits the last table first, reversing the iterator order; each
        // table costs one stack frame, so a very long list deepens the stack accordingly.
        dropTables(gemdb, itTable);
        gemtable.accept(this);
      }

    /**
      * This  method  cascades de forEach  loop for iterating through
      * the indexes within a database. This is implemented  via recur-
      * sion to get the index drops in the reverse order of their cre-
      * eation.
      *
      * @param   gemdb    the GemDb to drop.
      * @param   itIndex  the remaing indexes to drop.
      */
    final void dropIndexes(GemDb gemdb, Iterator itIndex) throws GemException
      {

        if (itIndex.hasNext() == false)
          {
            return;
          }

        GemIndex gemindex;
        gemindex = (GemIndex)itIndex.next(); // have the index to work on
        // Same reversal as for tables: the remaining indexes are dropped before this one.
        dropIndexes(gemdb, itIndex);
        gemindex.accept(this);
      }

    /**
      * This  method  cascades de forEach  loop for iterating through
      * the views within a database. This is implemented  via recur-
      * sion to get the view drops in the  reverse order of their cr-
      * eation.
      *
      * @param   gemdb    the database to drop.
      * @param   itView   the remaining views to drop.
      */
    final void dropViews(GemDb gemdb, Iterator itView) throws GemException
      {

        if (itView.hasNext() == false)
            return;

        GemView gemview;
        String strView = (String)itView.next(); // have the view to work on
        gemview = gemdb.getView(strView);
        // The remaining views are dropped before this one, giving reverse iterator order.
        dropViews(gemdb, itView);
        gemview.accept(this);
      }

    /**
      * This  method  cascades de forEach  loop for iterating through
      * the procedure within a database. This is implemented  via re-
      * cursion to get the procedure drops in the reverse order of their
      * creation.
      *
      * @param   gemdb    the database to drop.
      * @param   itProc   the remaining procedures to drop.
      */
    final void dropProcedures(GemDb gemdb, Iterator itProc) throws GemException
      {

        if (itProc.hasNext() == false)
          {
            return;
          }

        GemProcedure gemproc;
        gemproc = (GemProcedure)itProc.next(); // have the proc to work on
        dropProcedures(gemdb, itProc);                 // drop the remaining proc's first
        gemproc.accept(this);
      }

    /* ------------------------------------------------------------ */
    /**
      * This  method visits a  GEM object that describes a  table.
      * The outcome of this visit is stored in the QueryStorage  ob-
      * jects.
      *
      * @param   gemtable   the GEM table descriptor to use.
      */
    public final void visit(GemTable gemtable) throws GemException
      {
        String  strTable;
        String  strTabShort;
        String  strDrop;

        strTable  = gemtable.getName();
        strTabShort = gemtable.getAlias();

        // generate the constraint drops

        Iterator itColumns = gemtable.columnnames();

        // Foreign key and primary key constraints of every column are dropped before the table
        // itself, so the final drop table is not blocked by them.
        while (itColumns.hasNext())
          {
            GemColumn column;
            String  strColumn = (String)itColumns.next();
            column = gemtable.getColumn(strColumn);

            String  strRefTable = column.getReferenceTable();
            String  strRefColumn = column.getReferenceColumn();
            boolean bIsReferenced = column.isReferenced();
            // A column counts as a reference only when both the referenced table and column are
            // known; either one null means no foreign key drop.
            boolean bIsReference   = strRefTable != null && strRefColumn != null;

            if (bIsReference)
              {
                String  strForeignKey;
                String  strColShort = column.getAlias();

                // The same constraint name is used in the existence test and in the drop, so both
                // calls to nameForeignKey must stay identical.
                strForeignKey = new StringBuffer()
                        .append (d_dbs.ifFKConstraintExists(nameForeignKey(strTabShort, strColShort, column.getRefTabAlias(), column.getRefColAlias()), true))
                        .append ("alter table ")
                        .append (d_strPreTableFull).append(strTable)
                        .append (" drop constraint ")
                        .append (nameForeignKey(strTabShort, strColShort, column.getRefTabAlias(), column.getRefColAlias()))
                        .append (d_dbs.endIf())
                    .toString();

                handleConstraintExecute(strForeignKey);
              } // endif
            if (bIsReferenced)
              {
                String  strPrimaryKey;
                String  strColShort = column.getAlias();

                strPrimaryKey = new StringBuffer()
                        .append (d_dbs.ifPKConstraintExists(namePrimaryKey(strTabShort, strColShort), true))
                        .append ("alter table ")
                        .append (d_strPreTableFull).append(strTable)
                        .append (" drop constraint ")
                        .append (namePrimaryKey(strTabShort, strColShort))
                        .append (d_dbs.endIf())
                    .toString();

                // The primary key drop goes to the index storage, and only when primary keys are
                // inline; otherwise the statement is built and discarded.
                if (m_bPkInline) handleIndexExecute(strPrimaryKey);
              } //endif
          } // endwhile

        // The table drop has no existence test, unlike the constraint and index drops; a missing
        // table fails and is reported by handleExecute.
        strDrop = new StringBuffer()
                .append ("drop table ")
                .append (d_strPreTableFull)
                .append (strTable)
            .toString();

        handleTableExecute(strDrop);
      }

    /**
      * This  method visits a  GEM object that describes  an index.
      * The outcome of this visit is stored in the QueryStorage  ob-
      * jects.
      *
      * @param   gemindex   the GEM index descriptor to use.
      */
    public final void visit (GemIndex gemindex) throws GemException
      {
        String  strIndex;
        String  strIndexFull;
        String  strDrop;

        strIndex = gemindex.getName();
        // Index names take the constraint prefix plus "I_", e.g. prefix "X_" and index "ORD" give
        // "X_I_ORD"; this must match the name used at creation.
        strIndexFull = new StringBuffer()
                .append (d_strPreConstFull)
                .append ("I").append ("_").append(strIndex)
            .toString();

        strDrop = new StringBuffer()
                .append (d_dbs.ifIndexExists(strIndexFull, true))
                .append ("drop  index ")
                .append (strIndexFull)
                .append (d_dbs.endIf())
            .toString();

        handleIndexExecute(strDrop);
      }

    /**
      * This  method visits a  GEM object that describes  an view.
      * The outcome of this visit is stored in the QueryStorage  ob-
      * jects.
      *
      * @param   gemview   the GEM view descriptor to use.
      */
    public final void visit (GemView gemview) throws GemException
      {
        String  strView;
        String  strDrop;

        strView = gemview.getName();

        strDrop = new StringBuffer()
                .append ("drop view ")
                .append (strView)
            .toString();

        handleViewExecute(strDrop);
      }

    /**
      * This  method visits  a GEM  object that describes  a procedure.
      * The outcome of this visit is stored in the QueryStorage  ob-
      * jects.
      *
      * @param   gemproc   the GEM procedure descriptor.
      */
    public final void visit (GemProcedure gemproc) throws GemException
      {
        String  strName;
        String  strType;
        String  strDrop;

        strName = gemproc.getName();
        // On Sybase both procedures and functions map to "PROCEDURE", and packages give null,
        // which would produce "drop null name".
        strType = d_dbs.getStoredType(gemproc.getType());

        strDrop = new StringBuffer()
                .append ("drop ")
                .append (strType)
                .append (" ")
                .append (strName)
            .toString();

        handleProcedureExecute(strDrop);
      }

      //
      // Failing drops are reported and otherwise ignored.
      //
      protected void handleExecute (String strQ, QueryStorage qs) throws GemException
        {
          // Drop failures are printed and swallowed so one missing object does not stop the
          // remaining drops; errors never reach the caller.
          try
            {
              super.handleExecute(strQ, qs);
            }
          catch (GemException exGem)
            {
              System.out.println("" + exGem);
            }
        }

 }
