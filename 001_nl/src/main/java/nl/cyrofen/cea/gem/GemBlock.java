/*
 * Holds a named, ordered collection of GemRecord objects, recording names in a list for iteration
 * order and in a Hashtable for lookup by name. It takes part in the Visitor scheme through accept.
 */
package nl.cyrofen.cea.gem;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

// 'block'en kunnen een willekeurige verzameling records bundelen
//
/////////////////////////////////////////
/////////   GemBlock        /////////
/////////////////////////////////////////
public class GemBlock
{
   String d_strName = null;
   public GemBlock(String strName)
      throws GemException
   {
      d_strName = strName;
   }
   //////////////////////////////////////
   public String getName()
   {
      return d_strName;
   }

   /**
    * The list keeps insertion order for recordnames and print; the map gives lookup by name.
    */
   List    d_vRecordNames  = new Vector();
   Map  d_htRecords = new Hashtable();

   //////////////////////////////////////
   public void add(String strName, GemRecord gc)
   {
      d_vRecordNames.add(strName);
      d_htRecords.put(strName, gc);
   }

  /**
   * Returns an Iterator containing all RecordNames of this block.
   *
   * @return   the Iterator.
   */
   public Iterator recordnames()
   {
      return d_vRecordNames.iterator();
   }

   public GemRecord getRecord(String strRecordName)
   {
      return (GemRecord)d_htRecords.get(strRecordName);
   }

   public boolean hasRecord(String strRecordName)
   {
      return d_vRecordNames.contains(strRecordName);
   }

   public void accept(Visitor gv)
      throws GemException
   {
      gv.visit(this);
   }

   public void print()
   {
      Iterator it = d_vRecordNames.iterator();
      System.out.println("Block: " + d_strName);
      while (it.hasNext())
      {
         String recordName = (String)it.next();
         System.out.println("" + recordName + ": "
            + getRecord(recordName).getTable() + " " +  getRecord(recordName).getData());
      }
   }
}
