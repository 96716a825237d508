/*
 * Emits, for every column of every table in a GemDb, a PL/SQL block that alters the column to its
 * declared type, and passes each script to handleTableExecute. visit(GemDb) first sends a SQL*Plus
 * header, then sets the prefix type and prefixes before visiting any table, because the table
 * scripts build names from d_strPreTableFull.
 */
package nl.cyrofen.cea.gem;

import java.util.Iterator;

public class UpdateVisitor extends AbstractVisitor
{
   
   public UpdateVisitor(ExtRdbms dbs, QueryStorage qsTable, QueryStorage qsIndex, 
         QueryStorage qsConstr, QueryStorage qsView, QueryStorage qsProc) throws GemException
   {
      super(dbs, qsTable, qsIndex, qsConstr, qsView, qsProc);
   }

   public void visit(GemDb gemdb) throws GemException
   {
      // Sent once, ahead of every table script; it turns on server output so the dbms_output lines
      // below are shown.
      handleTableExecute("set serveroutput on\n" +
         "WHENEVER SQLERROR EXIT SQL.SQLCODE;");
      setPrefixType(gemdb.prefixType());
      // Must run before the table loop, since visit(GemTable) reads d_strPreTableFull.
      setPrefixes(d_dbs);
      
      Iterator itTables = gemdb.tablenames();    
      while (itTables.hasNext())
      {
         String strTable = (String) itTables.next();
         GemTable gemtable = gemdb.getTable(strTable);
         gemtable.accept(this);         
      }
   }

   public void visit(GemTable gemtable) throws GemException
   {
      String tableName = gemtable.getName();
      Iterator columns = gemtable.columnnames();
      while (columns.hasNext())
      {
         String columnName = (String) columns.next();
         // The column type is placed verbatim inside the MODIFY clause.
         GemColumn column = gemtable.getColumn(columnName);
         // Modify the column type; a few known Oracle errors are only reported, others are re-raised.
         String update = 
            "declare\n"+
              "sqlstm varchar2(2000) := 'alter table " + d_strPreTableFull + 
                    tableName + 
                        " MODIFY" +
                        " (" + columnName + " " + column.getType() +
                        ")';" +
            "\nbegin\n" +
            "\tbegin\n" +
            "\t\texecute immediate sqlstm;" +
            "\n\t\texception\n" +
              "\t\t\twhen others then\n" +
              "\t\t\t\tif sqlcode in (-1442,-1439,-1451,-02272)" +
               "\t\t\t\tthen\n" +
              "\t\t\t\t\tdbms_output.put_line('Exception passed:" +
              "'||SUBSTR(SQLERRM,1,250));\n" +
               "\t\t\t\telse\n" +
              "\t\t\t\t\tdbms_output.put_line('Exception faild:" +
              " '||SUBSTR(SQLERRM,1,250));\n" +
               "\t\t\t\t\traise;\n" +
              "\t\t\t\tend if;\n" +
            "\tend;\n" +
          "end;";
            
         
         // Each column gets its own block, so a passed error skips only that column. An error that
         // is raised again ends the run through the header's WHENEVER SQLERROR setting.
         handleTableExecute(update);
      }
   }

}
