/*
 * Holds one stored routine from the model: its kind, name, return type, body, parameters and
 * locals, and passes itself to a Visitor through accept. The constructor throws GemException on
 * bad input, so a built object always has a name, a body and, for a function, a return type.
 * Parameter names live in two collections: the list keeps the order they were added, and the map
 * gives lookup by name.
 */
package nl.cyrofen.cea.gem;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class GemProcedure {
   int d_iType = 0;
   String d_strName = null;
   String d_strReturns = null;
   String d_strBody = null;
   List d_vParameters = new Vector ();
   Map d_htParameters = new Hashtable ();
   Map d_htLocals = new Hashtable ();

   /**
    * The type is checked before the name, so a null name with a null or unknown type reports the
    * type error first, with the name printed as null.
    */
   public GemProcedure (String strName, String strType, String strReturns, String strBody) throws GemException {
      // type codes: 103 = function, 102 = procedure, 101 = package
      if (strType==null) {
    	  throw new GemException ("no type defined for "+strName);
      } else if ("function".equals(strType)) {
    	  d_iType = 103;
      } else if ("procedure".equals (strType)) {
    	  d_iType = 102;
      } else if ("package".equals (strType)) {
    	  d_iType = 101;
      } else {
    	  throw new GemException ("illegal type '"+strType+"' for procedure '"+strName+"'");
      }
      d_strName = strName;
      d_strReturns = strReturns;
      d_strBody = strBody;

      if (d_strName==null) {
    	  throw new GemException ("name of procedure not specified ");
      }
      if (d_iType==103 && d_strReturns==null) {
    	  throw new GemException ("no returntype defined for function "+d_strName);
      }
      if (d_strBody==null) {
    	  throw new GemException ("body of procedure '"+strName+"' not specified ");
      }
   }

   public String getName () { return d_strName; }

   public int getType () { return d_iType; }
   public String getReturns () { return d_strReturns; }
   public String getBody () { return d_strBody; }
   /** the model file sets no rights, so execute is granted */
   public boolean getExecute () { return true; }

   public Iterator locals () { return d_htLocals.keySet ().iterator (); }
   public String getLocal (String strLocal) { return (String)d_htLocals.get (strLocal); }
   public void addLocal (String strName, String strType) { d_htLocals.put (strName, strType); }

   /**
    * A repeated name is appended to the list again but overwrites the map entry, so parameternames
    * then lists it twice while parameters yields one object.
    */
   public void addParameter (String strName, GemParameter gc) {
      d_vParameters.add (strName);
      d_htParameters.put (strName, gc);
   }

   public Iterator parameternames () { return d_vParameters.iterator (); }
   /**
    * Values come in Hashtable order, not insertion order; use parameternames with getParameter
    * when order matters.
    */
   public Iterator parameters () { return d_htParameters.values ().iterator (); }
   public GemParameter getParameter (String strParameter) {
      return (GemParameter)d_htParameters.get (strParameter);
   }

   public void accept (Visitor gv) throws GemException {
      gv.visit (this);
   }
}
