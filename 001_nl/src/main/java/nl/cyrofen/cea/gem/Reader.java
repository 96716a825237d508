/*
 * Builds a GemDb schema model from ini-style sections, then fills it with data blocks. readGemDb
 * reads the Define and DataType sections, with sections suffixed by the database type laid over
 * them. It then walks the AllTables list to create tables and columns, including references,
 * where-key flags and primary-key flags. After that come indexes, views and stored procedures;
 * along the way it expands @@REF(key) placeholders through resolveString and applies the
 * Replace.<dbType> substitutions. readData runs afterwards on a GemDb that already holds its
 * tables. Each entry point calls IniProperties.resetIniFile and setFilename before it builds any
 * IniProperties.
 */
package nl.cyrofen.cea.gem;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

import nl.cyrofen.util.IniProperties;
import nl.cyrofen.util.inifile.IniException;
import nl.cyrofen.util.inifile.IniFile;
import nl.cyrofen.util.inifile.IniLine;
import nl.cyrofen.util.inifile.IniSection;

/**
 * Read ini-file and create GemDB objects.
 */
class Reader {
    public final static boolean DEBUG = false;
    
    /**
     * Section names are built by appending "." plus a table, index, view, procedure or block name
     * to these prefixes, for example "Table.Orders".
     */
    private final static String STR_SECT_DATATYPE = "DataType";

    /**
     * Holds the keys "prefixtype" and "tables"; prefixtype is required, and the tables list also
     * fixes the order in which tables are built.
     */
    private final static String STR_SECT_ALLTABLES = "AllTables";
    protected final static String STR_SECT_TABLE = "Table";

    /**
     * Holds the optional "indexes" list; each entry has the form table.indexname.
     */
    private final static String STR_SECT_ALLINDEXES = "AllIndexes";
    private final static String STR_SECT_INDEX = "Index";

    private final static String STR_SECT_DEFINE = "Define";
    /**
     * Replace.<dbType> maps literal text to replacement text for view bodies, procedure bodies and
     * record data; with a null database type the section name becomes "Replace.null".
     */
    private final static String STR_SECT_REPLACE = "Replace";

    /**
     * Holds the optional "views" list; each view has a "body" entry in its own section.
     */
    private final static String STR_SECT_ALLVIEWS = "AllViews";
    private final static String STR_SECT_VIEW = "View";

    /**
     * Holds the optional "objects" list; each entry has its own section with type, return, body,
     * parameter and local entries.
     */
    private final static String STR_SECT_ALLPROCS = "AllStored";
    private final static String STR_SECT_PROC = "Stored";
    
    /**
     * Holds the "blocks" list that readData walks.
     */
    protected final static String STR_SECT_ALLBLOCKS = "AllBlocks";
    private final static String STR_SECT_BLOCK = "Block";

    /**
     * Passed as the second argument with each section name to the IniProperties constructors that
     * take no file argument.
     */
    protected final static String STR_CLASSNAME = Reader.class.getName();
    
    /**
     * Matched case-insensitively in the text after the closing parenthesis of a column reference,
     * e.g. "INT(Orders.id) cascade".
     */
    private final static String STR_CASCADE_DELETE = "cascade";
    
    /**
     * Start and end markers of a placeholder; everything between them, trimmed, is the lookup key.
     */
    private final static String STR_REFER_1   = "@@REF(";
    private final static String STR_REFER_2   = ")";
    
