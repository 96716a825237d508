/*
 * Builds Oracle-specific SQL and PL/SQL text for a script generator: fixed keywords, DML
 * statements assembled from comma-separated column and value lists, guard blocks that check the
 * data dictionary before running a statement, and two stored procedure bodies that maintain
 * Properties rows. The guard builders open an anonymous block, an if and an execute immediate
 * string literal. The caller must then append its statement with single quotes doubled and finish
 * with endIf(), which is the order doIndex, doPrimaryKey and doForeignKey follow. Owners are
 * written as the SQL*Plus substitution variable &&DATABASE, so the output runs only where that
 * variable is substituted. All fields are constants and no state is kept between calls.
 */
package nl.cyrofen.cea.gem;

import java.util.StringTokenizer;

import nl.cyrofen.rdbms.Oracle;

/**
 * Extension class for Oracle databases that adds specific constants
 * and methods needed to complete
 * the functionality as described in Oracle.
 */
public class ExtOracle extends Oracle implements ExtRdbms {

  /** Return */
  private static final String STR_RETURN = "RETURN";

  /** Prefix for any local variable declaration */
  private static final String STR_DECLARE = "";

  /** Seperator for local declares */
  private static final String STR_SEPERATOR = "; ";

  /** Begin of stored procedure body */
  private static final String STR_BEGIN = "BEGIN";

  /** End of stored procedure body */
  private static final String STR_END = "END; ";

  /** End if of block */
  private static final String STR_ENDIF = "end if; ";

  /** Create stored procedure header */
  private static final String STR_CREATE_OR_REPLACE = "CREATE OR REPLACE";

  /** Index name clause following PK clause keyword */
  private final static String STR_IDX_CLAUSE="USING INDEX";

  /** End statement */
  private static final String STR_END_STMT = ";";

  /** Comment characters */
  private static final String STR_COMMENT="-- ";

    /**
    * Returns string for stored type.
    * For support of package, stored procedure and function creation.
    */
  public final String getStoredType(int iType) {

    // Only the three case labels below give a keyword; any other code returns null, so callers
    // must check before concatenating or "null" ends up in the script.
    String strRet = null;

    switch(iType) {
      // 101 gives PACKAGE, 102 gives PROCEDURE and 103 gives FUNCTION, each for use after the
      // header from getCreateSp.
      case 101:
        strRet="PACKAGE";
      break;
      case 102:
        strRet="PROCEDURE";
      break;
      case 103:
        strRet="FUNCTION";
      break;
      // Sets the null that the initialiser already holds, so an unknown code reaches the return
      // unchanged.
      default:
        strRet=null;
      break;
    }

    return(strRet);
  }

    /**
    * Returns create header for SP
    */
  public final String getCreateSp() {
    // Returns "CREATE OR REPLACE", so generated procedures and packages overwrite an existing
    // object of the same name instead of failing.
    return(STR_CREATE_OR_REPLACE);
  }

  /**
   * Returns create header for VIEW
   */
  public final String getCreateView() {
    // FORCE lets Oracle create the view even when its base tables or referenced objects do not
    // exist yet, so view scripts need not run after the tables.
    return("CREATE OR REPLACE FORCE");
  }

  /**
   * Returns Primary Key clause to create param index.
   */
  public final String getPkIndexClause() {
    // Returns "USING INDEX", which follows a primary key clause so the named index is used for the
    // constraint.
    return(STR_IDX_CLAUSE);
  }

  /**
   * Returns the Database script schema role name,
   * to be used in grant script (optional).
   */
  public final String getSchemaRole() {
    // In SQL*Plus a single period ends a substitution variable name, so with DATABASE set to SALES
    // this becomes CEA_SALES_ROLE.
    return("CEA_&&DATABASE._ROLE");
  }

  /**
   * Returns the generic schema name,
   * to be used for all database objects in database script.
   */
  public final String getGenericSchemaName() {
    // The first period ends the variable name and the second stays, so with DATABASE set to SALES
    // a following "Orders" resolves to SALES.Orders.
    return("&&DATABASE..");
  }

  /**
   * Returns string containing a SQL RETURN clause to return a value
   * from some sort of SP.
   */
  public final String getReturn(String strReturn) {
    // Example: getReturn("v_id") gives "RETURN v_id"; the argument is inserted without a trailing
    // semicolon.
    return(STR_RETURN+" "+strReturn);
  }

