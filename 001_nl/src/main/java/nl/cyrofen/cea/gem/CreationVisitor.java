/*
 * Generates and dispatches the SQL that builds a schema from a GemDb: tables with their foreign
 * and primary keys, then indexes, views and stored procedures, in that order. visit(GemDb) sets
 * the prefix type and prefixes, then hands each element to accept, which calls back into the
 * matching visit overload. Each statement is wrapped by a d_dbs do-method and passed to a handle
 * method inherited from AbstractVisitor. s_bPkInline decides whether primary keys sit inside
 * create table or come from a separate alter table.
 */
package nl.cyrofen.cea.gem;

import java.util.Iterator;

import nl.cyrofen.util.IniProperties;

public class CreationVisitor
  extends AbstractVisitor {

  /**
   * Static, so every constructor overwrites it for all instances; the flag given to the most
   * recently built visitor is the one every table visit reads.
   */
  private static boolean s_bPkInline = false;

  public CreationVisitor(ExtRdbms dbs, boolean bPkInline)
    throws GemException {
    super(dbs);
    s_bPkInline = bPkInline;
  }

  public CreationVisitor(ExtRdbms dbs, boolean bPkInline,
      QueryStorage queryStorage)
    throws GemException {
    super(dbs, queryStorage);
    s_bPkInline = bPkInline;
  }

  public CreationVisitor(ExtRdbms dbs, boolean bPkInline,
      QueryStorage storage, QueryStorage tabStorage,
      QueryStorage constStorage, QueryStorage viewStorage,
      QueryStorage procStorage)
    throws GemException {
    super(dbs, storage, tabStorage, constStorage, viewStorage, procStorage);
    s_bPkInline = bPkInline;
  }

  public final void visit(GemDb gemDb)
    throws GemException {
    setPrefixType(gemDb.prefixType());

    setPrefixes(d_dbs);

    for (Iterator iterator = gemDb.tablenames(); iterator.hasNext(); ) {
      GemTable gemTable = gemDb.getTable( (String) iterator.next());

      gemTable.accept(this);
    }

    // Indexes are visited only after all tables, and each create index statement names its table.
    for (Iterator iterator = gemDb.getIndex(); iterator.hasNext(); ) {
      GemIndex gemIndex = (GemIndex) iterator.next();

      gemIndex.accept(this);
    }

    for (Iterator iterator = gemDb.viewnames(); iterator.hasNext(); ) {
      GemView gemView = gemDb.getView( (String) iterator.next());

      gemView.accept(this);
    }

    for (Iterator iterator = gemDb.procedures(); iterator.hasNext(); ) {
      GemProcedure gemProcedure = (GemProcedure) iterator.next();

      gemProcedure.accept(this);
    }

  }

  public final void visit(GemTable gemTable)
    throws GemException {

    // Ensures only the first referenced column produces a primary-key clause, even when several
    // columns are referenced.
    boolean bPrimaryDone = false;

    String strCreateStatement = null;
    String storedTableName = gemTable.getName();
    String storedTabNameAlias = gemTable.getAlias();
    String strTableMembers = null;
    String strPrimaryKey = "";

    for (Iterator iterator = gemTable.columnnames(); iterator.hasNext(); ) {
      String gemColumnName = (String) iterator.next();
      GemColumn gemColumn = gemTable.getColumn(gemColumnName);

      String strReferenceClause = null;
      String storedReferenceTableName = gemColumn.getReferenceTable();
      String storedReferenceColumnName = gemColumn.getReferenceColumn();
      boolean bIsReferenced = gemColumn.isReferenced();
      boolean bColumnIsReference =
          storedReferenceTableName != null &&
          storedReferenceColumnName != null;
      boolean bCascadeDelete = gemColumn.isCascadeDelete();

      String strColumnMember = " " + gemColumnName + " " +
          gemColumn.getType();

      if (bColumnIsReference) {
        String strReferenceName = nameForeignKey(storedTabNameAlias,
            gemColumn.getAlias(),
            gemColumn.getRefTabAlias(),
            gemColumn.getRefColAlias());
        String strConstraintSql = null;

        // For column CUST referencing ID in table CUSTOMER this gives alter table <prefix>T add
        // constraint <name> foreign key (CUST) references <prefix>CUSTOMER(ID), plus the cascade
        // clause from d_dbs when cascade delete is set.
        strConstraintSql = "alter table " + d_strPreTableFull + storedTableName +
            " add constraint " + strReferenceName + " foreign key " +
            "(" + gemColumnName + ")" +
            " references " + d_strPreTableFull + storedReferenceTableName +
            "(" + storedReferenceColumnName + ")" +
            (bCascadeDelete ? d_dbs.getCascadeDeleteClause() : "");
        handleConstraintExecute(d_dbs.doForeignKey(strReferenceName,
            strConstraintSql,
            false,
            false));
      }

      if (bIsReferenced && !bPrimaryDone) {
        // The key columns come from the primary entry of the Table.<name> section read through
        // IniProperties, not from the column; the column only supplies the alias for the
        // constraint name.
        IniProperties iniProperties = new IniProperties("Table." + storedTableName,
            SqlGenerator.
            STR_CLASSNAME);
        String strKeyMembers = iniProperties.getProperty("primary");
        String strName = gemColumn.getAlias();

        if (s_bPkInline) {
          // Inline mode only keeps the clause here; it is appended to the create table statement
          // below, followed by the primary-key index clause from d_dbs.
          strPrimaryKey = "constraint " +namePrimaryKey(storedTabNameAlias, strName) +
              " primary key (" + strKeyMembers + ") " +
              d_dbs.getPkIndexClause();
        }
        else {
          String strConstraintSql = "alter table " + d_strPreTableFull + storedTableName +
              " add constraint " + namePrimaryKey(storedTabNameAlias, strName) +
              " primary key (" +
              strKeyMembers + ")";
          // In out-of-line mode the alter statement is handed to handleIndexExecute inside the
          // column loop, before the create table statement is handled at the end of this method.
          strPrimaryKey = d_dbs.doPrimaryKey(namePrimaryKey(storedTabNameAlias, strName),
              strConstraintSql,
              false,
              false);
          handleIndexExecute(strPrimaryKey);
        }
        bPrimaryDone = true;
      }

      // Columns accumulate as " name type" joined by commas, so ID INTEGER and NAME VARCHAR(10)
      // give " ID INTEGER,  NAME VARCHAR(10)".
      strTableMembers = (strTableMembers == null ?
                         strColumnMember :
                         strTableMembers + ", " + strColumnMember);

    }

    if (s_bPkInline) {
      strCreateStatement = "create table " + d_strPreTableFull + storedTableName +
          " (" + strTableMembers +
          (strPrimaryKey.length() == 0 ? "" : "," + strPrimaryKey) + ")";

      handleTableExecute(d_dbs.doTable(d_strPreTableFull + storedTableName,
                                       strCreateStatement + d_dbs.getTablespace(),
                                       false));
    }
    else {
      strCreateStatement = "create table " + d_strPreTableFull + storedTableName +
          " (" + strTableMembers + ")";
      handleTableExecute(d_dbs.doTable(d_strPreTableFull + storedTableName,
                                       strCreateStatement + d_dbs.getTablespace(),
                                       false));
    }
  }

  public final void visit(GemIndex gemIndex) throws GemException {
    String storedIndexName = gemIndex.getName();
    String storedTableName = gemIndex.getTable();
    String strColumnMembers = gemIndex.getColumnsString();
    String strUnique = gemIndex.getUniqueString();

    // With index prefix P and name ORD this gives PI_ORD; getUniqueString supplies the word placed
    // between create and index.
    String strName = d_strPreIndex + "I" + "_" + storedIndexName;
    String strUniqueSql = "create " + strUnique + " index " + strName + " on " +
        d_strPreTableFull + storedTableName +
        " (" + strColumnMembers + ")";

    handleIndexExecute(d_dbs.doIndex(strName, strUniqueSql, false, false));
  }

  public final void visit(GemView gemView)
    throws GemException {
    String strViewName = gemView.getName();
    String strViewBody = gemView.getBody();

    // The schema name is joined straight onto the view name, so any separator has to come from
    // getGenericSchemaName.
    String strCreateStatement =
        d_dbs.getCreateView() + " view " + d_dbs.getGenericSchemaName() +
        strViewName +
        " as " + d_dbs.doViewBody(strViewBody);
    handleViewExecute(d_dbs.doView(strViewName, strCreateStatement, false));

  }

  public final void visit(GemProcedure gemProcedure)
    throws GemException {
    String strProcedureName = gemProcedure.getName();
    String strType = d_dbs.getStoredType(gemProcedure.getType());
    String strBody = gemProcedure.getBody();

    String strReturnClause = gemProcedure.getReturns();
    String strParameterList = null;

    if (strReturnClause == null) {
      strReturnClause = ""; // Optional for procedure.
    }
    else {
      // A return clause is optional; when present it is rewritten by getReturn for the target
      // database.
      strReturnClause = d_dbs.getReturn(strReturnClause);
    }

    // Create parameter list
    for (Iterator it = gemProcedure.parameternames(); it.hasNext(); ) {
      String strParameterName = (String) it.next();
      GemParameter gemParameter = gemProcedure.getParameter(strParameterName);
      String strMember = " " + strParameterName + " " + gemParameter.getType();
      strParameterList = (strParameterList == null) ?
          strMember :
          strParameterList + ", " + strMember;
    }

    if (strParameterList == null) {
      strParameterList = ""; // No parameters for this procedure
    }
    else {
      // Parentheses are added only when at least one parameter exists, so a procedure without
      // parameters gets no empty pair.
      strParameterList = "(" + strParameterList + ")";
    }

    // Create local variable declaration list.
    String strLocalDeclaration = null;
    for (Iterator it = gemProcedure.locals(); it.hasNext(); ) {
      String strLocalName = (String) it.next();
      String strLocalDef = strLocalName + " " + gemProcedure.getLocal(
          strLocalName);
      // Only the first local is preceded by getLocalDeclare, and every local is followed by the
      // separator, so A INT and B INT give "<declare> A INT<sep>B INT<sep>".
      strLocalDeclaration = (strLocalDeclaration == null) ?
          d_dbs.getLocalDeclare() + " " + strLocalDef +
          d_dbs.getLocalSeperator() :
          strLocalDeclaration + strLocalDef + d_dbs.getLocalSeperator();
    }
    if (strLocalDeclaration == null) {
      strLocalDeclaration = "";
    }

    // The parts are joined by single spaces in a fixed order: create keyword, procedure kind from
    // getSpType, schema and name, parameters, return clause, header, locals, begin marker,
    // translated body and end marker.
    String strCreateSp =
        d_dbs.getCreateSp() + " " + d_dbs.getSpType(strType) + " " +
        d_dbs.getGenericSchemaName() +
        strProcedureName +
        " " +
        strParameterList + " " + strReturnClause + " " +
        d_dbs.getProcHeader() +
        " " +
        strLocalDeclaration +
        " " +
        d_dbs.getProgramBegin() +
        " " +
        d_dbs.doProcBody(strBody) +
        " " +
        d_dbs.getProgramEnd();

    handleProcedureExecute(d_dbs.doProc(strProcedureName, strCreateSp, false));
  }

}
