/*
 * Turns each data block of a model into one anonymous SQL block of conditional deletes, inserts
 * and updates, and passes it to the insert handler. visit(GemDb) stores the model in a static
 * field and visits the blocks. visit(GemBlock) opens sqlBlock, declares helper procedures only
 * when some record name asks for them, visits each record and closes the block. visit(GemRecord)
 * appends to the shared sqlBlock, so it needs a block visit in progress and m_gemdb already set.
 * The record name prefix picks the action: del deletes, rec inserts or updates, and any other name
 * adds nothing.
 */
package nl.cyrofen.cea.gem;

import java.util.Iterator;

import nl.cyrofen.util.CSVNameValueList;

public class InsertUpdateVisitor extends AbstractVisitor {
	
	public static final boolean DEBUG = false;
	
	/**
	 * Static, so it is shared by all instances and the last visited model is the one record visits
	 * look tables up in.
	 */
	@SuppressWarnings("unchecked")
	private static GemDb m_gemdb = null;
	
	/**
	 * Accumulates the SQL of the block being built; each block visit resets it and each record
	 * visit appends to it.
	 */
	private String sqlBlock;

	/**
	 * Construct an insert/update visitor from its database server
	 */
	public InsertUpdateVisitor(ExtRdbms dbs) throws GemException {
		super(dbs);
	}

	/**
	 * Construct an insert/update visitor from its database server with queryStorage
	 * qsInsert
	 * 
	 */
	public InsertUpdateVisitor(ExtRdbms dbs, QueryStorage qsInsert)
			throws GemException {
		super(dbs, qsInsert);
	}

	@SuppressWarnings("unchecked")
	public final void visit(GemDb gemdb) throws GemException {
		m_gemdb = gemdb;
		setPrefixType(gemdb.prefixType());
		setPrefixes(d_dbs);
		
		Iterator itBlocks;
		// Visit every block
		itBlocks = gemdb.blocknames();
		while (itBlocks.hasNext()) {
			String strBlock = (String) itBlocks.next();
			GemBlock gemblock = gemdb.getBlock(strBlock);
			gemblock.accept(this);
		}
	}

	@SuppressWarnings("unchecked")
	public final void visit(GemBlock gemblock) throws GemException {

		sqlBlock = d_dbs.getComment() + "START of SQL BLOCK"
				+ ExtRdbms.STR_NEWLINE;

		boolean needDelInstProc = false;
		boolean needInsertUpdateInstProc = false;
		// This first pass only scans names to decide what the DECLARE section needs;
		// String.matches must match the whole name, so recinst1 sets the flag but recinst alone
		// does not.
		for (Iterator itRecordNames = gemblock.recordnames(); itRecordNames.hasNext();) {
			String strRecordName = (String) itRecordNames.next();

			if (!needInsertUpdateInstProc) {
				needInsertUpdateInstProc = strRecordName.matches("^recinst.+");
			}
			if (!needDelInstProc) {
				needDelInstProc = strRecordName.matches("^delinst.+");
			}
		}

		sqlBlock = sqlBlock + "DECLARE" + ExtRdbms.STR_NEWLINE + " icount number(1); "
				+ ExtRdbms.STR_NEWLINE + ExtRdbms.STR_NEWLINE;

		// Declared here because record visits emit calls to insertUpdatePropInstance and
		// deletePropInstance inside the block body.
		if (needInsertUpdateInstProc) {
			sqlBlock = sqlBlock + d_dbs.getInsertUpdatePropInstanceProc()
					+ ExtRdbms.STR_NEWLINE;
		}

		if (needDelInstProc) {
			sqlBlock = sqlBlock + d_dbs.getDeletePropInstanceProc()
					+ ExtRdbms.STR_NEWLINE;
		}

		sqlBlock = sqlBlock + "" + d_dbs.getBegin()
				+ ExtRdbms.STR_NEWLINE;

		boolean emptyBlock = true;
		for (Iterator itRecordNames = gemblock.recordnames(); itRecordNames.hasNext();) {
			emptyBlock = false;
			
			String strRecordName = (String) itRecordNames.next();
			GemRecord record = gemblock.getRecord(strRecordName);
			record.accept(this);
		}

		// a block without records still needs a statement
		if (emptyBlock) {
			sqlBlock = sqlBlock + " NULL;"
					+ ExtRdbms.STR_NEWLINE;

		}

		sqlBlock = sqlBlock + d_dbs.getEnd() + ExtRdbms.STR_NEWLINE
				+ d_dbs.getComment() + "END of SQL BLOCK";

		handleInsertExecute(sqlBlock);

	}