  /**
   * Returns string containing a SQL DECLARE clause.
   */
  public final String getLocalDeclare() {
    // Returns the same constant the guard builders append after their opening execute immediate
    // quote.
    return(STR_DECLARE);
  }

  /**
   * Returns string containing a SQL local seperator declares
   */
  public final String getLocalSeperator() {
    // Goes between local declarations, each of which must end with a semicolon in PL/SQL.
    return(STR_SEPERATOR);
  }

  /**
   * Returns string containing a SQL BEGIN clause of stored procedure
   */
  public final String getBegin() {
    return(STR_BEGIN);
  }

  /**
   * Returns string containing a SQL END clause of stored procedure
   */
  public final String getEnd() {
    // Includes the terminating semicolon and a trailing space; getProgramEnd returns the same
    // text.
    return(STR_END);
  }

  /**
   * Returns string containing a SQL ENDIF clause
   */
  public final String getEndIf() {
    // Lowercase form that closes a PL/SQL if; endIf() builds its own closing text instead of using
    // this constant.
    return(STR_ENDIF);
  }

  /**
   * Returns string containing a SQL end statement clause
   */
  public final String getEndStmt() {
    return(STR_END_STMT);
  }

  /**
   * Returns string containg the start of a comment line
   */
  public String getComment() {
    // Unlike the other getters this one is not final, so a subclass can change the comment prefix.
    return(STR_COMMENT);
  }

  /**
   * Returns if index exists (optionally check if not exists)
   */
    public String ifIndexExists(String strIndex, boolean bExists) {

        // try by looking up in table dictionary directly

        String strIf;
        // With bExists true the appended statement runs only when the index is found, for example
        // a drop; with false it runs only when no index has that name, for example a create.
        if (bExists)
            strIf = " if ( icount > 0) then";
        else
            strIf = " if ( icount = 0) then";

        // Example: ifIndexExists("ix_a", false) yields a block that counts rows of all_indexes
        // where index_name equals upper('ix_a'), then "if ( icount = 0) then", then "execute
        // immediate '" with the literal left open. upper is needed because Oracle stores unquoted
        // names in uppercase. all_indexes covers every schema the session can see, so an index of
        // that name in another schema also counts.
        String strRet =
        "DECLARE"+STR_NEWLINE+
        " icount number(1);"+STR_NEWLINE+
        "BEGIN"+STR_NEWLINE +
        " select count(*) "+STR_NEWLINE +
        " into icount "+STR_NEWLINE +
        " from all_indexes "+STR_NEWLINE +
        " where index_name=upper('"+strIndex+"');"+STR_NEWLINE+
        strIf+STR_NEWLINE+
        "execute immediate '"+
        STR_DECLARE;

        // The returned text is not valid PL/SQL on its own; endIf() must follow the appended
        // statement to close the quote, the if and the block.
        return(strRet);
    }

  /**
   * Returns if PK constraint exists (optionally check if not exists)
   */
  public String ifPKConstraintExists(String strConstraint, boolean bExists) {

    // try by looking up in table dictionary directly

    String strIf;
    // Same choice as in ifIndexExists: true guards a statement that needs the constraint, false
    // guards one that must not find it.
    if (bExists)
      strIf = " if ( icount > 0) then";
    else
      strIf = " if ( icount = 0) then";

    // constraint_type 'P' limits the count to primary key constraints, so a unique or foreign key
    // constraint with the same name does not satisfy the test.
    String strRet =
      "DECLARE"+STR_NEWLINE+
      " icount number(1);"+STR_NEWLINE+
      "BEGIN"+STR_NEWLINE +
      " select count(*) "+STR_NEWLINE +
      " into icount "+STR_NEWLINE +
      " from all_constraints "+STR_NEWLINE +
      " where constraint_name=upper('"+strConstraint+"')"+STR_NEWLINE+
      " and constraint_type='P';"+STR_NEWLINE+
      strIf+STR_NEWLINE +
      "execute immediate '"+
      STR_DECLARE;

    return(strRet);
  }