    /**
     * Look for referencing strings @@REF(key) in str, find the value of key and put it in the result.
     * @param str String containing references
     * @param pDefines1 Properties object that defines substitutions for 'key'
     * @param pDefines2 Properties object searched when pDefines1 has no value for 'key'; may be null
     * @param strDescription Description for error messages
     * @return Correct String
     */
    protected final static  String resolveString(String str, Properties pDefines1, Properties pDefines2, String strDescription)throws GemException {
        // Null passes through unchanged, so a missing body or columns entry is not rejected here.
        if (str==null) return str;
        
        // Only the first placeholder is handled in each call; the method then recurses on the
        // rebuilt string until no marker is left.
        int ix1 = str.indexOf(STR_REFER_1);
        if ( ix1 >= 0 ) {
            // The search for ")" starts at the marker, and the marker itself contains no ")", so
            // the only failing result is -1 when no closing bracket follows.
            int ix2 = str.indexOf(STR_REFER_2, ix1);
            if ( ix2 <= ix1 ) throw new GemException("incorrect "+STR_REFER_1+"; no trailing "+STR_REFER_2);
            // str1 and str2 are the text before and after the whole placeholder; e.g. "a @@REF(x)
            // b" with x=1 becomes "a 1 b".
            String str1 = str.substring(0, ix1);
            String str2 = str.substring(ix2+STR_REFER_2.length(), str.length());
            String strKey = str.substring(ix1+STR_REFER_1.length(), ix2);
            if ( strKey != null ) strKey = strKey.trim();
            // The first Properties wins; pDefines2 is consulted only when the key is absent from
            // pDefines1, so a key in a table or view section overrides one in Define.
            String strValue = pDefines1.getProperty(strKey);
            if ( strValue == null ) {
                if ( pDefines2 != null ) strValue = pDefines2.getProperty(strKey);
                if ( strValue == null ) {
                    throw new GemException("no value found of key '" +strKey +"' "+(strDescription==null ? "for" : "in "+ strDescription+" as") + " '" + str + "'");
                }
            }
            // Rejects only a value that contains its own placeholder, such as x="@@REF(x)+1";
            // references to other keys inside a value are expanded by the recursive call.
            if ( strValue.indexOf(STR_REFER_1+strKey+STR_REFER_2) >= 0 ) {
                throw new GemException("recursive substitute of '"+strKey+"' in "+(strDescription==null ? "" : ""+strDescription+" : ")+"'"+str +"'");
            }
            // Because the whole result is re-scanned, placeholders that come from a substituted
            // value are expanded in turn.
            return resolveString(str1 + strValue + str2, pDefines1, pDefines2, strDescription );
        } else {
            return str;
        }
    }
    
    /**
     * Overwrite all properties of pTarget with the properties of pAdd, and add properties if they are not already in pTarget
     * @param pTarget
     * @param pAdd
     */
    protected final static void mergeProperties(Properties pTarget, Properties pAdd) {
        // keys() returns only the entries stored directly in pAdd, not any default Properties
        // behind it; an existing key in pTarget is overwritten.
        Enumeration eKeysAdd = pAdd.keys();
        while ( eKeysAdd.hasMoreElements() ) {
            Object oKey = eKeysAdd.nextElement();
            Object oVal = pAdd.get(oKey);
            pTarget.put(oKey, oVal);
        }
    }
    
    // Retrieve Name from nGem name[=alias]
    public final static String getName(String strObject) throws GemException {
        String strObjectName = "";
        int iEq = strObject.indexOf("=");
        if (iEq >= 0) {
            strObjectName = strObject.substring(0,iEq).trim();
        } else {
            strObjectName = strObject.trim();
        }
        if ( strObjectName.indexOf(" ")>=0 ){
            throw new GemException("space in name in : '" + strObject + "'");
        }
        if ( strObjectName.length()<=0 ){
            throw new GemException("no name given in : '" + strObject + "'");
        }
        return strObjectName;
    }
    
    // Retrieve Alias from nGem name[=alias]
    public final static String getAlias(String strObject) throws GemException {
        String strObjectAlias = null;
        int iEq = strObject.indexOf("=");
        if (iEq >= 0) {
            strObjectAlias = strObject.substring(iEq+1, strObject.length()).trim();
            // The length check runs before the empty check, so "x=" passes it and then fails as
            // "no alias given".
            if ( strObjectAlias.length() > 4 ) {
                throw new GemException("Alias longer than 4 characters in '" + strObject + "'");
            }
            if ( strObjectAlias.indexOf(" ")>=0 ){
                throw new GemException("space in alias of : '" + strObject + "'");
            }
            if ( strObjectAlias.equals("") ){
                throw new GemException("no alias given in : '" + strObject + "'");
            }
        }
        return strObjectAlias;
    }
    
    /**
     * Read a GemDB specification as well as its types.
     * <br>Use readData to add data blocks.
     * @param strDbType Database type (if you want abstraction)
     * @param iniFile   Filename in which the GemDB specification is included
     */
    public final static GemDb readGemDb(String strDbType, String iniFile ) throws GemException {
        // The same file supplies both the schema sections and the DataType sections.
        return readGemDb( strDbType, iniFile, iniFile);
    }
    