	@SuppressWarnings("unchecked")
	public final void visit(GemRecord gemRecord) throws GemException {
		// add record
		String strRecName = gemRecord.getName();
		String strTable = gemRecord.getTable();
		String strColumnsData = gemRecord.getData();

		GemTable gemtable = m_gemdb.getTable(strTable);
		String strColumns = gemtable.getColumns();
		String strPrimary = gemtable.getPrimaryKey();
		String strWhereKey = gemtable.getWhereKey();

		// Calculate the needed strings
		// SearchKey is either the primary key or a WhereKey (index, but not primary key)
		String strSearchKey = strPrimary;
		String strSearchKeyData = "";
		String strPrimKey = "";
		String strPrimKeyData = "";
		
		CSVNameValueList nvList = new CSVNameValueList(strColumns, strColumnsData, "");
		
		// With a where key, the search uses it and the primary key values are kept for the
		// duplicate fallback; for example, primary key id and where key name give strSearchKey
		// name and strPrimKey id, while with no where key strSearchKey stays id and strPrimKey
		// stays empty.
		if (strWhereKey.length() > 0) {
			strPrimKey = strSearchKey;
			strPrimKeyData = nvList.matchNameStr(strPrimKey);
			strSearchKey = strWhereKey;
		}

		strSearchKeyData = nvList.matchNameStr(strSearchKey);

		// Delete of an record
		String strCreate;
		// Names starting with del, including delinst, take this branch before the rec test.
		if (strRecName.matches("^del.+")) {
			
			strCreate = "" + d_dbs.getComment()
					+ "Delete of Record" + ExtRdbms.STR_NEWLINE 
					+ d_dbs.getDelete(d_strPreTableFull + strTable, strSearchKey, strSearchKeyData) + ExtRdbms.STR_NEWLINE;

			// Only a Properties row also calls deletePropInstance with its ix and handle values, a
			// helper the block declared because the name matched delinst.
			if (strRecName.matches("^delinst.+") && strTable.equalsIgnoreCase("Properties")) {
				strCreate = strCreate + "" + d_dbs.getComment()
						+ ExtRdbms.STR_NEWLINE + d_dbs.getComment()
						+ "Deleting Property Instance" + ExtRdbms.STR_NEWLINE 
						+ "deletePropInstance("+nvList.matchNameStr("ix,handle")+");" + ExtRdbms.STR_NEWLINE + ExtRdbms.STR_NEWLINE;
			}
			sqlBlock = sqlBlock + strCreate;
		}

		// Insert or update of a record
		else if (strRecName.matches("^rec.+")) {

			boolean bvUpdateValue = false;

			// For Properties with a where key, a row found by the where key is deleted before the
			// insert. If the insert raises DUP_VAL_ON_INDEX, the row with the same primary key
			// values is deleted and the insert retried, all inside a nested BEGIN, EXCEPTION, END.
			if (strWhereKey.length() > 0 && strTable.equalsIgnoreCase("Properties")) {
				strCreate = "" + d_dbs.getComment()
						+ ExtRdbms.STR_NEWLINE + d_dbs.getComment()
						+ "Insert or Update Property Definition" + ExtRdbms.STR_NEWLINE 
						+ d_dbs.getBegin() + ExtRdbms.STR_NEWLINE
						+ d_dbs.ifRecordExistsNoDeclare(d_strPreTableFull + strTable, strSearchKey, strSearchKeyData, true)
						+ d_dbs.getDelete(d_strPreTableFull + strTable, strSearchKey, strSearchKeyData)
						+ d_dbs.getEndIf() + ExtRdbms.STR_NEWLINE
						+ d_dbs.getInsert(d_strPreTableFull + strTable, strColumns, strColumnsData) + ExtRdbms.STR_NEWLINE
						+ "EXCEPTION" + ExtRdbms.STR_NEWLINE + "when DUP_VAL_ON_INDEX" + ExtRdbms.STR_NEWLINE
						+ "then" + ExtRdbms.STR_NEWLINE
						+ d_dbs.getDelete(d_strPreTableFull + strTable, strPrimKey, strPrimKeyData)
						+ d_dbs.getInsert(d_strPreTableFull + strTable, strColumns, strColumnsData) + ExtRdbms.STR_NEWLINE
						+ d_dbs.getEnd() + ExtRdbms.STR_NEWLINE;

				// recinstval names pass true as the last argument and other recinst names pass
				// false; a recinst record on another table gets no instance call.
				if (strRecName.matches("^recinst.+")) {
					if (strRecName.matches("^recinstval.+")) {
						bvUpdateValue = true;
					} else {
						bvUpdateValue = false;
					}

					String overwriteValue = bvUpdateValue ? "true" : "false";

					strCreate = strCreate + "" + d_dbs.getComment()
							+ ExtRdbms.STR_NEWLINE + d_dbs.getComment()
							+ "Insert or Update Property Instance" + ExtRdbms.STR_NEWLINE +
							"insertUpdatePropInstance("+nvList.matchNameStr("ix,handle,name,value,scope")+","+overwriteValue+");" + ExtRdbms.STR_NEWLINE + ExtRdbms.STR_NEWLINE;
				}

			} else if (strTable.equalsIgnoreCase("ObjectClass")) {
				// ObjectClass rows get only the conditional insert, with no update branch.
				strCreate = "" + d_dbs.getComment() + ExtRdbms.STR_NEWLINE
						+ d_dbs.getComment() + "Insert record"
						+ ExtRdbms.STR_NEWLINE
						+ d_dbs.ifRecordExistsNoDeclare(d_strPreTableFull + strTable,
								strSearchKey, strSearchKeyData, false)
						+ d_dbs.getInsert(d_strPreTableFull + strTable, strColumns,
								strColumnsData) + ExtRdbms.STR_NEWLINE
						+ d_dbs.getEndIf() + ExtRdbms.STR_NEWLINE;
			} else {
				// Other tables place the insert under the existence condition and the update by
				// search key in its else branch.
				strCreate = "" + d_dbs.getComment() + ExtRdbms.STR_NEWLINE
						+ d_dbs.getComment() + "Insert or Update record"
						+ ExtRdbms.STR_NEWLINE
						+ d_dbs.ifRecordExistsNoDeclare(d_strPreTableFull + strTable,
								strSearchKey, strSearchKeyData, false)
						+ d_dbs.getInsert(d_strPreTableFull + strTable, strColumns,
								strColumnsData)
						+ ExtRdbms.STR_NEWLINE
						+ "else"
						+ ExtRdbms.STR_NEWLINE
						+ d_dbs.getUpdate(d_strPreTableFull + strTable, strSearchKey,
								strSearchKeyData, strColumns, strColumnsData)
						+ d_dbs.getEndIf() + ExtRdbms.STR_NEWLINE;

			}
			sqlBlock = sqlBlock + strCreate;
		}
	}
}