  /**
   * Returns if FK constraint exists (optionally check if not exists)
   */
  public String ifFKConstraintExists(String strConstraint, boolean bExists) {

    // try by looking up in table dictionary directly

    String strIf;
    // Same choice as in ifIndexExists: true guards a statement that needs the constraint, false
    // guards one that must not find it.
    if (bExists)
      strIf = " if ( icount > 0) then";
    else
      strIf = " if ( icount = 0) then";

    // constraint_type 'R' is Oracle's code for referential (foreign key) constraints; the rest of
    // the block matches ifPKConstraintExists.
    String strRet =
      "DECLARE"+STR_NEWLINE+
      " icount number(1);"+STR_NEWLINE+
      "BEGIN"+STR_NEWLINE +
      " select count(*) "+STR_NEWLINE +
      " into icount "+STR_NEWLINE +
      " from all_constraints "+STR_NEWLINE +
      " where constraint_name=upper('"+strConstraint+"')"+STR_NEWLINE+
      " and constraint_type='R';"+STR_NEWLINE+
      strIf+STR_NEWLINE +
      "execute immediate '"+
      STR_DECLARE;

    return(strRet);
  }

  /**
   * Returns if record in table of given primary key data values exists
   * (optionally check if not exists)
   */
  public String ifRecordExists(String strFullTable, String strPKcolumns,
                               String strData, boolean bExists) {

    // Adds the DECLARE of icount and the BEGIN around ifRecordExistsNoDeclare but no closing END,
    // so the caller must still end the if and the block.
    String strRet =
      "DECLARE"+STR_NEWLINE+
      " icount number(1);"+STR_NEWLINE+
      "BEGIN"+STR_NEWLINE+
      ifRecordExistsNoDeclare(strFullTable, strPKcolumns, strData, bExists);

    // Use the NoDeclare variant instead when an enclosing block already declares icount, since a
    // second declaration would start a new block.
    return(strRet);
  }

  /**
   * Returns if record in table of given primary key data values exists
   * (optionally check if not exists) - WITHOUT BLOCK STATEMENT FOR NESTED use
   */
  public String ifRecordExistsNoDeclare(String strFullTable, String strPKcolumns,
                               String strData, boolean bExists) {

    // The leading space separates the table name line from the first "where" keyword.
    String strWhereClause = " ";
    String strSeperator   = "where ";

    // Columns and values are matched by position; the nth column is compared with the nth value.
    StringTokenizer stCols = new StringTokenizer(strPKcolumns, ",");
    StringTokenizer stData = new StringTokenizer(strData, ",");

    // Only the column list drives the loop. If there are fewer values than columns, nextToken
    // throws NoSuchElementException; extra values are ignored. Empty tokens between consecutive
    // commas are skipped, and a value that contains a comma is split in two. With no columns there
    // is no where clause, and the whole table is counted.
    while (stCols.hasMoreTokens()) {

      // Example: columns "A,B" and data "1,'x'" build " where A=1" and " and B='x'", each on its
      // own line; values are copied verbatim, so strings must carry their own quotes.
      strWhereClause = strWhereClause+strSeperator + stCols.nextToken() +
                       "=" + stData.nextToken() +
                       STR_NEWLINE;
      // Only the first pair gets "where"; every later pair is joined with "and".
      strSeperator=" and ";
    }

    String strIf;
    if (bExists)
      strIf = "if ( icount > 0) then";
    else
      strIf = "if ( icount = 0) then";

    // Unlike the index and constraint guards, this text opens no execute immediate literal, so the
    // caller appends plain PL/SQL statements after "then".
    String strRet =
      " select count(*) "+STR_NEWLINE+
      " into icount "+STR_NEWLINE +
      " from "+strFullTable+" "+STR_NEWLINE +
      strWhereClause+";"+STR_NEWLINE +
      strIf+STR_NEWLINE +
      STR_DECLARE;

    return(strRet);
  }

  /** (Optional) Returns end if clause when using Ifexists() methods */
  public String endIf() {

    // Closes the literal opened by "execute immediate '", ends the if and ends the anonymous
    // block, which matches the text left open by the three dictionary guards.
    String strRet =
      "';"+STR_NEWLINE+
      "end if;"+STR_NEWLINE+
      "END; ";

    return(strRet);
  }

  /** Line separator used by checkForSliding */
  private final static String EOL = System.getProperty("line.separator");