    /**
     * typeIni is read only for the DataType sections; all other sections come from iniFile through
     * the filename set below.
     */
    public final static GemDb readGemDb(String strDbType, String iniFile, String typeIni ) throws GemException {
        
        GemDb gemdb = new GemDb();
        
        //read the inifile information via IniProperties
        IniProperties.resetIniFile();
        IniProperties.setFilename(iniFile);
        // Defines are loaded first so that table columns, view bodies and procedure bodies can all
        // resolve placeholders against them.
        Properties pDefines = new IniProperties(STR_SECT_DEFINE, STR_CLASSNAME);
        
        Properties pTypes = new IniProperties( STR_SECT_DATATYPE, Reader.class, typeIni);
        // With a database type such as "oracle", DataType.oracle and Define.oracle override or
        // extend the generic sections entry by entry.
        if ( strDbType != null ){
            mergeProperties(pTypes, new IniProperties(STR_SECT_DATATYPE + "."+strDbType, Reader.class, typeIni));
            mergeProperties(pDefines, new IniProperties(STR_SECT_DEFINE + "."+strDbType, STR_CLASSNAME));
        }
        IniProperties ip = new IniProperties(STR_SECT_ALLTABLES, STR_CLASSNAME);
        String strPrefixType = ip.getProperty("prefixtype");
        if (strPrefixType == null) {
            throw new GemException("cannot read prefixtype");
        }
        gemdb.setPrefixType(strPrefixType);
        
        String strTables = ip.getProperty("tables");
        // Tables are created strictly in list order, so a table named in a column reference must
        // come earlier in this list.
        Enumeration eTables = new PropsEnum(strTables,",");
        while (eTables.hasMoreElements())
        {
            // Retrieve the names of table and alias, if any.
            String strTableString = (String)eTables.nextElement();
            String strTable = getName(strTableString);
            String strTabShort = getAlias(strTableString);
            
            // Each table's Table.<name> section holds its "columns" list plus one entry per column
            // that gives the column's type.
            Properties pTable = new IniProperties(STR_SECT_TABLE + "." + strTable, STR_CLASSNAME);
            GemTable gemtable = new GemTable(strTable, strTabShort);
            // The table is registered before its columns are parsed, so a column can refer to an
            // earlier column of the same table.
            gemdb.add(strTable, strTabShort, gemtable);
            String strColumns = null;
            Enumeration eColumns = null;
            try
            {
                // Resolve references to the defines
                strColumns = pTable.getProperty( "columns" );
                // Placeholders in the columns list are looked up first in the table's own section,
                // then in the Define sections.
                strColumns = resolveString(strColumns, pTable, pDefines, "columns");
                eColumns = new PropsEnum( strColumns, ",");
            }
            catch (NullPointerException e)
            {
                // A missing columns entry surfaces as a NullPointerException inside the try block
                // and is reported as a GemException.
                throw new GemException("Error reading 'columns' of '"+strTable+"'");
            }
            while (eColumns.hasMoreElements())
            {
                String strColumnLong = (String)eColumns.nextElement();
                // Empty entries, as from a trailing or doubled comma, are skipped rather than
                // rejected.
                if ( strColumnLong != null ) {
                    strColumnLong = strColumnLong.trim();
                    if ( strColumnLong.length() <= 0 ) {
                        strColumnLong = null;
                    }
                }
                if (strColumnLong != null)
                {
                    // Retrieve the names of columns and alias, if any.
                    String strColShort = getAlias(strColumnLong);
                    String strColumn = getName(strColumnLong);

                    // Retrieve the column type
                    String strColumnType = pTable.getProperty(strColumn);
                    boolean bCascadeDelete = false;
                    if (strColumnType == null)
                    {
                        throw new GemException("No datatype defined for '" + strTable + "." + strColumn + "'");
                    }
                    else
                    {
                        // Check whether the Column references another Key from another table.
                        String strRefTable = null;
                        String strRefColumn = null;
                        
                        // A reference needs the form type(Table.Column): "(" after the first
                        // character, a dot after it and ")" after the dot; any other shape is
                        // taken as a plain type string.
                        int i1 = strColumnType.indexOf("(");
                        int i2 = strColumnType.indexOf(")");
                        int iDot = strColumnType.indexOf(".");
                        if ( (i1>0) && (iDot>i1) && (i2>iDot) )
                        {
                            // The substring starts at ")", so any occurrence of "cascade" after it
                            // is found at index 1 or later; "INT(Orders.id) CASCADE" sets the
                            // flag.
                            bCascadeDelete = (strColumnType.substring( i2 ).toLowerCase().indexOf( STR_CASCADE_DELETE ) > 0);
                            strRefTable = strColumnType.substring(i1+1,iDot).trim();
                            strRefColumn = strColumnType.substring(iDot+1,i2).trim();
                            // From "INT(Orders.id)" this leaves "INT" as the type key, with
                            // "Orders" and "id" as the reference.
                            strColumnType = strColumnType.substring(0, i1).trim();
                        }
                        String strType = pTypes.getProperty(strColumnType);
                        
                        if (strType == null)
                        {
                            // An unknown type only prints a warning, and the column is still
                            // created with a null type.
                            System.err.println("WARNING: unknown type '" + strColumnType + "'");
                        }
                        // create column and add it to our table
                        GemColumn column = new GemColumn(strColumn, strColShort, strType);
                        
                        if ( (strRefTable!=null) && (strRefColumn!=null) )
                        {
                            // The referenced table must already be in gemdb, which is why table
                            // order in AllTables matters.
                            GemTable gemtabRef = gemdb.getTable(strRefTable);
                            if (gemtabRef == null) {
                                throw new GemException("refered table '"+strRefTable+"' not found");
                            }
                            GemColumn gemcolRef = gemtabRef.getColumn(strRefColumn);
                            if (gemcolRef==null)
                            {
                                throw new GemException("refered column '"+strRefTable+"."+strRefColumn+"' not found");
                            }
                            //validate the reference is to the primary key
                            Properties pRefTable = new IniProperties(STR_SECT_TABLE + "."+strRefTable , STR_CLASSNAME);
                            Enumeration ePrimary = null;
                            try
                            {
                                String strPrimary = pRefTable.getProperty( "primary" );
                                ePrimary = new PropsEnum( strPrimary, ",");
                                // Only the first entry of the referenced table's primary list is
                                // compared, using its name without alias; a missing primary entry
                                // ends up in the catch below.
                                String strPkColumnLong = (String)ePrimary.nextElement();
                                if ( ! strRefColumn.equals( getName(strPkColumnLong) ) )
                                {
                                    throw new GemException("\nTable '" + strRefTable + "' is refered to by '" + strTable + "." + strColumn + "' but has conflicting primary key '" + strRefTable + "." + getName(strPkColumnLong) + "'.");
                                }
                            }
                            catch (NullPointerException e)
                            {
                                throw new GemException("\nTable '" + strRefTable + "' has no primary key but is refered to by '" + strTable + "." + strColumn + "'");
                            }
                            // The reference stores both names and both aliases, along with the
                            // cascade flag.
                            column.setReference( strRefTable, strRefColumn, gemtabRef.getAlias(), gemcolRef.getAlias(), bCascadeDelete );
                        }
                        gemtable.add(strColumn, column);
                    }
                }
            }
            
            // WHERE key stuff
            {
                try
                {
                    // The optional wherekey entry marks the listed columns as part of the WHERE
                    // clause; each name may carry an alias, which getName strips.
                    String strColumnLong = pTable.getProperty( "wherekey" );
                    if ( strColumnLong != null ) {
                        strColumnLong = strColumnLong.trim();
                        if ( strColumnLong.length() <= 0 ) {
                            strColumnLong = null;
                        }
                    }
                    if (strColumnLong != null)
                    {
                        String strFirstColumn = null;
                        // There is a multi-column key.
                        if ( strColumnLong.indexOf( "," )>=0 ) {
                            PropsEnum eWhereKey = new PropsEnum( strColumnLong, ",");
                            strFirstColumn = getName( (String)eWhereKey.nextElement() );
                            String strNextColumn = null;
                            while(eWhereKey.hasMoreElements()) {
                                strNextColumn = (String)eWhereKey.nextElement();
                                GemColumn gemcolumn = gemtable.getColumn(getName(strNextColumn));
                                if (gemcolumn == null)
                                {
                                    throw new GemException("Column " + strTable + "." + strNextColumn + " doesn't exist");
                                }
                                gemcolumn.setPartOfWhereClause(true);
                            }
                        } else {
                            strFirstColumn = getName(strColumnLong);
                        }
                        GemColumn gemcolumn = gemtable.getColumn(strFirstColumn);
                        if (gemcolumn == null)
                        {
                            throw new GemException("Column " + strTable + "." + strFirstColumn + " doesn't exist");
                        }
                        gemcolumn.setPartOfWhereClause(true);
                    }
                }
                catch (NullPointerException e)
                {
                    // An absent wherekey is already handled by the null check, and any
                    // NullPointerException in this block is ignored.
                    ;
                }
            }    
            
            // PRIMARY KEY stuff
            {
                try
                {
                    // Columns in the primary list are flagged with setReferenced, and the index
                    // check further down reads that flag.
                    String strColumnLong = pTable.getProperty( "primary" );
                    if ( strColumnLong != null ) {
                        strColumnLong = strColumnLong.trim();
                        if ( strColumnLong.length() <= 0 ) {
                            strColumnLong = null;
                        }
                    }
                    if (strColumnLong != null)
                    {
                        String strFirstColumn = null;
                        // There is a multi-column key.
                        if ( strColumnLong.indexOf( "," )>=0 ) {
                            // For "id,line" both columns are flagged: "line" inside the loop and
                            // "id" after it.
                            PropsEnum ePrimary = new PropsEnum( strColumnLong, ",");
                            strFirstColumn = getName( (String)ePrimary.nextElement() );
                            String strNextColumn = null;
                            while(ePrimary.hasMoreElements()) {
                                strNextColumn = (String)ePrimary.nextElement();
                                GemColumn gemcolumn = gemtable.getColumn(getName(strNextColumn));
                                if (gemcolumn == null)
                                {
                                    throw new GemException("Column " + strTable + "." + strNextColumn + " doesn't exist");
                                }
                                gemcolumn.setReferenced(true);
                            }
                        } else {
                            strFirstColumn = getName(strColumnLong);
                        }
                        GemColumn gemcolumn = gemtable.getColumn(strFirstColumn);
                        if (gemcolumn == null)
                        {
                            throw new GemException("Column " + strTable + "." + strFirstColumn + " doesn't exist");
                        }
                        gemcolumn.setReferenced(true);
                    }
                }
                catch (NullPointerException e)
                {
                    // As with wherekey, a NullPointerException in this block leaves the table
                    // without primary-key flags instead of failing.
                    ;
                }
            }
        }
        
        // Indexes are read only after all tables exist, because each one is checked against its
        // table's columns.
        ip = new IniProperties(STR_SECT_ALLINDEXES, STR_CLASSNAME);
        String strIndexes = ip.getProperty("indexes");
        
        if ( strIndexes != null )
        {
            Enumeration eIndexes = new PropsEnum( strIndexes, ",");
            while (eIndexes.hasMoreElements())
            {
                String strTableIndex = (String)eIndexes.nextElement();
                Properties pIndex = new IniProperties(STR_SECT_INDEX + "." + strTableIndex, STR_CLASSNAME);
                if (pIndex == null)
                {
                    throw new GemException("Index '" + strTableIndex + "' not found!");
                }
                
                String strColumns = null;
                try
                {
                    // the columns 
                    strColumns = pIndex.getProperty("columns");
                    // A columns entry of only spaces is rejected; an absent entry triggers the
                    // NullPointerException catch.
                    if (strColumns.trim().equals("")) {
                        throw new GemException("no columns specified for index '" + strTableIndex + "'");
                    }
                }
                catch (NullPointerException e)
                {
                    throw new GemException("Error reading 'columns' of '"+strTableIndex+"'");
                }
                // unique yes/no
                boolean bUnique = false;
                try
                {
                    String strUnique = pIndex.getProperty("unique");
                    // Only the exact strings "true" and "false" are accepted; an absent value ends
                    // in the catch, and any other value raises GemException.
                    if (strUnique.equals("true"))
                    {
                        bUnique = true;
                    }
                    else if (strUnique.equals("false"))
                    {
                        bUnique = false;
                    }
                    else throw new GemException("Invalid value for 'unique' of '"+strTableIndex+"'");
                }
                catch (NullPointerException e)
                {
                    throw new GemException("Error reading 'unique' of '"+strTableIndex+"'");
                }
                // The entry "Orders.ixDate" splits at the first dot into table "Orders" and index
                // name "ixDate".
                int iPeriod = strTableIndex.indexOf( "." );
                String strIndexTable = strTableIndex.substring(0, iPeriod);
                String strIndexName = strTableIndex.substring( iPeriod+1 );
                // A single-column index on a Primary Key is not allowed.
                if ( new StringTokenizer(strColumns, ",").countTokens() == 1 ) {
                    GemTable gemtable = gemdb.getTable(strIndexTable);
                    // The columns text is used trimmed, with no alias stripping, as the column
                    // name.
                    GemColumn gemcolumn = gemtable.getColumn( strColumns.trim() );
                    if (gemcolumn.isReferenced()) {
                        throw new GemException("Cannot create index '"+ strTableIndex+"': already Primary Key defined for '" + strIndexTable+"."+strColumns+"'");
                    }
                }
                gemdb.addIndex(strIndexName, strIndexTable, strColumns, bUnique);
            }
        }
        
        ip = new IniProperties(STR_SECT_ALLVIEWS,STR_CLASSNAME);
        String strViews = ip.getProperty("views");
                
        if ( strViews != null )
        {
            Enumeration eViews = new PropsEnum(strViews,",");
            
            while (eViews.hasMoreElements())
            {
                String strViewString = (String)eViews.nextElement();
                // Each view's body is resolved against its own section first, then against the
                // Define sections.
                Properties pView = new IniProperties(STR_SECT_VIEW + "." + strViewString, STR_CLASSNAME);
                
                String strBody = pView.getProperty("body");
                strBody = resolveString(strBody, pView, pDefines, STR_SECT_VIEW+"."+strViewString);
                // The Replace section is rebuilt for every view, and its keys come in Properties
                // enumeration order, not file order, so overlapping keys may apply in either
                // order.
                IniProperties pReplace = new IniProperties(STR_SECT_REPLACE + "."+strDbType, STR_CLASSNAME);
                Enumeration eReplace = pReplace.propertyNames();
                
                // perform all replacements defined for this database type
                while(eReplace.hasMoreElements()){
                    String strReplace = (String)eReplace.nextElement();
                    String strReplWith = pReplace.getProperty(strReplace);
                    
                    // For example, a key "NVL" with value "ISNULL" turns "NVL(a,NVL(b,c))" into
                    // "ISNULL(a,ISNULL(b,c))".
                    int ibegin = strBody.indexOf(strReplace);
                    int iend = ibegin+strReplace.length();
                    // The search resumes after the inserted replacement text, so text produced by
                    // a replacement is not matched again. An empty key still never ends.
                    while ( ibegin >= 0){
                        String strBodyFirst = strBody.substring(0, ibegin);
                        String strBodyLast = strBody.substring(iend);
                        strBody = strBodyFirst + strReplWith + strBodyLast;
                        ibegin = strBody.indexOf(strReplace, ibegin + strReplWith.length());
                        iend = ibegin+strReplace.length();
                    }
                }
                // A view is stored by name with the fully resolved and replaced body.
                GemView gemview = new GemView(strViewString, strBody);
                gemdb.add(gemview);
            }
        }
        
        ip = new IniProperties(STR_SECT_ALLPROCS, STR_CLASSNAME);
        String strProcedures = ip.getProperty("objects");
                
        if ( strProcedures != null )
        {
            Enumeration eProcedures = new PropsEnum(strProcedures,",");
            
            while (eProcedures.hasMoreElements())
            {
                String strProcedure = (String)eProcedures.nextElement();
                Properties pProcedure = new IniProperties(STR_SECT_PROC + "." + strProcedure, STR_CLASSNAME);
                
                String strType = pProcedure.getProperty("type");
                // The return type name is mapped through the merged DataType entries; an unknown
                // name or a missing entry leaves strReturns null.
                String strReturnType = pProcedure.getProperty("return");
                String strReturns = null;
                if (strReturnType != null)
                {
                    strReturns = pTypes.getProperty(strReturnType);
                }
                String strBody = pProcedure.getProperty("body");
                // Like a view body, a procedure body is resolved and then passed through the
                // Replace.<dbType> substitutions before the GemProcedure is built.
                strBody = resolveString(strBody, pProcedure, pDefines, STR_SECT_PROC+"."+strProcedure);
                IniProperties pReplace = new IniProperties(STR_SECT_REPLACE + "."+strDbType, STR_CLASSNAME);
                Enumeration eReplace = pReplace.propertyNames();
                
                // perform all replacements defined for this database type
                while(eReplace.hasMoreElements()){
                    String strReplace = (String)eReplace.nextElement();
                    String strReplWith = pReplace.getProperty(strReplace);
                    
                    int iBegin = strBody.indexOf(strReplace);
                    int iEnd = iBegin+strReplace.length();
                    while ( iBegin >= 0){
                        String strBodyFirst = strBody.substring(0, iBegin);
                        String strBodyLast = strBody.substring(iEnd);
                        strBody = strBodyFirst + strReplWith + strBodyLast;
                        // Like the view and data loops, the search resumes after the inserted
                        // replacement text, so text produced by a replacement is not matched again.
                        iBegin = strBody.indexOf(strReplace, iBegin + strReplWith.length());
                        iEnd = iBegin+strReplace.length();
                    }
                }
                GemProcedure gemproc = new GemProcedure(strProcedure, strType, strReturns, strBody);
                // The procedure is added to gemdb before its parameters and locals are attached;
                // they are added to the same object afterwards.
                gemdb.add(strProcedure, gemproc);
                
                String strParameters = null;
                Enumeration eParameters = null;
                try
                {
                    // A missing parameter entry is caught below, leaving eParameters null so the
                    // procedure gets no parameters.
                    strParameters = pProcedure.getProperty( "parameter" );
                    eParameters = new PropsEnum( strParameters, ",");
                }
                catch (NullPointerException e)
                {
                    ;
                }

                if ( eParameters != null ) {
                    while (eParameters.hasMoreElements())
                    {
                        String strParameterLong = (String)eParameters.nextElement();
                        if ( strParameterLong != null ) {
                            strParameterLong = strParameterLong.trim();
                            if ( strParameterLong.length() <= 0 ) {
                                strParameterLong = null;
                            }
                        }
                        if (strParameterLong != null)
                        {
                            // Retrieve the name and type of the parameter.
                            String strParameter = getName(strParameterLong);
                            // The type is the text after the first "="; without "=" the index is
                            // -1 and the whole entry serves as the type.
                            int iEq = strParameterLong.indexOf("=");
                            String strParamType = strParameterLong.substring(iEq+1, strParameterLong.length());
                            int iDot = strParamType.indexOf(".");
                            // A type written as Table.Column borrows that column's resolved type,
                            // so the table must already be defined; a plain type is kept as
                            // written, not mapped through DataType.
                            if ( iDot >= 0 ) {
                                // We have Table.Column in strParamType;
                                String strTable = strParamType.substring(0, iDot).trim();
                                String strColumn = strParamType.substring(iDot+1, strParamType.length()).trim();
                                // Anything after the first space in the column part is dropped, so
                                // "Orders.id extra" looks up "id".
                                int iSpace = strColumn.indexOf(" ");
                                if ( iSpace >= 0 ) {
                                    strColumn = strColumn.substring(0, iSpace).trim();
                                }
                                try {
                                    // An unknown table or column shows up as a
                                    // NullPointerException and becomes an "unknown parameter type"
                                    // GemException.
                                    GemTable gemtable = gemdb.getTable(strTable);
                                    GemColumn gemcolumn = gemtable.getColumn(strColumn);
                                    strParamType = gemcolumn.getType();
                                } catch (NullPointerException npe) {
                                    throw new GemException("unknown parameter type '"+strParamType+"' for "+strProcedure+"."+strParameter);
                                }
                                // The cuts run in this order: for "varchar(10) not null", cutting
                                // at " not" gives "varchar(10)", and cutting at "(" gives
                                // "varchar".
                                if ( strParamType.indexOf(" not") >= 0 ) {
                                    strParamType = strParamType.substring(0, strParamType.indexOf(" not") );
                                }
                                if ( strParamType.indexOf(" null") >= 0 ) {
                                    strParamType = strParamType.substring(0, strParamType.indexOf(" null") );
                                }
                                if ( strParamType.indexOf("(") >= 0 ) {
                                    strParamType = strParamType.substring(0, strParamType.indexOf("(") );
                                }
                            }
                            GemParameter parameter = new GemParameter(strParameter, strParamType);
                            gemproc.addParameter(strParameter, parameter);
                        }
                    }
                }
                
                String strLocals = null;
                Enumeration eLocals = null;
                try
                {
                    // Locals are optional in the same way as parameters: a missing entry leaves
                    // eLocals null.
                    strLocals = pProcedure.getProperty( "local" );
                    eLocals = new PropsEnum( strLocals, ",");
                }
                catch (NullPointerException e)
                {
                    ;
                }
                
                if ( eLocals != null ) {
                    while (eLocals.hasMoreElements())
                    {
                        String strLocalLong = (String)eLocals.nextElement();
                        if ( strLocalLong != null ) {
                            strLocalLong = strLocalLong.trim();
                            if ( strLocalLong.length() <= 0 ) {
                                strLocalLong = null;
                            }
                        }
                        if (strLocalLong != null)
                        {
                            // Retrieve the name and type of the local variable.
                            String strLocal = getName(strLocalLong);
                            int iEq = strLocalLong.indexOf("=");
                            // Unlike a parameter type, a local type is always mapped through the
                            // DataType entries, so an unknown name is stored as null.
                            String strLocalType = strLocalLong.substring(iEq+1, strLocalLong.length());
                            if (strLocalType != null)
                            {
                                strLocalType = pTypes.getProperty(strLocalType);
                            }
                            gemproc.addLocal(strLocal, strLocalType);
                        }
                    }
                }
            }
        }
        
        return gemdb;
    }
    
