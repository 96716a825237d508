/*
 * Supplies the DB2 dialect of the ExtRdbms script-building contract: every method returns a
 * fragment of SQL script text, and the class keeps no instance state. Simple getters hand back
 * fixed keywords and substitution-variable prefixes. The do... methods wrap DDL so that re-running
 * a script tolerates objects that already exist: views and procedures are first dropped through
 * EXECUTE_SQL_IGNORE_ERR, while indexes and keys go through one dynamic-SQL template that accepts
 * a single extra sqlcode. The record helpers turn parallel comma lists of columns and values into
 * WHERE and SET clauses for SELECT, DELETE and UPDATE text.
 */
package nl.cyrofen.cea.gem;

import java.util.StringTokenizer;

import nl.cyrofen.rdbms.Db2;

public class ExtDb2 extends Db2 implements ExtRdbms {

	private static final String STR_DECLARE = "BEGIN ATOMIC ";
	private static final String STR_SEPERATOR = "; ";
	private static final String STR_BEGIN = "BEGIN";
	private static final String STR_END = "END";
	private static final String STR_ENDIF = "END IF; ";
	private static final String STR_CREATE = "CREATE";
	private static final String STR_IDX_CLAUSE = "";
	private static final String STR_END_STMT = "";
	private static final String STR_COMMENT = "-- ";
	private static final String STR_CALL = "CALL ";
	private static final String STR_SET_SCHEMA = "SET SCHEMA = ";
	private static final String STR_CEAROOT = "&&CEAROOT.";
	private static final String STR_PROCHEADER = "RESULT SETS 1 LANGUAGE SQL";
	private static final String STR_EXEC = "EXECUTE_SQL";
	private static final String STR_EXEC_NO_ERR = "EXECUTE_SQL_IGNORE_ERR";
	private static final String STR_TRUE = "1";
	private static final String STR_FALSE = "0";


	// The length of a SQL statement as it is passed to the EXECUTE_SQL procedures
	private static final int I_EXEC_LEN = 10 * 1024;


	/**
	 * @see ExtRdbms
	 */
	public final String getStoredType(int iType) throws GemException {
		// Asking for a package throws, because DB2 has none here; any type code other than the
		// three listed returns null, so callers must handle null.
		switch (iType) {
			case INT_TYPE_PACKAGE:		throw new GemException("Db2 does not support packages ");
			case INT_TYPE_PROCEDURE:	return "PROCEDURE";
			case INT_TYPE_FUNCTION:		return "FUNCTION";
			default:	return null;
		}
	}
	public final boolean cutParameterDim() { return false; }
	public final String getCreateSp() { return STR_CREATE; }
	public final String getProcHeader() { return STR_PROCHEADER; }
	public String getSpType(String sObject) { return "PROCEDURE"; }
	public final String getCreateView() { return STR_CREATE; }
	public final String getPkIndexClause() { return STR_IDX_CLAUSE; }
	public final String getSchemaRole() { return null; }
	public final String getGenericSchemaName() { return "&&DATABASE.."; }
	public final String getReturn(String var) { return STR_END_STMT; }
	public final String getDeclare() { return STR_END_STMT; }
	public final String getLocalDeclare() { return STR_DECLARE; }
	public final String getLocalSeperator() { return STR_SEPERATOR; }
	public final String getBlockBegin() { return "BEGIN ATOMIC"; }
	/**
	 * END and the inherited statement terminator each go on their own line, so the terminator
	 * follows the block rather than being placed inside it.
	 */
	public final String getBlockEnd() { return STR_END + STR_NEWLINE + getTerminator() + STR_NEWLINE; }
	public final String getProgramBegin() { return STR_END_STMT; }
	public final String getProgramEnd() { return STR_END_STMT; }
	public final String getEndIf() { return STR_ENDIF; }
	public final String getBegin() { return STR_BEGIN; }
	public final String getEnd() { return STR_END; }
	/** DB2 scripts have no IF: the do... blocks accept the sqlcode of a missing or existing object. */
	public String ifIndexExists(String sName, boolean bExists) { return ""; }
	/**
	 * Like ifIndexExists, these return nothing, and endIf also returns nothing, so no unmatched
	 * END IF is emitted to close them.
	 */
	public String ifPKConstraintExists(String sName, boolean bExists) { return ""; }
	public String ifFKConstraintExists(String sName, boolean bExists) { return ""; }
	public String endIf() { return ""; }
	public final String getEndStmt() { return STR_END_STMT; }
	public String getComment() { return STR_COMMENT; }
	public String getNullBlock() { return STR_END_STMT; }
	public String getCallProc() { return STR_CALL; }
	public String getTablespace() {
		return " IN &&DATABASE." + ExtRdbms.STR_TBS_POSTFIX;
	}

