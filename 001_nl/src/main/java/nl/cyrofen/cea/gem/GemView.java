package nl.cyrofen.cea.gem;

/**
 * Name and body are required and must be non-empty; construction fails otherwise.
 */
public class GemView {
   private static final String STR_ERR =
      "view not properly defined: ";


   /**
    * Construct a view from its name and body
    */
   public GemView (String strName, String strBody) throws GemException {
      d_strName = strName;
      d_strBody = strBody;

      // check if both name and body are correct, if not raise GemException!!
      check (d_strName, "name");
      check (d_strBody, "view");
   }

   /**
    * The message shows both fields, so a null name prints as "null" in it.
    */
   private void check (String strVal, String strWhat) throws GemException {
      if (strVal==null) {
    	  throw new GemException (STR_ERR+"no "+strWhat+" on "+d_strName+"/"+d_strBody);
      } else if (strVal.length ()==0) {
    	  throw new GemException (STR_ERR+"empty "+strWhat+" on "+d_strName+"/"+d_strBody);
      }
   }

   /** get Name */
   public String getName () { return d_strName; }
   /** get Body */
   public String getBody () { return d_strBody; }
   /** rights granted on the view; the model file sets none, so select */
   public boolean getSelect () { return true; }
   public boolean getSselect () { return false; }


   /** accept a visitor */
   public void accept (Visitor gv) throws GemException {
      gv.visit (this);
   }


   /** name of View */
   String d_strName = null;
   /** body of View */
   String d_strBody = null;
}
