/*
 * Reads the table and column layout of a GEM database through JDBC metadata and builds a GemDb
 * model of GemTables and GemColumns from it. It also stores the display size of each VARCHAR or
 * VARCHAR2 column in the inherited fieldsSizesMap, under a key built from the table and column
 * name. initialize opens its own connection, runs initTableColumns and then closes that
 * connection. getGemDb returns whatever model has been built, so call it after initialize.
 */
package nl.cyrofen.cea.mainmapper;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import nl.cyrofen.cea.gem.GemColumn;
import nl.cyrofen.cea.gem.GemDb;
import nl.cyrofen.cea.gem.GemException;
import nl.cyrofen.cea.gem.GemTable;
import nl.cyrofen.rdbms.Rdbms;
import nl.cyrofen.rdbms.RdbmsException;
import nl.cyrofen.rdbms.RdbmsFactory;

/**
 * Fixes string comparations in the GemTable.
 */
public class DbStringFixer extends BaseStringFixer {


    private static final String VARCHAR = "VARCHAR";
    private static final String VARCHAR2 = "VARCHAR2";
    private static final String TABLE = "TABLE";
    /**
     * Column 3 of a DatabaseMetaData.getTables row is TABLE_NAME.
     */
    private static final int TABLENAMEINDEX = 3;
    
    private GemDb d_gemdb = new GemDb();
    
    /**
     * Reads the column sizes of the GEM database tables, unless they
     * are already known.
     */
    public void initialize(String server, String gemDbName, String user, String pass) throws DbStringFixerInitializeException {
        try {
            // A map that already has entries makes this whole call do nothing, so the database is
            // read at most once per fixer.
            if (fieldsSizesMap == null || fieldsSizesMap.size() == 0) {
                Rdbms rdbms = RdbmsFactory.getRdbms(server);
                rdbms.openConnection(user, pass);
                rdbms.changeDatabase(gemDbName);
                initTableColumns(rdbms, gemDbName);
                rdbms.closeConnection();
            }
        } catch (Exception e) {
        	// Only the message is kept, and the original exception is not attached as the cause.
        	throw new DbStringFixerInitializeException(e.getMessage());
        }
    }
    
    private void initTableColumns(Rdbms rdbms, String gemDbName) throws RdbmsException, SQLException, GemException {
        String[] objectCategories = {TABLE};
        DatabaseMetaData db = rdbms.getConnection().getMetaData();
        // The upper-cased database name is used as the schema pattern, and "%" matches every table
        // name.
        ResultSet rsTables = db.getTables(null, gemDbName.toUpperCase(), "%", objectCategories);
        int i = 0;
        
        while (rsTables.next()) {
            i++;
            String dbTableName = rsTables.getString(TABLENAMEINDEX).toLowerCase();
            // The condition 1=2 matches no rows, so the query yields only column metadata.
            ResultSet rs =rdbms.getResultSet(
                    "SELECT * FROM " + dbTableName + " where 1=2");
            ResultSetMetaData rsmd = rs.getMetaData();
            GemTable gemTable = null;

            
            //Find table prefix if is available. Prefix is defined by underscore. 
            int iEnd = dbTableName.indexOf("_");
            // A leading underscore gives index 0, and that case falls through to the unprefixed
            // branch.
            if (iEnd>0) {
                // The prefix is the part before the underscore: for "gem_x" the prefix is "gem" and
                // the table name "x".
                String prefix = dbTableName.substring(0, iEnd);
                String tblNameWithoutPrefix = dbTableName.substring(iEnd+1);
                // Table aliases come from the running count of tables, as t1, t2 and so on, and
                // column aliases restart at c1 for each table.
                gemTable = new GemTable(tblNameWithoutPrefix, "t" + i);
                d_gemdb.setPrefixType(prefix);
            } else {
                gemTable = new GemTable(dbTableName, "t" + i);
            }
            d_gemdb.add(dbTableName, "t" + i, gemTable);
            for (int j = 1; j <= rsmd.getColumnCount(); j++) {
                String name = rsmd.getColumnName(j).toLowerCase();
                String type = rsmd.getColumnTypeName(j).toLowerCase();
                int size = rsmd.getColumnDisplaySize(j);
                int isNull = rsmd.isNullable(j);

                gemTable.add(name, 
                        		createGemColumn(name, type, size, isNull, "c" + j));
										
                if (type.equalsIgnoreCase(VARCHAR) || type.equalsIgnoreCase(VARCHAR2)) {
                    String key = getInternalMapKey(dbTableName, name);
                    fieldsSizesMap.put(key, new Integer(size));
                }
            }
            rs.close();
        }
        rsTables.close();
    }
    
    private GemColumn createGemColumn(String name, String typeName, int size, int isNull, String alias) throws GemException {
        // A nullable varchar column of size 40 gives "varchar(40) null", and isNullable 0
        // (columnNoNulls) gives "not null". Unknown nullability also gives "null".
        String fullType = typeName + "(" + size + ")"; 
        if (isNull==0) {
            fullType = fullType + " not null";
        } else {
            fullType = fullType + " null";
        }
        return new GemColumn(name, alias, fullType);
    }


	public GemDb getGemDb() {
		return d_gemdb;
	}
}