	public String getSetSchema() {
		return STR_SET_SCHEMA + "&&DATABASE.";
	}


	/**
	 * Emits only a SQL comment line, so generated scripts get a marker instead of an ELSE branch.
	 */
	public String getElse() {
		return "  -- Else";
	}

	/**
	 * The table body is returned unchanged; unlike views and procedures, no drop statement is put
	 * in front of it.
	 */
	public String doTable(String sTable, String sBody, boolean bReplace) {
		return sBody;
	}

	public String doViewBody(String sBody) {
		return sBody;
	}

	/**
	 * Wraps the body in BEGIN ATOMIC ... END but adds no terminator, unlike getBlockEnd.
	 */
	public String doProcBody(String sBody) {
		return new
			StringBuffer()
				.append(STR_DECLARE)
				.append(sBody)
				.append(STR_NEWLINE)
				.append(STR_END)
				.toString();
	}

	public String getNewProgram() {
		return new
			StringBuffer()
				.append(STR_END_STMT)
				.append(getProgramEnd())
				.append(STR_NEWLINE)
				.append(getEndStmt())
				.append(STR_NEWLINE)
				.append(getProgramBegin())
				.append(STR_NEWLINE)
				.toString();
	}

	public String getTrue() {
		return STR_TRUE;
	}


	public String getFalse() {
		return STR_FALSE;
	}


	public String getCall() {
		return STR_CALL + "&&DATABASE..";
	}


	/**
	 * Wraps a statement in a DB2 block that executes it as dynamic SQL through the
	 * EXECUTE_SQL_IGNORE_ERR procedure. Any SQL code other than 0 and the accepted code
	 * (iNoOkErrCode if bExists, iOkErrCode otherwise) signals an error. If bNoConfirm is set,
	 * the statement is only executed when parameter &&1. is 0.
	 */
	private String fillDynamicSqlTemplate(boolean bExists,
										  String sStm,
										  boolean bFlush,
										  boolean bNoConfirm,
										  int iOkErrCode, int iNoOkErrCode) {
		// When bFlush is false the result is just a newline and sStm is not emitted at all.
		String sNewBlock=STR_NEWLINE;
		// The generated block runs sStm as dynamic SQL, so an error caught by the procedure is
		// only raised if its code is neither 0 nor the one accepted code. sErrm is cut to 70
		// characters to fit its declared VARCHAR(70), and it holds the sqlcode, a colon and the
		// start of the statement.
		if (bFlush) {
			sNewBlock += new
				StringBuffer()
					.append("BEGIN ATOMIC").append(STR_NEWLINE)
					.append("  DECLARE lSQLCode INT;").append(STR_NEWLINE)
					.append("  DECLARE sErrm VARCHAR(").append(70).append(");").append(STR_NEWLINE)
					.append("  DECLARE execStr VARCHAR(").append(I_EXEC_LEN).append(");").append(STR_NEWLINE)
					.append(bNoConfirm ? new StringBuffer().append("  IF (&&1.=").append(STR_FALSE).append(") THEN ").toString() : STR_END_STMT).append(STR_NEWLINE)
					.append("    SET execStr = '").append(sStm).append("';")
						.append(STR_NEWLINE)
					.append("    CALL ").append(STR_CEAROOT).append(".").append(STR_EXEC_NO_ERR).append("(execStr, lSQLCode);").append(STR_NEWLINE)
					.append("    set sErrm = trim(substr(trim(char(lSQLCode))||':'||execStr,1," + 70+ "));").append(STR_NEWLINE)
					.append("    IF (lSQLCode != 0 AND lSQLCode != ").append((bExists ? iNoOkErrCode : iOkErrCode)).append(") THEN").append(STR_NEWLINE)
					.append("      SIGNAL SQLSTATE 'TCIM0' SET MESSAGE_TEXT = sErrm;").append(STR_NEWLINE)
					.append("    END IF;").append(STR_NEWLINE)
					.append(bNoConfirm ? "  END IF;" : STR_END_STMT).append(STR_NEWLINE)
					.append(bFlush ? STR_END : STR_END_STMT).append(STR_NEWLINE)
					.append(getTerminator()).append(STR_NEWLINE)
					.append("COMMIT").toString();
		}
		return sNewBlock;
	}