   /**
    * Example: checkForSliding("EVENTS") yields a block that runs "truncate table
    * &&DATABASE..EVENTS" through execute immediate only when the first script argument is 0. Lines
    * are ended with the platform line separator EOL, not STR_NEWLINE. The argument must fit
    * number(1), a single digit.
    */
   public String checkForSliding(String strTable){
        // In SQL*Plus, &&1 is replaced by the first script argument. The table is truncated
        // only when that argument is 0.
        String testForSlidingPrefix = "DECLARE sliding number(1) := &&1 ;"+EOL +
                                      "BEGIN"+EOL +
                                      "  if (sliding = 0) then"+EOL +
                                      "    execute immediate '";
        // Closes the quoted statement, the if and the block in that order, mirroring the three
        // openings in the prefix.
        String testForSlidingPostfix = "';" +EOL +
                                      "  end if;" +EOL +
                                      "END;";

        StringBuffer slidingStatement = new StringBuffer();
        slidingStatement.append(testForSlidingPrefix);
        // The statement goes inside a string literal, so the table name must not contain a single
        // quote.
        slidingStatement.append("truncate table " + getGenericSchemaName() + strTable);
        slidingStatement.append(testForSlidingPostfix);

        return (slidingStatement.toString());
   }

  /** Returns cascade delete on PK clause for DML */
  public String getCascadeDeleteClause() {
    // Appended to a foreign key definition so that deleting the parent row also deletes
    // referencing rows.
    return " on delete cascade";
  }

  /** Returns string for a 'delete from' statement */
  public String getDelete(String strFullTable, String strPKcolumns, String strData) {

    // The two-space indent and the "  and " separator differ from ifRecordExistsNoDeclare, but the
    // pairing rules are the same.
    String strWhereClause="  ";
    String strSeperator   = "where ";

    StringTokenizer stCols = new StringTokenizer(strPKcolumns, ",");
    StringTokenizer stData = new StringTokenizer(strData, ",");

    // Same positional pairing as in ifRecordExistsNoDeclare: too few values throws
    // NoSuchElementException, extra values are ignored, and an empty key list leaves no where
    // clause, so every row is deleted.
    while (stCols.hasMoreTokens()) {

      strWhereClause = strWhereClause+strSeperator + stCols.nextToken() +
                       "=" + stData.nextToken() +
                       STR_NEWLINE;
      strSeperator="  and ";
    }

    // Oracle accepts "delete table" without FROM. Example: getDelete("S.T","A,B","1,'x'") gives "
    // delete S.T", "  where A=1", "  and B='x'" and then ";", each followed by STR_NEWLINE.
    String strRet ="  delete "+strFullTable+
      STR_NEWLINE+strWhereClause+";"+
      STR_NEWLINE;

    return(strRet);
  }

  /** Returns string for a 'insert into' statement */
  public String getInsert(String strFullTable, String strColumns, String strData) {

    // Neither list is split or checked; both are placed verbatim between the parentheses, so their
    // counts must match for Oracle to accept the statement.
    String strRet = "insert into "+strFullTable+"("+strColumns+")"+
                    " values ("+strData+");";

    return(strRet);
  }

  /**
   * Returns string for a 'update' statement in oracle syntax.
   */
  public String getUpdate(String strFullTable, String strKey, String strKeyData,
                          String strColumns, String strColumnsData) {


      // Both clauses start with two spaces so each keyword lines up under "update".
      String strWhereClause="  ";
      String strSetClause="  ";
      String strSeperator   = "where ";

      StringTokenizer stKey     = new StringTokenizer(strKey, ",");
      StringTokenizer stKeyData = new StringTokenizer(strKeyData, ",");

      // The where clause is built first from the key lists with the same pairing rules as
      // getDelete; an empty key list updates every row.
      while (stKey.hasMoreTokens()) {

          strWhereClause = strWhereClause+strSeperator + stKey.nextToken() +
                       "=" + stKeyData.nextToken() +
                       STR_NEWLINE;
          strSeperator="  and ";
      }

      // build set clause

      strSeperator   = "set ";

      StringTokenizer stCols     = new StringTokenizer(strColumns, ",");
      StringTokenizer stColsData = new StringTokenizer(strColumnsData, ",");

      // Set pairs follow the same positional pairing; a data value containing a comma is split and
      // shifts every later pair.
      while (stCols.hasMoreTokens()) {

          strSetClause = strSetClause+strSeperator + stCols.nextToken() +
                       "=" + stColsData.nextToken() +
                       STR_NEWLINE;
          // The comma goes at the start of each later line, so the first pair gets "set" and each
          // later pair gets "  , ".
          strSeperator="  , ";
      }

      // Example: getUpdate("T","ID","7","NAME,QTY","'a',3") gives "  update T", "  set NAME='a'",
      // "  , QTY=3", "  where ID=7" and then ";". The set clause precedes the where clause as SQL
      // requires.
      String strRet ="  update "+strFullTable+
        STR_NEWLINE+strSetClause+
        strWhereClause+";"+
        STR_NEWLINE;

      return(strRet);
  }

