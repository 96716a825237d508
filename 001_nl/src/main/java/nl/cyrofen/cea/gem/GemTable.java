package nl.cyrofen.cea.gem;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Columns keep declaration order, and that order decides the column list used in generated insert
 * statements.
 */
public class GemTable {


   public GemTable (String strName, String strAlias) throws GemException {
      d_strName = strName;
      d_strAlias = strAlias;
      if (d_strName==null) {
    	  throw new GemException ("name of table not specified ("+d_strName+")");
      }
      if (d_strAlias==null) {
    	  throw new GemException ("alias of table ("+d_strName+") not specified");
      }
      if (d_strAlias.length () <= 0) {
    	  throw new GemException ("alias of table ("+d_strName+") is empty");
      }
      // Aliases must be 1 to 4 characters; for example "CUST" passes and "CUSTO" fails.
      if (d_strAlias.length () > 4) {
    	  throw new GemException ("alias '"+d_strAlias+"' of table '"+d_strName+"'"+
                      " is longer than "+
                      4+" characters");
      }
   }

   public String getName () { return d_strName; }
   public String getAlias () throws GemException { return d_strAlias; }


   /**
    * Adding the same name twice lists it twice in the column order but keeps only the last column
    * in the map.
    */
   public void add (String strName, GemColumn gc) {
      d_vColumns.add (strName);
      d_htColumns.put (strName, gc);
   }

   public Iterator columnnames () { return d_vColumns.iterator (); }

   public GemColumn getColumn (String strColumn) {
      return (GemColumn)d_htColumns.get (strColumn);
   }

   public int countColumn () { return d_vColumns.size (); }

   /** rights granted on the table; the model file sets none, so all but sselect */
   public boolean getInsert () { return true; }
   public boolean getDelete () { return true; }
   public boolean getUpdate () { return true; }
   public boolean getSelect () { return true; }
   public boolean getSselect () { return false; }

   public void accept (Visitor gv) throws GemException {
      gv.visit (this);
   }

   String d_strName = null;
   String d_strAlias = null;
   List d_vColumns = new Vector ();
   Map d_htColumns = new Hashtable ();


   private List d_vIndex = new Vector ();

   public void add (GemIndex gemindex) {
       d_vIndex.add(gemindex);
   }


   /**
    * Joins, in declaration order, the columns marked referenced, e.g. "ix,handle"; returns an
    * empty string when none are.
    */
   public String getPrimaryKey () {
      String strPrimary = "";
      String strPrimSep = "";
      // A name in the order list without a column in the map makes getColumn return null and this
      // loop fail.
      for (Iterator itColumns = columnnames(); itColumns.hasNext();) {
         String strColumn = (String)itColumns.next ();
         GemColumn column = getColumn (strColumn);
         // is this column part of the primary key?
         if (column.isReferenced ()) {
        	 // yes..., append it to the primary key
        	 strPrimary += strPrimSep + strColumn;
        	 // now, strPrimSep can be set to comma, so that the next times that
        	 // strPrimSep is appended to strPrimary, a comma will be inserted
        	 // beforehand
        	 strPrimSep = ",";
         }
      }
      return strPrimary;
   }
   
   /**
    * Same comma joining as getPrimaryKey but over where-clause columns; an empty result tells
    * visitors to search on the primary key instead.
    */
   public String getWhereKey () {
      String strWhereKey = "";
      String strWhereSep = "";
      for (Iterator itColumns = columnnames(); itColumns.hasNext();) {
         String strColumn = (String)itColumns.next ();
         GemColumn column = getColumn (strColumn);
         // is this column part of the where clause?
         if (column.isPartOfWhereClause ()) {
        	 // yes..., append it to the whereKey
        	 strWhereKey += strWhereSep + strColumn;
        	 strWhereSep = ",";
         }
      }
      return strWhereKey;
   }   

   /**
    * Comma-separated column names in declaration order, e.g. "ix,name,value"; empty for a table
    * without columns.
    */
   public String getColumns () {
	      String strColumns = "";
	      String strColumnSep = "";
	      for (Iterator itColumns = columnnames(); itColumns.hasNext();) {
	         String strColumn = (String)itColumns.next ();
        	 strColumns += strColumnSep + strColumn;
             strColumnSep = ",";
	      }
	      return strColumns;
	   }

}