	/**
	 * Drops the view while ignoring errors, so a missing view does not stop the script, then
	 * appends the CREATE text in sView. sCmd must be the bare view name, because it is qualified
	 * with the database variable here; bFlush is not read.
	 */
	public String doView(String sCmd, String sView, boolean bFlush) {
		// This panel also implements the block end
		return new
			StringBuffer()
				.append("BEGIN ATOMIC").append(STR_NEWLINE)
				.append("  DECLARE lSQLCode INT;").append(STR_NEWLINE)
				.append(" CALL ").append(STR_CEAROOT).append(".").append(STR_EXEC_NO_ERR)
					.append("('DROP VIEW ").append("&&DATABASE.").append(".").append(sCmd).append("', lSQLCode);")
					.append(STR_NEWLINE)
				.append(STR_END).append(STR_NEWLINE)
				.append(getTerminator()).append(STR_NEWLINE)
				.append(STR_NEWLINE)
				.append(sView).toString();
	}

	/**
	 * This is the same drop-then-create pattern as doView, applied to stored procedures.
	 */
	public String doProc(String sCmd, String sSp, boolean bFlush) {
		// This panel also implements the block end
		return new
			StringBuffer()
				.append("BEGIN ATOMIC").append(STR_NEWLINE)
				.append("  DECLARE lSQLCode INT;").append(STR_NEWLINE)
				.append(" CALL ").append(STR_CEAROOT).append(".").append(STR_EXEC_NO_ERR)
					.append("('DROP PROCEDURE ").append("&&DATABASE.").append(".").append(sCmd).append("', lSQLCode);")
					.append(STR_NEWLINE)
				.append(STR_END).append(STR_NEWLINE)
				.append(getTerminator()).append(STR_NEWLINE)
				.append(STR_NEWLINE)
				.append(sSp).toString();
	}

	/**
	 * The caller's bFlush is passed in the template's bExists position and true as the template's
	 * bFlush. For example, doIndex with bFlush true accepts -204, while bFlush false accepts 605.
	 */
	public String doIndex(String sCmd, String sIdx, boolean bFlush, boolean bNoConfirm) {
		// Format: sqlcode 605 = already exists
		return fillDynamicSqlTemplate(bFlush, sIdx, true, bNoConfirm, 605, -204);
	}

	public String doPrimaryKey(String sCmd, String sPrimaryKey, boolean bFlush, boolean bNoConfirm) {
		// Format: sqlcode -624 = primary key already exists
		return fillDynamicSqlTemplate(bFlush, sPrimaryKey, true, bNoConfirm, -624, -204);
	}

