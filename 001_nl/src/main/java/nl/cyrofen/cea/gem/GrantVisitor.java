/*
 * Emits SQL grant statements for a model. Visiting the database sets the table prefixes, then
 * grants fixed rights to the schema role on each table, view and procedure. Last, it grants that
 * role to a fixed owner role. Each statement goes to the base class's table, view or procedure
 * handler.
 */
package nl.cyrofen.cea.gem;

import java.util.Iterator;

/**
 * implements all grants on all existing objects
 * @see ExtRdbms
 */
public class GrantVisitor extends AbstractVisitor {
   private static final String STR_CEA_DB_OWNER = "CEA_DB_OWNER";
   static final String STR_VIEW_GRANT =
      "select";
   static final String STR_PROCEDURE_GRANT =
      "execute";
   static final String STR_ALL_TABLE_GRANT =
      "select,insert,update,delete";


   /**
    * Construct a grant visitor from its database server
    */
   public GrantVisitor (ExtRdbms dbs) throws GemException {
      super (dbs);
   }

   /**
    * Construct a grant visitor from its database server with query storages
    * for queries, views and procedures
    */
   public GrantVisitor (ExtRdbms dbs,
                        QueryStorage qsQuery , QueryStorage qsView , QueryStorage qsProc )
      throws GemException {
    // Only query, view and procedure storages are supplied; the other two storage arguments are
    // passed as null.
    super (dbs, qsQuery, null, null, qsView, qsProc);
   }


   public final void visit (GemDb gemdb) throws GemException {
       setPrefixType(gemdb.prefixType());
       // Prefix setup comes before any object is visited because the table grants read
       // d_strPreTableFull.
       setPrefixes (d_dbs);
       // Built once before the loops; for schema role R it reads grant R to CEA_DB_OWNER.
       String strGrant =
            "grant "+d_dbs.getSchemaRole ()+" to "+STR_CEA_DB_OWNER;

           for (Iterator itTables = gemdb.tablenames();
                itTables.hasNext (); ) {
             String strTable = (String)itTables.next ();
             GemTable gemtable = gemdb.getTable (strTable);

             gemtable.accept (this);
          }

          for (Iterator itView = gemdb.viewnames();
               itView.hasNext (); ) {
             String strView = (String)itView.next ();
             GemView gemview = gemdb.getView (strView);

             gemview.accept (this);
          }

          // procedures
          for (Iterator itProc = gemdb.procedures ();
               itProc.hasNext (); ) {
             GemProcedure gemproc = (GemProcedure)itProc.next ();

             gemproc.accept (this);
          }

        // grant the schema role to the owner after the table,
        // view and procedure grants
        handleTableExecute (strGrant);
        handleViewExecute (strGrant);
        handleProcedureExecute (strGrant);
   }

   public final void visit (GemTable gemtable) throws GemException {
      String strTable = gemtable.getName ();
      // Rights come from the fixed constant, not from the table's getInsert or getSelect methods;
      // for table T with prefix P it reads grant select,insert,update,delete on PT to the schema
      // role.
      String strGrant=
         "grant "+
         STR_ALL_TABLE_GRANT+
         " on "+
         d_strPreTableFull+strTable+
         " to "+
         d_dbs.getSchemaRole ();

      handleTableExecute (strGrant);
   }

   public void visit (GemView gemview) throws GemException {
      String strView = gemview.getName ();
      // Views and procedures are named without the table prefix, unlike tables.
      String strGrant=
         "grant "+
          STR_VIEW_GRANT+
         " on "+
         strView+
         " to "+d_dbs.getSchemaRole () +
         "";

      handleViewExecute (strGrant);
   }


   public void visit (GemProcedure gemproc) throws GemException {
      String strProc = gemproc.getName ();
      String strGrant=
         "grant "+
          STR_PROCEDURE_GRANT+
         " on "+
         strProc+
         " to "+d_dbs.getSchemaRole () +
         "";

      handleProcedureExecute (strGrant);
   }

}
