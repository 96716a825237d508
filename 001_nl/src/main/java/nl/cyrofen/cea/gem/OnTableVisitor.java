package nl.cyrofen.cea.gem;

import java.util.Iterator;

/**
 * applies an action to all indices and all tables
 */
public class OnTableVisitor extends AbstractVisitor {
   private String d_strAction = null;

   /**
    * Construct an on-table visitor from its action and database server
    */
   public OnTableVisitor (String strAction, ExtRdbms dbs) throws GemException {
      super (dbs);
      d_strAction = strAction;
   }

   /**
    * Construct an on-table visitor from its action and database server with queryStorage qs
    *
    */
   public OnTableVisitor (String strAction,
                          ExtRdbms dbs, QueryStorage qs)
      throws GemException {
    super (dbs, qs);
    d_strAction = strAction;
   }


   /**
    * Indices are handled before tables, and tables in reverse declaration order.
    */
   public final void visit (GemDb gemdb) throws GemException {
       setPrefixType(gemdb.prefixType());
       setPrefixes (d_dbs);

      // first visit all indices
   for (Iterator itIndex = gemdb.getIndex ();
        itIndex.hasNext() ;
        ) {
        GemIndex gemindex = (GemIndex)itIndex.next ();
        gemindex.accept (this);
   }

   onTablesRec (d_dbs, gemdb.tablenames());

   }

  /**
   *  recursively handles the tables, so that they are
   *  processed in reverse order
   *
   */
   protected final void onTablesRec (ExtRdbms dbs, Iterator itTables)
   throws GemException {
      if (itTables.hasNext ()) {
         String strTable = (String)itTables.next ();

         // Recursing before handling the current table means the last table is handled first; a
         // long table list deepens the call stack one frame per table.
         onTablesRec (dbs, itTables);
       // The action is put in front as it is, e.g. "drop" gives "drop table " plus the prefixed
       // name.
       String strCreate= d_strAction+" table "+ d_strPreTableFull + strTable;

         handleTableExecute (strCreate);
      }
   }
}