	public String doForeignKey(String sCmd, String sForeignKey, boolean bFlush, boolean bNoConfirm) {
		// Format: sqlcode -601 = Already present
		return fillDynamicSqlTemplate(bFlush, sForeignKey, true, bNoConfirm, -601, -204);
	}

	/**
	 * Pairs the n-th column with the n-th value. The first pair is prefixed by whereStr and every
	 * later pair by prefix. For example, ("WHERE", "AND", "A,B", "1,2") gives "  WHERE A=1", then
	 * "  AND B=2", each ending in a newline. If there are fewer values than columns, nextToken
	 * throws NoSuchElementException, and surplus values are ignored.
	 */
	private String constructWhereSet(String whereStr, String prefix, String sWhereCols, String sWhereVals) {
		String sRet = "  ";
		String sTempWhere = whereStr + " ";
		StringTokenizer stWhereColTokens = new StringTokenizer(sWhereCols, ",");
		StringTokenizer stWhereValTokens = new StringTokenizer(sWhereVals, ",");
		while (stWhereColTokens.hasMoreTokens()) {
			sRet += sTempWhere + stWhereColTokens.nextToken() + "=" + stWhereValTokens.nextToken() + STR_NEWLINE;
			sTempWhere = "  " + prefix + " ";
		}
		return sRet;
	}

	public String ifRecordExists(String sTableName, String sWhereCols, String sWhereVals, boolean bExists) {
		// An empty whereStr is passed because the statement text below already writes WHERE
		// itself.
		String sTempWhere = constructWhereSet("", "AND", sWhereCols, sWhereVals);
		// The result opens an IF that the caller must close with getEndIfRecordExists; bExists
		// selects "> 0" (the row exists) or "= 0" (the row is missing).
		return new
				StringBuffer()
					.append("  DECLARE iCount INT;")
					.append(STR_NEWLINE)
					.append("  SET iCount = (SELECT COUNT(*)")
					.append(STR_NEWLINE)
					.append("                FROM   ").append(sTableName)
					.append(STR_NEWLINE)
					.append("                WHERE  ")
					.append(sTempWhere)
					.append(");")
					.append(STR_NEWLINE)
					.append("  IF ( iCount ")
					.append(bExists ? ">" : "=")
					.append(" 0) THEN ")
					.append(STR_NEWLINE).toString();
		}
		public final String getEndIfRecordExists() { return getEndIf(); }

		/** ifRecordExists without its first line, the DECLARE. */
		public String ifRecordExistsNoDeclare(String sTableName, String sWhereCols, String sWhereVals, boolean bExists) {
			// This suits a block that already declared iCount. The code relies on the DECLARE
			// being the text before the first newline of ifRecordExists.
			String sIf = ifRecordExists(sTableName, sWhereCols, sWhereVals, bExists);
			return sIf.substring(sIf.indexOf(STR_NEWLINE) + STR_NEWLINE.length());
		}

		/**
		 * The table name is passed as a string literal and &&1. as a script parameter; no
		 * terminator is added.
		 */
		public String checkForSliding(String sTableName) {
			return new StringBuffer()
					.append("CALL PUBLIC.truncate_noconst('&&DATABASE.','")
					.append(sTableName)
					.append("', &&1.)")
					.toString();
		}

		public String getCascadeDeleteClause() {
			return " on delete cascade";
		}

		public String getDelete(String sTable, String sWhereCols, String sWhereVals) {
			// Produces, for example, "  DELETE FROM T", then "  WHERE A=1", then "  AND B=2;".
			String sTempWhere = constructWhereSet("WHERE", "AND", sWhereCols, sWhereVals);
			return new StringBuffer()
						.append("  DELETE FROM ").append(sTable)
						.append(STR_NEWLINE)
						.append(sTempWhere)
						.append(";")
						.append(STR_NEWLINE).toString();
		}

		public String getInsert(String sTable, String sColumns, String sValues) {
			return new StringBuffer()
						.append("INSERT INTO ").append(sTable)
						.append("(").append(sColumns).append(")")
						.append(" VALUES (").append(sValues).append(");")
						.append(STR_NEWLINE).toString();
		}

