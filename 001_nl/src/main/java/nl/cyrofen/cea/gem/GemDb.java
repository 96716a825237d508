/*
 * Registry of a schema definition: tables, indexes, views, stored procedures and blocks, each
 * added under a unique name. Tables, views and blocks are kept both in an ordered name list and in
 * a Hashtable, so the *names iterators follow insertion order while tables() and procedures()
 * iterate map values in no defined order. Indexes are attached to their already registered table,
 * and setReference marks a column of a registered table as a reference target. The prefix type is
 * held in a static field, shared by all GemDb instances.
 */
package nl.cyrofen.cea.gem;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/////////////////////////////////////////
/////////  GemDb  /////////
/////////////////////////////////////////
public class GemDb
{
    /**
     * Each list and map pair holds the same names: the list gives ordered iteration and duplicate
     * checks, the map gives lookup.
     */
    private List     d_vTables     = new Vector();
    private Map   d_htTables    = new Hashtable();
    /**
     * Table abbreviations must be unique across tables, but only the abbreviation itself is kept,
     * not which table owns it.
     */
    private Set   d_hsShortNames= new HashSet();

    private List     d_vIndex   = new Vector();

    private List     d_vViews   = new Vector();
    private Map   d_htViews  = new Hashtable();

    private Map   d_htProcs  = new Hashtable();

    private List     d_vBlocks  = new Vector();
    private Map   d_htBlocks = new Hashtable();

    //////////////////////////////////////
    private static String   m_strPrefixtype = null;

    //////////////////////////////////////
    public void add(String strTable, String strShort, GemTable gt)
        throws GemException
    {
        if (d_vTables.contains(strTable))
            throw new GemException("Table '" +strTable+ "' is already defined");
        if (d_hsShortNames.contains(strShort))
            throw new GemException("abbreviation '" + strShort +"' of table '"+ strTable +"' already in use");
        d_vTables .add(strTable);
        d_htTables.put(strTable, gt);
        d_hsShortNames.add(strShort);
    }
    ////////////////////////

    public void addIndex(String strName, String strTable, 
            String strColumns, boolean bUnique)
        throws GemException
    {
        add(new GemIndex(strName, strTable, strColumns, bUnique));
    }

    ////////////////////////
    public void add(GemIndex gemindex)
        throws GemException
    {
        String strName  = gemindex.getName();
        String strTable = gemindex.getTable();
        if (d_vIndex.contains(gemindex))
            throw new GemException("index '" + strName + 
                    "' is already defined: "
                + " on table '"+ strTable +"'");
        d_vIndex.add(gemindex);
        GemTable gemtable = getTable(strTable);
        gemtable.add(gemindex);
    }
    ////////////////////////
    public void add(GemView gemview)
        throws GemException
    {
        String strName = gemview.getName();
        if (d_vViews.contains(strName))
            throw new GemException("view  '" + strName + "' is already defined ");
        d_vViews .add(strName);
        d_htViews.put(strName, gemview);
    }
    ////////////////////////
    public void add(String strProc, GemProcedure gp)
        throws GemException
    {
        if (d_htProcs.containsKey(strProc))
            throw new GemException("Stored Object " +strProc+ " already is defined");
        d_htProcs.put(strProc,gp);
    }

    ////////////////////////
    public void add(GemBlock gemblock)
        throws GemException
    {
        String strName = gemblock.getName();
        if (d_vBlocks.contains(strName))
            throw new GemException("block  '" + strName + "' is already defined ");
        d_vBlocks .add(strName);
        d_htBlocks.put(strName, gemblock);
    }

    //////////////////////////////////////

    public Iterator tablenames()
    {
        return d_vTables.iterator();
    }

    public Iterator tables()
    {
        return d_htTables.values().iterator();
    }

    public GemTable getTable(String strName)
    {
        return (GemTable)d_htTables.get(strName);
    }
    ////////////////////////
    public boolean hasTable(String strName)
    {
        return d_vTables.contains(strName);
    }

    public Iterator viewnames()
    {
        return d_vViews.iterator();
    }

    public GemView getView(String strName)
    {
        return (GemView)d_htViews.get(strName);
    }

    public Iterator blocknames()
    {
        return d_vBlocks.iterator();
    }
    public GemBlock getBlock(String strName)
    {
        return (GemBlock)d_htBlocks.get(strName);
    }

    public Iterator getIndex()
    {
        return d_vIndex.iterator();
    }

    public Iterator procedures()
    {
        return d_htProcs.values().iterator();
    }

    //////////////////////////////////////
    public static final int
        INT_MAX_ALIAS_LENGTH = 4;
    //////////////////////////////////////
    public void setPrefixType(String strPrefixtype)
    {
        m_strPrefixtype = strPrefixtype;
    }
    public String prefixType()
    {
        return m_strPrefixtype;
    }
    ///////////////////////////////////////
    public void setReference(String strRefTable, String strRefColumn)
    throws GemException
    {
        GemTable gemtable = getTable(strRefTable);
        if (gemtable == null)
            throw new GemException(
                        "refered table '" + strRefTable + "' not defined");
        
        GemColumn column = gemtable.getColumn(strRefColumn);
        if (column == null)
            throw new GemException(
                        "refered column '" + strRefTable + "." + strRefColumn
                        + "' does not exist");
        column.setReferenced(true);
    }

    ///////////////////////////////////////
    public boolean isReference(String strRefTable, String strRefColumn)
    throws GemException
    {
    	GemTable gemtable = getTable(strRefTable);
    	if (gemtable == null)
    		throw new GemException(
    				"refered table '" + strRefTable + "' not defined");
    
    	GemColumn column = gemtable.getColumn(strRefColumn);
    	if (column == null)
    		throw new GemException(
    				"refered column '" + strRefTable + "." + strRefColumn
    				+ "' does not exist");
    	return column.isReferenced();
    }
    //////////////////////////////////////
    public void accept(Visitor gv)
        throws GemException
    {
        gv.visit(this);
    }

    //////////////////////////////////////
    public void print()
    {
        System.out.println("GemDb::print()");
    }
}