  /**
   * Returns Oracle stored procedure for inserting/updating properties
   * for instances (both sys as audit platform instances).
   * All instances of the given platform are altered.
   */
  public String getInsertUpdatePropInstanceProc() {
      String strRet = "";

      // The text starts with "procedure" and not a CREATE header, so it compiles only inside an
      // enclosing declaration such as a package body. For each instance row found through the
      // first cursor it counts Properties rows with class 15, the handler and that instance. If
      // none exist it inserts one, if exactly one exists it updates name and scope and also value
      // when p_overwrite is true, and if there are more it deletes them all and inserts one. A
      // DUP_VAL_ON_INDEX raised in that step deletes the row matching the name instead and inserts
      // again. The second loop repeats the same logic for audit instances with class 18. icount is
      // number(1), so a count above 9 raises a PL/SQL error.
      strRet = "-- "+STR_NEWLINE+
               "-- "+"BEGIN of procedure insertUpdatePropInstance()"+STR_NEWLINE+
               "-- "+STR_NEWLINE+
               "procedure insertUpdatePropInstance"+STR_NEWLINE+
               "("+STR_NEWLINE+
               "    p_pltf      in number "+STR_NEWLINE+
               "  , p_handler   in varchar2"+STR_NEWLINE+
               "  , p_name      in varchar2"+STR_NEWLINE+
               "  , p_value     in varchar2"+STR_NEWLINE+
               "  , p_scope     in number"+STR_NEWLINE+
               "  , p_overwrite in boolean"+STR_NEWLINE+
               ")"+STR_NEWLINE+
               "as"+STR_NEWLINE+
               "  icount number(1);"+STR_NEWLINE+""+STR_NEWLINE+
               "  CURSOR c_SysPltfInst(p_pltf number)"+STR_NEWLINE+
               "  IS"+STR_NEWLINE+
               "    select spli.SysPltfInstIX"+STR_NEWLINE+
               "    from   &&DATABASE..SysPlatformInstance spli"+STR_NEWLINE+
               "    where  spli.SysPltfIX = p_pltf"+STR_NEWLINE+
               "  ;"+STR_NEWLINE+
               "  r_SysPltfInst  c_SysPltfInst%ROWTYPE;"+STR_NEWLINE+""+STR_NEWLINE+
               "  CURSOR c_AudPltfInst(p_pltf number)"+STR_NEWLINE+
               "  IS"+STR_NEWLINE+
               "    select apli.AudPltfInstIX"+STR_NEWLINE+
               "    from   &&DATABASE..AuditPlatformInstance apli"+STR_NEWLINE+
               "    ,      &&DATABASE..SysPlatformInstance   spli"+STR_NEWLINE+
               "    where  apli.SysPltfInstIX = spli.SysPltfInstIX"+STR_NEWLINE+
               "    and    spli.SysPltfIX = p_pltf"+STR_NEWLINE+
               "  ;"+STR_NEWLINE+
               "  r_AudPltfInst c_AudPltfInst%ROWTYPE;"+STR_NEWLINE+""+STR_NEWLINE+
               "begin"+STR_NEWLINE+""+STR_NEWLINE+
               "  OPEN c_SysPltfInst(p_pltf);"+STR_NEWLINE+
               "  LOOP"+STR_NEWLINE+
               "    FETCH c_SysPltfInst INTO r_SysPltfInst;"+STR_NEWLINE+
               "    EXIT WHEN c_SysPltfInst%NOTFOUND; -- no instances found"+STR_NEWLINE+""+STR_NEWLINE +
               "    -- check if property for instance already exist"+STR_NEWLINE+
               "    select count(*)"+STR_NEWLINE +
               "    into icount"+STR_NEWLINE +
               "    from &&DATABASE..Properties"+STR_NEWLINE+
               "    where  classix = 15"+STR_NEWLINE +
               "    and    handle  = p_handler"+STR_NEWLINE+
               "    and    ix = r_SysPltfInst.SysPltfInstIX;"+STR_NEWLINE+""+STR_NEWLINE+
               "    begin"+STR_NEWLINE+
               "      if ( icount = 0) "+STR_NEWLINE +
               "      then"+STR_NEWLINE+
               "        -- insert record"+STR_NEWLINE+
               "        insert into &&DATABASE..Properties(classix, ix, name, value, type, scope, handle)"+STR_NEWLINE +
               "        values (15, r_SysPltfInst.SysPltfInstIX, p_name, p_value, 6, p_scope, p_handler);"+STR_NEWLINE +
               "  "+STR_NEWLINE +
               "        -- ! insert can fail when classix ix NAME (==PK) is not unique !"+STR_NEWLINE +
               "  "+STR_NEWLINE +
               "      elsif ( icount = 1 )"+STR_NEWLINE +
               "      then "+STR_NEWLINE+
               "        -- update record"+STR_NEWLINE+
               "        if (p_overwrite) -- overwrite 'value'"+STR_NEWLINE+
               "        then "+STR_NEWLINE+
               "          update &&DATABASE..Properties"+STR_NEWLINE+
               "          set    value = p_value"+STR_NEWLINE+
               "          ,      name  = p_name"+STR_NEWLINE+
               "          ,      scope = p_scope"+STR_NEWLINE+
               "          where  classix = 15"+STR_NEWLINE +
               "          and    handle  = p_handler"+STR_NEWLINE +
               "          and    ix = r_SysPltfInst.SysPltfInstIX;      "+STR_NEWLINE+
               "        else"+STR_NEWLINE +
               "          update &&DATABASE..Properties"+STR_NEWLINE+
               "          set    name  = p_name"+STR_NEWLINE +
               "          ,      scope = p_scope"+STR_NEWLINE+
               "          where  classix = 15"+STR_NEWLINE +
               "          and    handle  = p_handler"+STR_NEWLINE +
               "          and    ix = r_SysPltfInst.SysPltfInstIX; "+STR_NEWLINE+
               "        end if;"+STR_NEWLINE+
               "      else"+STR_NEWLINE+
               "        -- conflict situation: property attr with same handle with different name's."+STR_NEWLINE+
               "        -- Which to keep ?  Delete all and insert new ?"+STR_NEWLINE+
               "        delete &&DATABASE..Properties"+STR_NEWLINE+
               "        where  classix = 15"+STR_NEWLINE +
               "        and    handle  = p_handler"+STR_NEWLINE +
               "        and    ix = r_SysPltfInst.SysPltfInstIX;"+STR_NEWLINE+""+STR_NEWLINE+
               "        insert into &&DATABASE..Properties(classix, ix, name, value, type, scope, handle)"+STR_NEWLINE+
               "        values (15, r_SysPltfInst.SysPltfInstIX, p_name, p_value, 6, p_scope, p_handler);"+STR_NEWLINE +
               "      end if;"+STR_NEWLINE+
               "    exception"+STR_NEWLINE+
               "      when DUP_VAL_ON_INDEX"+STR_NEWLINE+
               "      then"+STR_NEWLINE+
               "        delete &&DATABASE..Properties"+STR_NEWLINE+
               "        where  classix = 15"+STR_NEWLINE +
               "        and    name  = p_name"+STR_NEWLINE+
               "        and    ix = r_SysPltfInst.SysPltfInstIX;"+STR_NEWLINE+""+STR_NEWLINE+
               "        insert into &&DATABASE..Properties(classix, ix, name, value, type, scope, handle)"+STR_NEWLINE +
               "        values (15, r_SysPltfInst.SysPltfInstIX, p_name, p_value, 6, p_scope, p_handler);"+STR_NEWLINE +
               "    end;"+STR_NEWLINE+
               "  END LOOP;"+STR_NEWLINE+
               "  CLOSE c_SysPltfInst;"+STR_NEWLINE+""+STR_NEWLINE+""+STR_NEWLINE+
               "-- "+"as above same for audplatform instances"+STR_NEWLINE +
               "-- "+STR_NEWLINE+
               "  OPEN c_AudPltfInst(p_pltf);"+STR_NEWLINE+
               "  LOOP"+STR_NEWLINE+
               "    FETCH c_AudPltfInst INTO r_AudPltfInst;"+STR_NEWLINE+
               "    EXIT WHEN c_AudPltfInst%NOTFOUND; -- no instances found"+STR_NEWLINE+""+STR_NEWLINE +
               "    -- check if property for instance already exist"+STR_NEWLINE+
               "    select count(*)"+STR_NEWLINE +
               "    into icount"+STR_NEWLINE +
               "    from &&DATABASE..Properties"+STR_NEWLINE+
               "    where  classix = 18"+STR_NEWLINE +
               "    and    handle  = p_handler"+STR_NEWLINE+
               "    and    ix = r_AudPltfInst.AudPltfInstIX;"+STR_NEWLINE+""+STR_NEWLINE+
               "    begin"+STR_NEWLINE+
               "      if ( icount = 0) "+STR_NEWLINE +
               "      then"+STR_NEWLINE+
               "        -- insert record"+STR_NEWLINE+
               "        insert into &&DATABASE..Properties(classix, ix, name, value, type, scope, handle)"+STR_NEWLINE +
               "        values (18, r_AudPltfInst.AudPltfInstIX, p_name, p_value, 6, p_scope, p_handler);"+STR_NEWLINE +
               "  "+STR_NEWLINE +
               "        -- ! insert can fail when classix ix NAME is not unique !"+STR_NEWLINE +
               "  "+STR_NEWLINE +
               "      elsif ( icount = 1 )"+STR_NEWLINE +
               "      then"+STR_NEWLINE+
               "        -- update record"+STR_NEWLINE+
               "        if (p_overwrite) -- overwrite 'value' "+STR_NEWLINE+
               "        then "+STR_NEWLINE+
               "          update &&DATABASE..Properties"+STR_NEWLINE+
               "          set    value = p_value"+STR_NEWLINE+
               "          ,      name  = p_name"+STR_NEWLINE+
               "          ,      scope = p_scope"+STR_NEWLINE+
               "          where  classix = 18"+STR_NEWLINE +
               "          and    handle  = p_handler"+STR_NEWLINE +
               "          and    ix = r_AudPltfInst.AudPltfInstIX;      "+STR_NEWLINE+
               "        else"+STR_NEWLINE +
               "          update &&DATABASE..Properties"+STR_NEWLINE+
               "          set    name  = p_name"+STR_NEWLINE +
               "          ,      scope = p_scope"+STR_NEWLINE+
               "          where  classix = 18"+STR_NEWLINE +
               "          and    handle  = p_handler"+STR_NEWLINE +
               "          and    ix = r_AudPltfInst.AudPltfInstIX;             "+STR_NEWLINE+
               "        end if;"+STR_NEWLINE+
               "      else"+STR_NEWLINE+
               "        -- conflict situation: property attr with same handle with different name's."+STR_NEWLINE+
               "        -- Which to keep ?  Delete all and insert new ?"+STR_NEWLINE+
               "        delete &&DATABASE..Properties"+STR_NEWLINE+
               "        where  classix = 18"+STR_NEWLINE +
               "        and    handle  = p_handler"+STR_NEWLINE +
               "        and    ix = r_AudPltfInst.AudPltfInstIX;"+STR_NEWLINE+""+STR_NEWLINE+
               "        insert into &&DATABASE..Properties(classix, ix, name, value, type, scope, handle)"+STR_NEWLINE+
               "        values (18, r_AudPltfInst.AudPltfInstIX, p_name, p_value, 6, p_scope, p_handler);"+STR_NEWLINE +
               "      end if;"+STR_NEWLINE+
               "    exception"+STR_NEWLINE+
               "      when DUP_VAL_ON_INDEX"+STR_NEWLINE+
               "      then"+STR_NEWLINE+
               "        delete &&DATABASE..Properties"+STR_NEWLINE+
               "        where  classix = 18"+STR_NEWLINE +
               "        and    name  = p_name"+STR_NEWLINE+
               "        and    ix = r_AudPltfInst.AudPltfInstIX;"+STR_NEWLINE+""+STR_NEWLINE+
               "        insert into &&DATABASE..Properties(classix, ix, name, value, type, scope, handle)"+STR_NEWLINE +
               "        values (18, r_AudPltfInst.AudPltfInstIX, p_name, p_value, 6, p_scope, p_handler);"+STR_NEWLINE +
               "    end;"+STR_NEWLINE+
               "  END LOOP;"+STR_NEWLINE+
               "  CLOSE c_AudPltfInst;"+STR_NEWLINE+
               "end;"+STR_NEWLINE+
               "-- "+STR_NEWLINE+
               "-- "+"END of procedure insertUpdatePropInstance()"+STR_NEWLINE +
               "-- "+STR_NEWLINE;
      // The procedure ends with a comment line, so the caller supplies any separator needed before
      // the next package member.
      return(strRet);
  }

