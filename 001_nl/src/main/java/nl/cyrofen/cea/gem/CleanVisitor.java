/*
 * Generates and dispatches the SQL that takes a GemDb schema apart: foreign-key, primary-key and
 * index drops, plus a sliding check per table. visit(GemDb) sets the prefix type and prefixes,
 * then walks every table and then every index through accept, which calls back into the matching
 * visit overload. Each statement is wrapped by a d_dbs do-method, and the result goes to a handle
 * method inherited from AbstractVisitor.
 */
package nl.cyrofen.cea.gem;

import java.util.Iterator;

public class CleanVisitor
extends AbstractVisitor {

  public CleanVisitor(ExtRdbms dbs)
  throws GemException {
    super(dbs);
  }

  public CleanVisitor(ExtRdbms dbs, QueryStorage storage)
  throws GemException {
    super(dbs, storage);
  }

  public CleanVisitor(ExtRdbms dbs,
                      QueryStorage storage,
                      QueryStorage tabStorage,
                      QueryStorage constStorage,
                      QueryStorage viewStorage,
                      QueryStorage procStorage)
  throws GemException {
    super(dbs,storage,tabStorage,constStorage,viewStorage,procStorage);
  }

  public final void visit(GemDb db)
  throws GemException {
    setPrefixType(db.prefixType());

    // Runs after setPrefixType and before any element is visited, because the visits below build
    // every name from the prefix fields.
    setPrefixes(d_dbs);

    for(Iterator iterator = db.tablenames(); iterator.hasNext();) {
      GemTable gemtable = db.getTable((String)iterator.next());

      gemtable.accept(this);
    }


    for(Iterator iterator = db.getIndex(); iterator.hasNext();) {
      GemIndex gemindex = (GemIndex)iterator.next();

      gemindex.accept(this);
    }

  }

  public final void visit(GemTable gemTable)
  throws GemException {

    String storedTableName = gemTable.getName();
    String storedTabNameAlias = gemTable.getAlias();
    String strTableMembers = null;

    for(Iterator iterator = gemTable.columnnames(); iterator.hasNext();) {
      String gemColumnName = (String)iterator.next();
      GemColumn gemColumn = gemTable.getColumn(gemColumnName);

      String strReferenceClause = null;
      String storedReferenceTableName = gemColumn.getReferenceTable();
      String storedReferenceColumnName = gemColumn.getReferenceColumn();
      boolean bIsReferenced = gemColumn.isReferenced();
      // A column counts as a foreign key only when both the referenced table and column are
      // non-null; either one null skips the drop.
      boolean bColumnIsReference = 
            storedReferenceTableName != null &&
            storedReferenceColumnName != null;

      String strColumnMember = " " + gemColumnName + " " +
                                     gemColumn.getType();

      if (bColumnIsReference) {
        String strConstraintSql = null;
        // The name is rebuilt from the four aliases, so it matches the constraint CreationVisitor
        // added only if the aliases are unchanged.
        String strReferenceName = nameForeignKey (storedTabNameAlias,
                                                      gemColumn.getAlias(),
                                                      gemColumn.getRefTabAlias(),
                                                      gemColumn.getRefColAlias());
        strConstraintSql = "alter table " + d_strPreTableFull + storedTableName +
                           " drop constraint "+ strReferenceName;
          // The drop is passed with true, true flags, where CreationVisitor passes false, false
          // for the add.
          handleConstraintExecute(d_dbs.doForeignKey(strReferenceName,
                                                    strConstraintSql,
                                                    true,
                                                    true));
      }

      // Each referenced column produces its own primary-key drop, named from the table alias and
      // that column's alias, and it goes through handleIndexExecute.
      if (bIsReferenced) {
        String strName = gemColumn.getAlias();
        String strConstraintSql = null;
        strConstraintSql = "alter table " + d_strPreTableFull + storedTableName +
                           " drop constraint "+ namePrimaryKey(storedTabNameAlias,strName);
        handleIndexExecute(d_dbs.doPrimaryKey(namePrimaryKey(storedTabNameAlias,strName),
                                          strConstraintSql,
                                          true,
                                          true));
      }

      strTableMembers = (strTableMembers == null ?
                         strColumnMember :
                         strTableMembers+", "+strColumnMember);


    } // For all Columns

    // The table itself is only passed to checkForSliding, using the short table prefix rather than
    // the full one used in the alter statements.
    handleTableExecute ( d_dbs.checkForSliding ( d_strPreTableShort + storedTableName ) );

  }

  public final void visit(GemIndex gemIndex) throws GemException
  {
    String storedIndexName = gemIndex.getName();
    // With index prefix P and index name ORD this gives PI_ORD, the same pattern CreationVisitor
    // uses when creating the index.
    String strName = d_strPreIndex + "I" + "_" + storedIndexName;
    String strUniqueSql = "drop index " + strName;
    handleIndexExecute(d_dbs.doIndex(strName, strUniqueSql,true,true));
  }


}