    /**
     * Read the data from the GEM.<br>
     * @param gemdb The GemDB object to which the data will be added.  This object must already have the tables, which can be created using the readGemDb() or by programmaticaly creating the objects.
     * @param iniFile Filename of the data specification
     */
    public final static void readData(GemDb gemdb, String strDbType, String iniFile) throws GemException, FileNotFoundException, IOException, IniException {
        // The stream is closed as soon as the IniFile is built; the block sections are then read
        // through that parsed object.
        FileInputStream file = new FileInputStream(iniFile);
        IniFile inifile = new IniFile(file);
        file.close();
        // Retrieve the blocks
        IniProperties.resetIniFile();
        IniProperties.setFilename(iniFile);
        IniProperties ip = new IniProperties(STR_SECT_ALLBLOCKS, STR_CLASSNAME);
        String strBlocks = ip.getProperty("blocks");
        // Reset to zero for each record below; it counts the data values of one record.
        int iCount = 0;
        Enumeration eBlocks = new PropsEnum(strBlocks,",");
        while (eBlocks.hasMoreElements())
        {
            String strBlock = (String)eBlocks.nextElement();
            GemBlock gemblock = new GemBlock(strBlock);
            
            // Blocks are read as raw sections through IniFile because each line carries a record
            // name and a list of values.
            IniSection sect = inifile.getSection(STR_SECT_BLOCK + "." + strBlock);
            
            Iterator eRecords = null;
            try
            {
                eRecords = sect.lines();
            }
            catch (NullPointerException e)
            {
                // A block listed in AllBlocks but without a Block.<name> section is reported here.
                throw new GemException("Error reading block "+strBlock);
            }
            while (eRecords.hasNext())
            {
                IniLine line = (IniLine) eRecords.next();
                // The line name is the record name and must be unique within its block.
                String strRecordName = line.name();
                
                Iterator values = line.values();
                
                // The first value is the table name.
                String strTable = (String) values.next();
                if (!gemdb.hasTable(strTable))
                {
                    throw new GemException("unknown table "+strTable+" in "+strBlock+"."+strRecordName);
                }
                GemTable gemtable = gemdb.getTable(strTable);
                
                // The remaining values are rejoined with commas into one data string; a line with
                // only a table name fails at this call, since the iterator has no next value.
                String strData = (String) values.next();
                if ( values.hasNext() ) {
                    while ( values.hasNext() ) {
                        strData = strData + "," + (String) values.next();
                    }
                }
                
                if (gemblock.hasRecord(strRecordName))
                {
                    throw new GemException("Duplicate Record '" + strRecordName + "'" + " with data '" + strData + "'" + " in block '" + strBlock + "'");
                }
                else
                {
                    iCount = 0;
                    // Counts the values of the record: "1,'a,b',3" yields the tokens "1", "'a",
                    // "b'" and "3", and the single-quote token "'a" makes the next token be
                    // skipped, giving a count of 3.
                    StringTokenizer st = new StringTokenizer( strData, ",");
                    while (st.hasMoreTokens())
                    {
                        String data = st.nextToken();
                        ++iCount;
                        // for data that has ,'s in it.
                        int iQuote = data.indexOf("'");
                        // A token with exactly one quote counts as the start of a quoted value
                        // that was split at a comma; exactly one following token is consumed
                        // without counting.
                        if ( iQuote>=0 && data.lastIndexOf("'")==iQuote ) {
                            st.nextToken(); // Skip the next part of the quoted value.
                        }
                    }
                    // The record must supply exactly one value per column of its table.
                    if (gemtable.countColumn() != iCount)
                    {
                        throw new GemException("\nColumn Count mismatch for " + strTable + "(count=" + gemtable.countColumn() + ")" + " in " + strBlock + "." + strRecordName + "(count=" + iCount + ")");
                    }
                    
                    // The same Replace.<dbType> substitutions used for views and procedures are
                    // applied to the data string of every record.
                    IniProperties pReplace = new IniProperties(STR_SECT_REPLACE + "."+strDbType, STR_CLASSNAME);
                    Enumeration eReplace = pReplace.propertyNames();
                    
                    // perform all replacements defined for this database type
                    while(eReplace.hasMoreElements()){
                        String strReplace = (String)eReplace.nextElement();
                        String strReplWith = pReplace.getProperty(strReplace);
                        
                        int ibegin = strData.indexOf(strReplace);
                        int iend = ibegin+strReplace.length();
                        // Same rule as the view loop: the scan resumes after the inserted text, so
                        // only an empty key never terminates.
                        // This runs after the column count check, so replacements cannot change
                        // the counted number of values.
                        while ( ibegin >= 0){
                            String strDataFirst = strData.substring(0, ibegin);
                            String strDataLast = strData.substring(iend);
                            strData = strDataFirst + strReplWith + strDataLast;
                            ibegin = strData.indexOf(strReplace, ibegin + strReplWith.length());
                            iend = ibegin+strReplace.length();
                        }
                    }
                    // The record keeps the replaced data as one string, together with its name and
                    // table.
                    GemRecord record = new GemRecord(strRecordName, strTable, strData);
                    gemblock.add(strRecordName, record);
                }
            }
            // The block is added only after all its records are built, and a second block with the
            // same name is rejected.
            if (gemdb.getBlock(strBlock) == null)
            {
                gemdb.add(gemblock);
            }
            else
            {
                throw new GemException("\nDuplicate Block: " + strBlock);
            }
        }
    }
}
