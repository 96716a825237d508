/*
 * Defines a table index by name, owning table, comma-separated column list and uniqueness, and
 * rejects a null or empty name, table or column list when built. Columns can be read back as the
 * raw string or as an Enumeration over its comma-separated parts, and the uniqueness flag is given
 * as text. It takes part in the Visitor scheme through accept.
 */
package nl.cyrofen.cea.gem;

import java.util.Enumeration;

/////////////////////////////////////////
/////////   GemIndex   /////////
/////////////////////////////////////////
public class GemIndex
{
    String  d_strName     = null;
    String  d_strTable    = null;
    String  d_strColumns  = null;
    boolean d_bUnique     = false;

    public GemIndex(String strName, String strTable, 
            String strColumns, boolean bUnique)
        throws GemException
    {
        d_strName    = strName;
        d_strTable   = strTable;
        d_strColumns = strColumns;
        d_bUnique    = bUnique;
        // Fields are assigned first and then checked in the order name, table, columns, so the
        // error reports the first missing item.
        check(d_strName, "name" );
        check(d_strTable,"table");
        check(d_strColumns,"columns");
    }

    static private final String STR_ERR = "index not properly defined: ";

    private static void check(String strVal, String strWhat)
        throws GemException
    {
        if (strVal == null)
            throw new GemException(STR_ERR + "no " +strWhat);
        if (strVal.length()==0)
            throw new GemException(STR_ERR + "empty " +strWhat);
    }

    public String getName()
    {
        return d_strName;
    }
    public String getTable()
    {
        return d_strTable;
    }

    /**
     * Hands the stored column string and "," as separator to PropsEnum, so "a,b" yields the parts
     * a and b.
     */
    public Enumeration getColumns()
    {	// de facto uit een rijtje zetten
        return new PropsEnum(d_strColumns, ",");
    }

    public String getColumnsString()
    {
        return d_strColumns;
    }

    /**
     * Returns "unique" for a unique index and an empty string otherwise.
     */
    public String getUniqueString()
    {
        return d_bUnique ? "unique" : "" ;
    }

    public void accept(Visitor gv)
        throws GemException
    {
        gv.visit(this);
    }
}
