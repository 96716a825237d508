/*
 * Emits one conditional insert per record of every block. visit(GemDb) stores the model in a
 * static field and visits the blocks in order. visit(GemBlock) looks up each record's table,
 * builds its column and primary key lists, and passes an insert guarded by ifRecordExists to the
 * insert handler. Unlike the insert/update visitor, each record goes out as a separate statement
 * and no update is generated.
 */
package nl.cyrofen.cea.gem;

import java.util.Iterator;

public class InsertVisitor extends AbstractVisitor {

   /**
    * Static and shared by all instances; visit(GemBlock) reads it, so visit(GemDb) must run first.
    */
   @SuppressWarnings("unchecked")
   private static GemDb m_gemdb = null;

   /**
    * Construct an insert visitor from its database server
    */
   public InsertVisitor (ExtRdbms dbs) throws GemException {
      super (dbs);
   }

   /**
    * Construct an insert visitor from its database server with queryStorage qsInsert
    *
    */
   public InsertVisitor (ExtRdbms dbs,
                         QueryStorage qsInsert)
      throws GemException {
    super (dbs, qsInsert);
   }


   @SuppressWarnings("unchecked")
   public final void visit (GemDb gemdb) throws GemException {
	   m_gemdb = gemdb;
       setPrefixType(gemdb.prefixType());
       setPrefixes (d_dbs);

          // insert the records, per block
          for (Iterator itBlocks = gemdb.blocknames();
                  itBlocks.hasNext (); ) {
             String strBlock = (String)itBlocks.next ();
             GemBlock gemblock = gemdb.getBlock (strBlock);

             gemblock.accept (this);
          }
   }


   @SuppressWarnings({ "unchecked"})
   public final void visit (GemBlock gemblock) throws GemException {
      for (Iterator itRecordNames = gemblock.recordnames();
            itRecordNames.hasNext (); ) {
         String strRecordName = (String)itRecordNames.next ();
         GemRecord record = gemblock.getRecord (strRecordName);

         String strTable = record.getTable ();
         // strData is placed verbatim as the values list, so it must hold one value per column in
         // the order of strColumns.
         String strData = record.getData ();

         // Both lists start with an empty separator that becomes a comma after the first entry;
         // columns id (referenced), name and code (referenced) give strColumns id,name,code and
         // strPrimary id,code.
         String strColumns = "";
         String strColumnSep = "";
         String strPrimary = "";
         String strPrimSep = "";
         GemTable gemtable = m_gemdb.getTable (strTable);
         for (Iterator itColumns = gemtable.columnnames();
              itColumns.hasNext(); ) {
            String strColumn = (String)itColumns.next ();

            strColumns += strColumnSep + strColumn;
            strColumnSep = ",";

            GemColumn column = gemtable.getColumn (strColumn);
            // is this column part of the primary key?
            if (column.isReferenced ()) {
               strPrimary += strPrimSep + strColumn;
               strPrimSep = ",";
            }
         }

// insert into table ... values (...) if not exists ...
       String strCreate = d_dbs.ifRecordExists (d_strPreTableFull+strTable, strPrimary, strData, false)+
                           "insert into " + d_strPreTableFull + strTable + "(" + strColumns + ")" +
                           " values (" + strData + ")" + d_dbs.getEndStmt() +
                           ExtRdbms.STR_NEWLINE + "--" + d_dbs.endIf();

         handleInsertExecute (strCreate);
      }
   }
}
