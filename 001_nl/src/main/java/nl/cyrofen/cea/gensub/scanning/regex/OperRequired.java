package nl.cyrofen.cea.gensub.scanning.regex;

import java.util.List;

import nl.cyrofen.cea.gensub.matching.PlatformEvent;
import nl.cyrofen.cea.gensub.scanning.ScanningInitialisationException;
import nl.cyrofen.cea.gensub.scanning.Source;

public class OperRequired implements GSL_Operator
{
   String d_name;
   /**
    * Constructor.
    */
   protected OperRequired()
   {
   }
   /**
    * Checks number of arguments, must be none.
    */
   public void setArguments(String n, List args, GSL_Element element)
    throws ScanningInitialisationException
   {
     if (args.size() != 0)
      throw new ScanningInitialisationException("the 'required' operator accepts no arguments");
     // Kept only for toString, which reports the operator name.
     d_name = n;
   }
   /**
    * Marks the event bad when the input is missing or blank
    */
   public Object eval(Source log, Object line, PlatformEvent pe, Object input)
   {
      if ( input==null)
      {
         pe.markBad();
      }
      else if ( input instanceof String && ((String)input).trim().equals(""))
      {
         pe.markBad();
      }
      
      // The input passes through unchanged, so this operator can sit inside a chain.
      return input;
   }
   /**
    * Returns the operator name
    */
   public String toString() { return d_name;}
}