  /**
   * Returns Oracle stored procedure for deleting instances from
   * property table (both sys as audit platform instances).
   * All instances of the given platform are deleted.
   */
  public String getDeletePropInstanceProc() {
      String strRet = "";

      // Like the insert/update procedure, this starts with "procedure" and needs an enclosing
      // package body. It runs two set-based deletes: class 15 rows of the handler for the
      // platform's system instances, then class 18 rows for the audit instances joined through
      // SysPlatformInstance. With no matching instances, both deletes remove nothing.
      strRet = "-- "+STR_NEWLINE+
               "-- "+"BEGIN of procedure deletePropInstance()"+STR_NEWLINE+
               "-- "+STR_NEWLINE+
               "procedure deletePropInstance"+STR_NEWLINE+
               "("+STR_NEWLINE+
               "    p_pltf      in number"+STR_NEWLINE+
               "  , p_handler   in varchar2"+STR_NEWLINE+
               ")"+STR_NEWLINE+
               "as"+STR_NEWLINE+
               "begin"+STR_NEWLINE+
               "   delete &&DATABASE..Properties prop"+STR_NEWLINE+
               "   where  prop.classix = 15"+STR_NEWLINE+
               "   and    prop.handle  = p_handler"+STR_NEWLINE+
               "   and    prop.ix in ( select spli.SysPltfInstIX"+STR_NEWLINE+
               "                       from &&DATABASE..SysPlatformInstance spli"+STR_NEWLINE+
               "                       where spli.SysPltfIX = p_pltf"+STR_NEWLINE+
               "                     );"+STR_NEWLINE+
               ""+STR_NEWLINE+
               "   delete &&DATABASE..Properties prop"+STR_NEWLINE+
               "   where  prop.classix = 18"+STR_NEWLINE+
               "   and    prop.handle  = p_handler"+STR_NEWLINE+
               "   and    prop.ix in ( select apli.AudPltfInstIX"+STR_NEWLINE+
               "                       from &&DATABASE..AuditPlatformInstance apli"+STR_NEWLINE+
               "                       ,    &&DATABASE..SysPlatformInstance   spli"+STR_NEWLINE+
               "                       where apli.SysPltfInstIX = spli.SysPltfInstIX"+STR_NEWLINE+
               "                       and   spli.SysPltfIX = p_pltf"+STR_NEWLINE+
               "                     );"+STR_NEWLINE+
               "end;"+STR_NEWLINE+
               "-- "+STR_NEWLINE+
               "-- "+"END of procedure deletePropInstanceProc()"+STR_NEWLINE +
               "-- "+STR_NEWLINE;
      return(strRet);
  }

