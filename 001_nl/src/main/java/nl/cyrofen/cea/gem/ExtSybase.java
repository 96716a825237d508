package nl.cyrofen.cea.gem;

import java.util.StringTokenizer;

import nl.cyrofen.rdbms.Sybase;

/**
  * The ExtSybase  class is the  Sybase specific implementation
  * of the ExtRdbms interface.<p>
  *
  */

public class ExtSybase extends Sybase implements ExtRdbms
  {
    //
    // syntax
    //
    private static final String  STR_RETURN             = "";
    /**
     * Several Sybase tokens are empty strings, so callers that concatenate them simply omit begin,
     * end, return and statement terminators.
     */
    private static final String  STR_DECLARE            = "declare ";
    private static final String  STR_SEPERATOR          = ", ";
    private static final String  STR_BEGIN              = "";
    private static final String  STR_END                = "";
    private static final String  STR_CREATE             = "CREATE";
    private static final String  STR_IDX_CLAUSE         = "";
    private static final String  STR_END_STMT           = "";
    private static final String  STR_COMMENT            = "-- ";
    private static final String  STR_DATABASE_ROLE      = "auditor";

    //
    // public methods
    //

    /**
      * Method <code>getStoredType</code> returns the keyword to use with the
      * given stored procedure type. The valid types and their return values
      * are defined at the top of this file.
      *
      * @param   iType  the stored procedure type (see INT_TYPE_XXX)
      *
      * @return  the stored procedure syntax like 'PACKAGE', 'PROCEDURE' or
      *          'FUNCTION' or <code>null</code> when unused.
    */
    public final String getStoredType (int iType)
      {
        // Procedures and functions share one keyword because Sybase creates both as procedures.
        switch (iType)
          {
            case INT_TYPE_PROCEDURE:
            case INT_TYPE_FUNCTION:
              return "PROCEDURE";
          }

        return null;                 // packages and unknown types
      }

    /**
      * Method <code>getCreateSp</code> returns the keyword to use with the
      * stored procedure create option. This is the string 'CREATE PROCEDURE'
      * s in  most cases, the variations  are  needed for  Microsoft SQL
      * server, Oracle and Informix.
      *
      * @return  the create procedure syntax.
      *
    */
    public final String getCreateSp ()
      {
        return STR_CREATE;
      }

    /**
      * Method <code>getCreateView</code> returns the keyword to use with the
      * create view  option. This is the string 'CREATE VIEW' in  most
      * cases, the variations are needed for Oracle.
      *
      * @return  the create view syntax.
      *
    */
    public final String getCreateView ()
      { 
        return STR_CREATE;
      }

    /**
      * Method <code>getPkIndexClause</code> returns the clause used  for
      * the primary key index in the create table statement.
      *
      * @return  the create database syntax.
      *
    */
    public final String getPkIndexClause ()
      {
        return STR_IDX_CLAUSE;
      }

    /**
      * Method <code>getSchemaRole</code> returns the role to use in the
      * create schema statement similar to 'auditor' role in Sybase.
      *
      * @return  the role for the create schema statement of null if this
      *          is not applicable in the given server.
      *
    */
    public final String getSchemaRole ()
      { 
        return STR_DATABASE_ROLE;
      }

    /**
      * Method <code> getGenericSchemaName</code> returns the owner name
      * of the tables and views.
      *
      * In Sybase no specific generic schema name is used, so the server's
      * default applies.
      *
      * @return "" so the server's default is used.
      *
    */
    public final String getGenericSchemaName ()
      {
        return "";                   // server's default.
      }

    /**
      * Method <code>getReturn</code> returns the syntax  for a return state-
      * ment.
      *
      * @param  strReturn   the variable to return.
      *
      *@return the return syntax by example 'return var'
    */
    public final String getReturn (String  strReturn)
      {
        return STR_RETURN;
      }

    /**
      * Method <code>getLocalDeclare</code> returns the syntax  for a local
      * variable declaration.
      *
      *@return the declare syntax by exmple 'declare '
    */
    public final String getLocalDeclare ()
      {
        return STR_DECLARE;
      }

    /**
      * Method <code>getLocalSeperator</code> returns  the seperating token
      * between repeating local variable definitions.
      *
      *@return the local variables seperator by example ','
    */
    public final String getLocalSeperator ()
      {
        return STR_SEPERATOR;
      }

    /**
      * Method <code>getBegin</code> returns the keyword for starting a begin-
      * end block.
      *
      *@return the BEGIN keyword by example '{'
    */
    public final String getBegin ()
      {
        return STR_BEGIN;
      }

    /**
      * Method <code>getEnd</code> returns the keyword for ending a begin-
      * end block.
      *
      *@return the END keyword by example '}'
    */
    public final String getEnd ()
      {
        return STR_END;
      }

    /**
      * Method <code>getEndIf</code> returns the keyword for ending an if stmt.
      *
      *@return the ENDIF keyword by example '}'
    */
    public final String getEndIf ()
      {
        return STR_END;
      }

    /**
      * Method <code>getEndStmt</code> returns the end statement
      *
      *@return the END statement by example '\n go' or ';'
    */
    public final String getEndStmt ()
      {
        return STR_END_STMT;
      }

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
      * @return  the complete test statement.
      *
    */
    //
    // Sybase syntax:
    // if [not] exists (select * from sysindexes where name = 'index_name')
    //
    public String ifIndexExists (String strIndexName, boolean bExists)
      {
        String strIf;

        // For example, index "X_I_ORD" with bExists true gives "if exists (select * from
        // sysindexes where name='X_I_ORD')" plus a newline.
        if (bExists)
            strIf = "if";
        else
            strIf = "if not";

        return new StringBuffer()
                .append(strIf)
                .append(" exists (select * from sysindexes where name='")
                .append(strIndexName)
                .append("')")
                .append(ExtRdbms.STR_NEWLINE)
            .toString();
      }

    /**
      * Method <code>ifPKConstraintExists</code> returns the SQL command for a check
      * on a named PK constraint existing or non existing.  The depth of this method is
      * that  conditional  creation and dropping of the index are possible.
      *
      * @param   strConstraintName   the constraint to check for.
      * @param   bExists  if true, the SQL command is formed that tests an
      *                   existance for true whereas a false value will form
      *                   a test for inexistent.
      *
      * @return  the complete test statement.
      *
    */
    //
    // Sybase syntax:
    // if [not] exists (select * from sysindexes where name = 'index_name')
    //
    public String ifPKConstraintExists (String strConstraintName, boolean bExists)
      {
        String strIf;

        if (bExists)
            strIf = "if";
        else
            strIf = "if not";

        // Primary keys are looked up in sysindexes because Sybase backs them with an index, while
        // foreign keys below are looked up in sysobjects.
        return new StringBuffer()
                .append(strIf)
                .append(" exists (select * from sysindexes where name='")
                .append(strConstraintName)
                .append("')")
                .append(ExtRdbms.STR_NEWLINE)
            .toString();
      }

    /**
      * Method <code>ifFKConstraintExists</code> returns the SQL command for a check
      * on a named FK constraint existing or non existing.  The depth of this method is
      * that  conditional  creation and dropping of the index are possible.
      *
      * @param   strConstraintName   the constraint to check for.
      * @param   bExists  if true, the SQL command is formed that tests an
      *                   existance for true whereas a false value will form
      *                   a test for inexistent.
      *
      * @return  the complete test statement.
      *
    */
    //
    // Sybase syntax:
    // if [not] exists (select * from sysobjects where name = 'constraint_name')
    //
    public String ifFKConstraintExists (String strConstraintName, boolean bExists)
      {
        String strIf;

        if (bExists)
            strIf = "if";
        else
            strIf = "if not";

        return new StringBuffer()
                .append(strIf)
                .append(" exists (select * from sysobjects where name='")
                .append(strConstraintName)
                .append("')")
                .append(ExtRdbms.STR_NEWLINE)
            .toString();
      }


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
      * @return  the complete test statement.
      *
    */
    public String ifRecordExists (String strFullTable,
                                  String strPKcolumns,
                                  String strData,
                                  boolean bExists)
      {
        String strWhereClause = "";
        String strSeperator = "where ";
        // Columns and values are split on commas and paired by position, so values containing
        // commas break the pairing; extra values are ignored, and fewer values than columns makes
        // nextToken throw.
        StringTokenizer stCols = new StringTokenizer(strPKcolumns, ",");
        StringTokenizer stData = new StringTokenizer(strData, ",");
        while (stCols.hasMoreTokens())
            {
                // For example, columns "A,B" with data "1,2" give "where A=1and B=2", since no
                // space precedes the separator.
                strWhereClause = new StringBuffer()
                                      .append(strWhereClause)
                                      .append(strSeperator)
                                      .append(stCols.nextToken())
                                      .append("=")
                                      .append(stData.nextToken())
                                 .toString();
                strSeperator = "and ";
            }
        String strIf   = null;
        // An empty column list leaves the where clause empty, so the test checks whether the table
        // holds any row.
        if (bExists) strIf = "if exists ";
        else strIf = "if not exists ";

        return new StringBuffer()
                .append(strIf).append("(")
                  .append(" select * from ")
                    .append(strFullTable).append(" ")
                    .append(strWhereClause)
                .append(")")
          .append(ExtRdbms.STR_NEWLINE)
          .toString();
      }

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
      * @return  the complete test statement.
      *
    */
    public String ifRecordExistsNoDeclare (String strFullTable,
                                  String strPKcolumns,
                                  String strData,
                                  boolean bExists)
      {
        // Sybase needs no declarations for this test, so both variants produce the same text.
        return ifRecordExists(strFullTable, strPKcolumns, strData, bExists);
      }

    /**
      * Method <code>endIf</code> returns the SQL command for a end of conditional
      * statement.
      *
      * @return  the end of conditional statement.
      *
    */
    public String endIf()
    {
        // Returns the empty end-of-statement token, so conditional drops on Sybase end with
        // nothing after the guarded statement.
        return STR_END_STMT;
    }

    /**
      * Method <code>getComment</code> returns the comment statement
      *
      *@return the COMMENT token by example '\n --'
    */
    public String getComment()
    {
        return STR_COMMENT;
    }


    /**
      * Method <code>checkForSliding</code> returns the truncation of the
      * table. Sybase scripts do not test for sliding.
      *
      * @param strTable
      *
    */
    public String checkForSliding(String strTable)
    {
        return "truncate table " + getGenericSchemaName() + strTable;
    }


    /**
      * Method <code>getCascadeDeleteClause</code> returns the SQL command for a cascade delete statement for Informix.
      *
      * @return  an empty string means that a cascade statement is not
      *          possible for the given server.
      **/
    public String getCascadeDeleteClause()
    {
        return "";
    }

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
    public String getDelete(String strFullTable,
                            String strPKcolumns,
                            String strData)
    {
        // For example, table "T" with columns "A,B" and data "1,2" gives "  delete T", then "
        // where A=1", then "  and B=2", then ";" on its own line.
        String strWhereClause = "  ";
        String strSeperator = "where ";
        StringTokenizer stCols = new StringTokenizer(strPKcolumns, ",");
        StringTokenizer stData = new StringTokenizer(strData, ",");
        while (stCols.hasMoreTokens())
            {
                strWhereClause = new StringBuffer()
                                      .append("")
                                      .append(strWhereClause)
                                      .append(strSeperator)
                                      .append(stCols.nextToken())
                                      .append("=")
                                      .append(stData.nextToken())
                                      .append(ExtRdbms.STR_NEWLINE)
                                 .toString();
                strSeperator = "  and ";
            }

        return new StringBuffer()
                .append("  delete ")
                    .append(strFullTable)
                    .append(ExtRdbms.STR_NEWLINE)
                    .append(strWhereClause).append(";")
                  .append(ExtRdbms.STR_NEWLINE)
          .toString();
    }

    /**
      * Method <code>getInsert</code> returns the dml statement for an insertion
      * in a table.
      *
      * @param   strFullTable  full name of the table (owner+dot+table)
      * @param   strColumns    a comma-seperated list of columns fitting to
      *                        the corresponding strData string
      * @param   strData       comma-seperated data.
      *
      * @return  the complete dml statement.
    */
    public String getInsert(String strFullTable,
                            String strColumns,
                            String strData)
    {
        /*
            Syntax: INSERT INTO table_name [column_list]
                    VALUES (constant_expression | NULL [,...])
        */

        return new StringBuffer()
                .append("insert into ")
                .append(strFullTable).append("(").append(strColumns).append(")")
                .append(" values (").append(strData).append(");")
                .toString();
    }

    /**
      * Method <code>getUpdate</code> returns the dml statement for updating  a record
      * of a table.
      *
      * @param   strFullTable   the table of the concept.
      * @param   strKey         the PK that fits to a particular concept.
      * @param   strKeyData     the concept data that fits to the PK
      * @param   strColumns     a comma-seperated list of columns fitting to the
      *                         strColumnsData string
      * @param   strColumnsData       a comma-seperated list of columns data.
      *
      * @return  an empty string, not supported for Sybase.
    */
    public String getUpdate(String strFullTable,
                            String strKey,
                            String strKeyData,
                            String strColumns,
                            String strColumnsData)
    {
        // An empty string means no update statement; callers must check for it.
        return "";
    }

    /**
      * Method <code>getInsertUpdatePropInstanceProc</code> returns the dml statement for checking on a particular
      * record and do an update or insert on that record.
      *
      * @return  an empty string, not supported for Sybase.
    */
    public String getInsertUpdatePropInstanceProc()
    {
        return "";
    }

    /**
      * Method <code>getDeletePropInstanceProc</code> returns the dml statement for a logical delete
      * of a property instance record.
      *
      * @return  an empty string, not supported for Sybase.
    */
    public String getDeletePropInstanceProc()
    {
        return "";
    }

    public String getTablespace () { return ""; }
    public String getSpType (String sObject) { return sObject; }
    public String getProcHeader () { return "as"; }
    public String getProgramBegin () { return STR_BEGIN; }
    public String getProgramEnd () { return STR_END; }
    public String doTable (String sName, String sStmt, boolean bReplace) { return sStmt; }
    public String doViewBody (String sBody) { return sBody; }
    public String doProcBody (String sBody) { return sBody; }
    public String doView (String sName, String sStmt, boolean bFlush) { return sStmt; }
    public String doProc (String sName, String sStmt, boolean bFlush) { return sStmt; }

    public String doIndex (String sName, String sStmt, boolean bExists, boolean bNoConfirm)
      {
        return ifIndexExists(sName, bExists) + sStmt + endIf();
      }

    public String doPrimaryKey (String sName, String sStmt, boolean bExists, boolean bNoConfirm)
      {
        return ifPKConstraintExists(sName, bExists) + sStmt + endIf();
      }

    public String doForeignKey (String sName, String sStmt, boolean bExists, boolean bNoConfirm)
      {
        return ifFKConstraintExists(sName, bExists) + sStmt + endIf();
      }

  }
