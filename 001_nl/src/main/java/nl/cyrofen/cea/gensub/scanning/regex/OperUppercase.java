/*
 * GSL operator, taking no arguments, that trims its input and converts it to upper case. Null
 * input gives null.
 */
package nl.cyrofen.cea.gensub.scanning.regex;

import java.util.List;

import nl.cyrofen.cea.gensub.matching.PlatformEvent;
import nl.cyrofen.cea.gensub.scanning.ScanningInitialisationException;
import nl.cyrofen.cea.gensub.scanning.Source;

/**
 * GSL operator that converts input to all uppercase characters
 */
public class OperUppercase implements GSL_Operator
{
  OperUppercase()
  {
  }
  
  /**
   * Checks number of arguments, must be none.
   */
  public void setArguments(String opername, List arguments, GSL_Element parent)
    throws ScanningInitialisationException
  {
    if( arguments != null && arguments.size() > 0 )
      throw new ScanningInitialisationException("no arguments allowed; found "+arguments);
  }
  /**
   * Applies conversion.
   */
  public Object eval(Source log, Object line, PlatformEvent pe, Object input)
  {
    String result = null;
	
    if( input != null )
    {
      // The cast requires String input, so other types throw ClassCastException instead of being
      // converted through toString as OperTrim does.
      result = (String) input;
      // toUpperCase without an argument uses the default locale.
      result = result.trim().toUpperCase();
    }
    return result;
  }
}
