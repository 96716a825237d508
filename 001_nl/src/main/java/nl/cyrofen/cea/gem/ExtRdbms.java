package nl.cyrofen.cea.gem;

import nl.cyrofen.rdbms.Rdbms;

/**
  * The ExtRdbms class extends the Rdbms class with the DDL specific parts
  * needed for the GEM implementation.  The DDL is implemented per database
  * server in order to differ the constraint processings and the syntax  of
  * database server dependent programming languages (PL/SQL etc.).  Servers
  * that  implement this interface provide their own implementation of the
  * methods declared here.<p>
  * This interface extends <code>Rdbms</code>.
  *
  */

public interface ExtRdbms extends Rdbms
  {
    /**
     * Stored object type codes passed to getStoredType.
     */
    final int INT_TYPE_PACKAGE   = 101;
    final int INT_TYPE_PROCEDURE = 102;
    final int INT_TYPE_FUNCTION  = 103;

    /**
     * Platform line separator, appended after each conditional test so the following statement
     * starts on its own line.
     */
    final String STR_NEWLINE = System.getProperty("line.separator");

    /**
     * Postfix of the tablespace name that follows the database name, as in 'GEM1_TBS'.
     */
    final String STR_TBS_POSTFIX = "_TBS";

    /**
      * Method <code>getCreateSp</code> returns the keyword to use with the
      * stored procedure create option. This is the string 'CREATE PROCEDURE'
      * s in  most cases, the variations  are  needed for  Microsoft SQL
      * server, Oracle and Informix.
      *
      * @return  the create procedure syntax.
    */
    String getCreateSp ();

    /**
      * Method <code>getCreateView</code> returns the keyword to use with the
      * create view  option. This is the string 'CREATE VIEW' in  most
      * cases, the variations are needed for Oracle.
      *
      * @return  the create view syntax.
    */
    String getCreateView ();

    /**
      * Method <code>getPkIndexClause</code> returns the clause used  for
      * the primary key index in the create table statement.
      *
      * @return  the create database syntax.
    */
    String getPkIndexClause ();

    /**
      * Method <code>getStoredType</code> returns the keyword to use with the
      * given stored procedure type. The valid types and their return values
      * are defined at the top of this file.
      *
      * @param   iType  the stored procedure type (see INT_TYPE_XXX)
      *
      * @return  the stored procedure syntax like 'PACKAGE', 'PROCEDURE' or
      *          'FUNCTION'.
    */
    String getStoredType (int iType) throws GemException;

    /**
      * Method <code>getSchemaRole</code> returns the role to use in the
      * create schema statement similar to 'auditor' role in Sybase.
      *
      * @return  the role for the create schema statement of null if this
      *          is not applicable in the given server.
    */
    String getSchemaRole ();

    /**
      * Method <code> getGenericSchemaName</code> returns the owner name
      * of the tables and views. When an empty string is returned the
      * database server's default is used.
      *
      * @return the owner name or "" in case of server's default user name.
    */
    String getGenericSchemaName ();

    /**
      * Method <code>getReturn</code> returns the syntax  for a return state-
      * ment.
      *
      * @param  strReturn   the variable to return.
      *
      *@return the return syntax by example 'return var'
    */
    String getReturn (String  strReturn);

    /**
      * Method <code>getLocalDeclare</code> returns the syntax  for a local
      * variable declaration.
      *
      *@return the declare syntax by exmple 'declare '
    */
    String getLocalDeclare ();

    /**
      * Method <code>getLocalSeperator</code> returns  the seperating token
      * between repeating local variable definitions.
      *
      *@return the local variables seperator by example ','
    */
    String getLocalSeperator ();

    /**
      * Method <code>getBegin</code> returns the keyword for starting a begin-
      * end block.
      *
      *@return the BEGIN keyword by example '{'
    */
    String getBegin ();

    /**
      * Method <code>getEnd</code> returns the keyword for ending a begin-
      * end block.
      *
      *@return the END keyword by example '}'
    */
    String getEnd ();

    /**
      * Method <code>getComment</code> returns the token for a comment-line
      * to the end of line.
      *
      *@return the comment token by example '--'
    */
    String getComment();

    /**
      * Method <code>getEndStmt</code> returns a token to end a statement.
      *
      *@return the end statement token by example "\n go"
    */
    String getEndStmt();

    /**
      * Method <code>ifIndexExists</code> returns the SQL command for a check
      * on a named index existing or non existing.  The depth of this method is
      * that  conditional  creation and dropping of the index are possible.
      *
      * @param   strIndexName   the index to check for.
      * @param   bExists  if true, the SQL command is formed that tests an
      *                   existance for true whereas a false value will form
      *                   a test for inexistent.
      *
      * @return  an empty string means that a test for index existance is not
      *          possible for the given server. If a complete test is  returned,
      *          the IndexOperation class will throw away the combined  drop
      *          statement plus index statement otherwise the IndexOperation
      *          class has to handle the conditional execution on its  own.  In
      *          the latter case only the index creation or drop statement is
      *          returned by <code>IndexOperation</code>.
    */
    String ifIndexExists (String strIndexName, boolean  bExists);

    /**
      * Method <code>ifPKConstraintExists</code> returns the SQL command for a check
      * on a named constraint existing or non existing.  The depth of this method is
      * that  conditional  creation and dropping of the constraint are possible.
      *
      * @param   strConstraintName   the constraint to check for.
      * @param   bExists  if true, the SQL command is formed that tests an
      *                   existance for true whereas a false value will form
      *                   a test for inexistent.
      *
      * @return  an empty string means that a test for constraint existance is not
      *          possible for the given server. If a complete test is  returned,
      *          the ConstraintOperation class will throw away the combined  drop
      *          statement plus constraint statement otherwise the ConstraintOperation
      *          class has to handle the conditional execution on its  own.  In
      *          the latter case only the constraint creation or drop statement is
      *          returned by <code>ConstraintOperation</code>.
    */
    String ifPKConstraintExists (String strConstraintName, boolean  bExists);

    /**
      * Method <code>ifFKConstraintExists</code> returns the SQL command for a check
      * on a named foreighn key constraint existing or non existing.  The depth of this method is
      * that  conditional  creation and dropping of the constraint are possible.
      *
      * @param   strConstraintName   the constraint to check for.
      * @param   bExists  if true, the SQL command is formed that tests an
      *                   existance for true whereas a false value will form
      *                   a test for inexistent.
      *
      * @return  an empty string means that a test for constraint existance is not
      *          possible for the given server. If a complete test is  returned,
      *          the ConstraintOperation class will throw away the combined  drop
      *          statement plus constraint statement otherwise the ConstraintOperation
      *          class has to handle the conditional execution on its  own.  In
      *          the latter case only the constraint creation or drop statement is
      *          returned by <code>ConstraintOperation</code>.
    */
    String ifFKConstraintExists (String strConstraintName, boolean  bExists);

    /**
      * Method <code>ifRecordExists</code> returns the SQL command for a check
      * on a record existing or non existing based by its id's.  The depth of
      * this method is that  conditional  creation and dropping of the record
      * are possible.
      *
      * @param   strFullTable   the table to check for.
      * @param   strPKcolumns   the columns that makes up the PK.
      * @param   strData        the corresponding comma seperated PK.
      * @param   bExists        if true, the SQL command is formed that tests an
      *                         existance for true whereas a false value will form
      *                         a test for inexistent.
      *
      * @return  an empty string means that a test for record existance is not
      *          possible for the given server. If a complete test is  returned,
      *          the writepropinstancevisitor class will throw away the combined  drop
      *          statement plus constraint statement otherwise the writepropinstancevisitor
      *          class has to handle the conditional execution on its  own.  In
      *          the latter case only the dml statement is returned by <code>writepropinstancevisitor
      *          </code>.
    */
    String ifRecordExists (String strFullTable, String strPKcolumns, String strData, boolean  bExists);

    /**
      * Method <code>ifRecordExistsNoDeclare</code> returns the SQL command for a check
      * on a record existing or non existing based by its id's WITHOUT DECLARE!!
      *
      * @param   strFullTable   the table to check for.
      * @param   strPKcolumns   the columns that makes up the PK.
      * @param   strData        the corresponding comma seperated PK.
      * @param   bExists        if true, the SQL command is formed that tests an
      *                         existance for true whereas a false value will form
      *                         a test for inexistent.
      *
      * @return  an empty string means that a test for record existance is not
      *          possible for the given server. If a complete test is  returned,
      *          the writepropinstancevisitor class will throw away the combined  drop
      *          statement plus constraint statement otherwise the writepropinstancevisitor
      *          class has to handle the conditional execution on its  own.  In
      *          the latter case only the dml statement is returned by <code>writepropinstancevisitor
      *          </code>.
    */
    String ifRecordExistsNoDeclare (String strFullTable, String strPKcolumns, String strData, boolean  bExists);


    /**
      * Method <code>endIf</code> returns the SQL command for a end of conditional
      * statement.
      *
      * @return  an empty string means that a end of if statement is not
      *          possible for the given server and thus void...
    */
    String endIf ();

    /**
      * Method <code>checkForSliding</code> returns the statement that empties
      * the given table, in the scripts only when the database is not sliding.
      *
      * @param   statement   the (short prefixed) name of the table to empty.
      *
      * @return  the statement to use.
    */
    String checkForSliding(String statement);

    /**
      * Method <code>getCascadeDeleteClause</code> returns the SQL command for a cascade delete statement for Informix.
      *
      * @return  an empty string means that a cascade statement is not
      *          possible for the given server.
    */
    String getCascadeDeleteClause();

    /**
      * Method <code>getDelete</code> returns the dml statement for a deletion
      * of a record in a table.
      *
      * @param   strFullTable   the table to delete from.
      * @param   strPKcolumns   the columns that makes up the PK.
      * @param   strData        the corresponding comma seperated PK data.
      *
      * @return  the complete dml statement.
    */
    String getDelete(String strFullTable, String strPKcolumns, String strData);
    /**
     * Builds an insert statement for the given table, comma separated columns and matching comma
     * separated values.
     */
    String getInsert(String strFullTable, String strColumns, String strData);
    /**
     * Builds an update statement; an implementation may return an empty string when unsupported.
     */
    String getUpdate(String strFullTable, String strKey, String strKeyData, String strColumns, String strColumnsData);
    /**
     * Keyword closing an if statement, distinct from endIf which closes the conditional wrapped
     * around a drop.
     */
    String getEndIf();
    /**
     * Text of a procedure that inserts or updates a property instance; may be empty when
     * unsupported.
     */
    String getInsertUpdatePropInstanceProc();
    /**
     * Text of a procedure that logically deletes a property instance; may be empty when
     * unsupported.
     */
    String getDeletePropInstanceProc();

    /**
     * The parts of the DDL that differ per server: the tablespace clause after create table,
     * the create keyword for a stored object of the given type, the clause after the stored
     * object's parameters and the statements around its body.
     */
    String getTablespace();
    String getSpType(String sObject);
    String getProcHeader();
    String getProgramBegin();
    String getProgramEnd();

    /**
     * Return the statement as the server runs it: the create table, view or stored object
     * (named sName) and the view or stored body.
     */
    String doTable(String sName, String sStmt, boolean bReplace);
    String doViewBody(String sBody);
    String doProcBody(String sBody);
    String doView(String sName, String sStmt, boolean bFlush);
    String doProc(String sName, String sStmt, boolean bFlush);

    /**
     * Return the create or drop statement of the named index, primary key or foreign key,
     * run only if the object exists (bExists) or does not exist (!bExists), where the server
     * can test that. With bNoConfirm a script runs it only when the database is not
     * sliding, where the server's scripts take that choice.
     */
    String doIndex(String sName, String sStmt, boolean bExists, boolean bNoConfirm);
    String doPrimaryKey(String sName, String sStmt, boolean bExists, boolean bNoConfirm);
    String doForeignKey(String sName, String sStmt, boolean bExists, boolean bNoConfirm);
  }
