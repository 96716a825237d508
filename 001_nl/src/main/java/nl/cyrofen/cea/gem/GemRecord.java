/*
 * Holds one data row for a table: an optional record name, the table name and the raw data string,
 * and passes itself to a Visitor through accept.
 */
package nl.cyrofen.cea.gem;

public class GemRecord {


   /**
    * Leaves the name null.
    */
   public GemRecord (String strTable, String strData) throws GemException {
      d_strName = null;
      d_strTable = strTable;
      d_strData = strData;
 }

   public GemRecord (String strName, String strTable, String strData) throws GemException {
      d_strName = strName;
      d_strTable = strTable;
      d_strData = strData;
   }

   public String getName () { return d_strName; }

   public String getTable () { return d_strTable; }
   public String getData () { return d_strData; }


   public void accept(Visitor v) throws GemException {
      v.visit (this);
   }

   String d_strName = null;
   String d_strTable = null;
   String d_strData = null;
}
