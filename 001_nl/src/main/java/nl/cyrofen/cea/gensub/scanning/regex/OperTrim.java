package nl.cyrofen.cea.gensub.scanning.regex;

import java.util.List;

import nl.cyrofen.cea.gensub.matching.PlatformEvent;
import nl.cyrofen.cea.gensub.scanning.ScanningInitialisationException;
import nl.cyrofen.cea.gensub.scanning.Source;

/**
 * GSL operator that strips whitespace from begin and end of input
 */
public class OperTrim implements GSL_Operator
{
  OperTrim()
  {
  }
  
  /**
   * Checks number of arguments, must be none.
   */
  public void setArguments(String opername, List arguments, GSL_Element parent)
    throws ScanningInitialisationException
  {
    // A null argument list is accepted here as meaning no arguments.
    if( arguments != null && arguments.size() != 0 )
      throw new ScanningInitialisationException("expected no arguments; found "+arguments);
  }
  /**
   * Applies conversion.
   * returns the input with whitespace (spaces, tabs..) removed from begin and end
   */
  public Object eval(Source log, Object line, PlatformEvent pe, Object input)
  {
    String result = null;
	
    if( input != null )
    {
      // Any object is turned into its string first; null input stays null.
      result = input.toString();
      result = result.trim();
    }
    return result;
  }
}