		/**
		 * The SET list uses "," as its prefix, so columns "X,Y" with values "1,2" give "  SET X=1"
		 * then "  , Y=2", followed by the WHERE lines. bMultiple is not read.
		 */
		public String getUpdate(String sTable, String sWhereCols, String sWhereVals, String sSetCols, String sSetVals, boolean bMultiple) {
			String sTempSet = constructWhereSet("SET", ",", sSetCols, sSetVals);
			String sTempWhere = constructWhereSet("WHERE", "AND", sWhereCols, sWhereVals);
			return new
				StringBuffer()
					.append("  UPDATE ").append(sTable)
					.append(STR_NEWLINE)
					.append(sTempSet)
					.append(STR_NEWLINE)
					.append(sTempWhere)
					.append(";")
					.append(STR_NEWLINE).toString();
		}

		public String getUpdate(String sTable, String sWhereCols, String sWhereVals, String sSetCols, String sSetVals) {
			return getUpdate(sTable, sWhereCols, sWhereVals, sSetCols, sSetVals, false);
		}

		/**
		 * Emits only comment lines because the procedure is expected to exist in the database
		 * before the script runs.
		 */
		public String getDeletePropInstanceProc() {
			return new
					StringBuffer()
						.append("-- procedure DeletePropInstanceProc must have already been created")
						.append(STR_NEWLINE)
						.append("-- See script \\sql\\db2\\deletePropInstanceProc.sql")
						.toString();
		}

		public String getInsertUpdatePropInstanceProc() {
			return new
					StringBuffer()
						.append("-- procedure InsertUpdatePropInstanceProc must have already been created")
						.append(STR_NEWLINE)
						.append("-- See script \\sql\\db2\\insertUpdatePropInstanceProc.sql")
						.toString();
		}


		/**
		 * Splits sNewSpec into a data type and a null clause, because DB2 changes the type and the
		 * nullability in separate ALTER statements. For "VARCHAR(20) NOT NULL", the type becomes
		 * "VARCHAR(20) " and the second statement ends in "SET NOT NULL". For "INTEGER NULL", the
		 * second statement ends in "DROP NOT NULL". sOwner is appended directly after sTable with
		 * no separator.
		 */
		public String doAlterTable( String sTable, String sOwner, String sField, String sNewSpec ) {

			String sNullConstraint = "";
			final int INT_N_EXIST = -1;
			int pos = INT_N_EXIST;
			pos = sNewSpec.toUpperCase().indexOf( "NULL" );
			if( pos >= 0 ) { //remove null in order to split
				// "NOT NULL" is searched first so that the NOT stays in the split-off clause;
				// otherwise the cut would fall at NULL and leave NOT in the type.
				pos = sNewSpec.toUpperCase().indexOf( "NOT NULL" );
				pos = ( pos >= 0 ) ? pos : sNewSpec.toUpperCase().indexOf( "NULL" );
				// The null clause is upper-cased, so the startsWith("NOT") test below is
				// case-insensitive; the type part keeps its original case.
				sNullConstraint = sNewSpec.toUpperCase().substring( pos );
				sNewSpec = sNewSpec.substring( 0, pos );
			}

			String sAlter = "ALTER TABLE " + sTable + sOwner + " ALTER " + sField + " SET DATA TYPE " + sNewSpec + STR_NEWLINE;

			// Append null clause
			if ( !sNullConstraint.equals("") ){
				// The terminator ends the type change so that the null change runs as its own
				// statement.
				sAlter += this.getTerminator() + STR_NEWLINE;
				sAlter += "ALTER TABLE " + sTable + sOwner + " ALTER " + sField + ( sNullConstraint.startsWith( "NOT" ) ? " SET " + sNullConstraint : " DROP NOT NULL" ) + STR_NEWLINE;
			}
			return sAlter;
		}
}
