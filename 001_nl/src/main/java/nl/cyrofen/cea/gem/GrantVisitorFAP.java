package nl.cyrofen.cea.gem;

import java.util.Iterator;

/**
 * Writes FAP_AUTH_SYS rows for every table, view and procedure, deleting any old row for the same
 * object before inserting the new one.
 */
public class GrantVisitorFAP extends AbstractVisitor {
  private static GemDb s_gemdb = null;
  
  public GrantVisitorFAP(ExtRdbms dbs) throws GemException {
    super(dbs);
  }
  
  public GrantVisitorFAP(
    ExtRdbms dbs, 
    QueryStorage qsQuery, 
    QueryStorage qsView, 
    QueryStorage qsProc)
  throws GemException {
    super(dbs, qsQuery, null, null, qsView, qsProc);
  }
  
  /**
   * Iterates over all tables, views and procedures. Visiting GemDb is received
   * by first setting the local copy of the GEM model, next prefixes are set.
   * Then for each tablename, the table field classes (GemTable) are retrieved.
   * These classes are asked to accept this visitor. This allows for
   * double dispatch, i.e. on the type of the object being visited and the
   * type of the visiting object. Here the GemTable knows it is a GemTable and
   * 'this' is a GrantVisitorFAP so GemTable can call the visitor with itself
   * accepted as a GemTable.
   *
   * @param gemdb root of the gemstone gem representation.
   * @throws GemException in case of problems.
   */
  public final void visit(GemDb gemdb) throws GemException {
    // Static, so the last visited model is shared by every instance of this class.
    s_gemdb = gemdb;
    setPrefixType(gemdb.prefixType());
    // Prefixes must be set before the tables are visited, because visit(GemTable) reads
    // d_strPreTableShort.
    setPrefixes(d_dbs);

    // loop over tables
    Iterator itTables = gemdb.tablenames();
    while (itTables.hasNext()) {
      String strTable = (String) itTables.next();
      GemTable gemtable = gemdb.getTable(strTable);
      gemtable.accept(this);
    }
    
    // loop over views
    Iterator itView = gemdb.viewnames();
    while (itView.hasNext()) {
      String strView = (String) itView.next();
      GemView gemview = gemdb.getView(strView);
      gemview.accept(this);
    }
    
    // loop over procedures
    Iterator itProc = gemdb.procedures();
    while (itProc.hasNext()) {
      GemProcedure gemproc = (GemProcedure) itProc.next();
      gemproc.accept(this);
    }
  }
  
  /**
   * handle tables.
   *
   * @param gemtable local copy of the table field class.
   * @throws GemException in case of problems.
   */
  public final void visit(GemTable gemtable) throws GemException {
    String strTable;
    String strGrant;
    
    strTable = gemtable.getName();

    // The delete goes through EXECUTE_SQL as a quoted string, so quotes inside it are doubled; the
    // closing "'" + "''" ends the object name and then the outer string.
    strGrant =
      "CALL &&CEAROOT..EXECUTE_SQL('DELETE FROM " +
      "&&EPRISEDB..FAP_AUTH_SYS " +
      "WHERE schematype=" +
      "&&DBITYPE." +
      " AND objecttype=" +
      "''TABLE''" +
      " AND objectname=" +
      "''" + d_strPreTableShort +
      strTable +
      "'" +
      "''" + 
      ")";

    handleTableExecute(strGrant);
    
    
    // Column order is type, object, insert, delete, update, select, sselect, execute; select is
    // granted whenever sselect is, and execute is always 0 for tables.
    strGrant =
        "INSERT INTO &&EPRISEDB..FAP_AUTH_SYS" +
        " VALUES( " +
        "&&DBITYPE.," + " " +
        "'TABLE'," + " " +
        "'" + d_strPreTableShort +
        strTable +
        "'," + " " +
        (gemtable.getInsert() ? "1" : "0") + "," + " " +
        (gemtable.getDelete() ? "1" : "0") + "," + " " +
        (gemtable.getUpdate() ? "1" : "0") + "," + " " +        
        (gemtable.getSelect() || gemtable.getSselect() ? "1" : "0") + "," + " " +
        (gemtable.getSselect() ? "1" : "0") + ","  + " " +
        "0" +
        ")";

    handleTableExecute(strGrant);
  }
  
  /**
   * Views get no insert, delete or update rights; only the select flags vary.
   */
  public void visit(GemView gemview) throws GemException {
    String strView;
    String strGrant;
    
    strView = gemview.getName();
    strGrant =
      "CALL &&CEAROOT..EXECUTE_SQL('DELETE FROM " +
      "&&EPRISEDB..FAP_AUTH_SYS " +
      "WHERE schematype=" +
      "&&DBITYPE." +
      " AND objecttype=" +
      "''VIEW''" +
      " AND objectname=" +
      "''" + strView + "''" +
      "')";

    handleViewExecute(strGrant);
    
    strGrant =
        "INSERT INTO &&EPRISEDB..FAP_AUTH_SYS" +
        " VALUES( " +
        "&&DBITYPE.," + " " +
        "'VIEW'," + " " +
        "'" + strView + "'," + " " +
        "0," + " " +
        "0," + " " +
        "0," + " " +        
        (gemview.getSelect() || gemview.getSselect() ? "1" : "0") + "," + " " +
        (gemview.getSselect() ? "1" : "0") + "," + " " +
        "0" +
        ")";

    handleViewExecute(strGrant);
  }
  
  /**
   * Procedures get only the execute flag; all table rights are written as 0.
   */
  public void visit(GemProcedure gemproc) throws GemException {
    String strProc;
    String strType;
    String strGrant;
    
    strProc = gemproc.getName();
    strType = "PROCEDURE";
    strGrant =
      "CALL &&CEAROOT..EXECUTE_SQL('DELETE FROM " +
      "&&EPRISEDB..FAP_AUTH_SYS " +
      "WHERE schematype=" +
      "&&DBITYPE." +
      " AND objecttype=" +
      "''" + strType + "''" +
      " AND objectname=" +
      "''" + strProc + "''" +
      "')";

    handleProcedureExecute(strGrant);
    
    strGrant =
        "INSERT INTO &&EPRISEDB..FAP_AUTH_SYS VALUES( " +
        "&&DBITYPE.," + " " + 
        "'" + strType + "'," + " " + 
        "'" + strProc + "'," + " " + 
        "0," + " " +
        "0," + " " +
        "0," + " " +        
        "0," + " " +
        "0," + " " +
        (gemproc.getExecute() ? "1" : "0") +
        ")";

    handleProcedureExecute(strGrant);
  }
}