  /**
   * Returns no tablespace clause, so generated tables go to the owner's default tablespace.
   */
  public String getTablespace() { return ""; }
  /**
   * Returns the object type text unchanged; Oracle needs no mapping here.
   */
  public String getSpType(String sObject) { return sObject; }
  /**
   * PL/SQL procedure headers end with AS before the declarations and body.
   */
  public String getProcHeader() { return "AS"; }
  public String getProgramBegin() { return STR_BEGIN; }
  public String getProgramEnd() { return STR_END; }
  /**
   * These pass-through methods return the statement or body unchanged and ignore the name and the
   * replace or flush flags, because Oracle output needs no wrapper around tables, views or
   * procedures.
   */
  public String doTable(String sName, String sStmt, boolean bReplace) { return sStmt; }
  public String doViewBody(String sBody) { return sBody; }
  public String doProcBody(String sBody) { return sBody; }
  public String doView(String sName, String sStmt, boolean bFlush) { return sStmt; }
  public String doProc(String sName, String sStmt, boolean bFlush) { return sStmt; }

  /** The statement runs through execute immediate, so its quotes are doubled. */
  public String doIndex(String sName, String sStmt, boolean bExists, boolean bNoConfirm) {
    return ifIndexExists(sName, bExists) + sStmt.replaceAll("'", "''") + endIf();
  }
  public String doPrimaryKey(String sName, String sStmt, boolean bExists, boolean bNoConfirm) {
    // Wraps the primary key statement in the all_constraints check for type 'P'; quotes are
    // doubled as in doIndex, and bNoConfirm is not used.
    return ifPKConstraintExists(sName, bExists) + sStmt.replaceAll("'", "''") + endIf();
  }
  public String doForeignKey(String sName, String sStmt, boolean bExists, boolean bNoConfirm) {
    // Wraps the foreign key statement in the all_constraints check for type 'R'; quotes are
    // doubled as in doIndex, and bNoConfirm is not used.
    return ifFKConstraintExists(sName, bExists) + sStmt.replaceAll("'", "''") + endIf();
  }

}
