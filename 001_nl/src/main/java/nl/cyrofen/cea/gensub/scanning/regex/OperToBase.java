/*
 * GSL operator that rewrites a decimal integer input as a string in base 2, 8 or 16. setArguments
 * needs exactly one argument and rejects any base outside those three, so after it succeeds the
 * switch in eval meets one of its cases. Null input, or input that does not parse as a long, is
 * returned unchanged.
 */
package nl.cyrofen.cea.gensub.scanning.regex;

import java.util.List;

import nl.cyrofen.cea.gensub.matching.PlatformEvent;
import nl.cyrofen.cea.gensub.scanning.ScanningInitialisationException;
import nl.cyrofen.cea.gensub.scanning.Source;

public class OperToBase implements GSL_Operator
{
  int d_base;
  
  /**
   * Sets arguments; the base to convert to: 2, 8, 16
   */
  public void setArguments(String opername, List arguments, GSL_Element parent)
    throws ScanningInitialisationException
  {
    if( arguments != null && arguments.size()==1 )
    {
      try
      {
        // A non-String argument raises ClassCastException and a non-numeric one raises
        // NumberFormatException; both become the same initialisation error.
        d_base = Integer.parseInt( (String) arguments.get(0) );
      }
      catch ( ClassCastException cce)
      {
        throw new ScanningInitialisationException("integer argument required, found " +arguments.get(0));
      }
      catch (NumberFormatException nfe )
      {
        throw new ScanningInitialisationException("integer argument required, found " +arguments.get(0));
      }
      if ( d_base!=2 && d_base!=8 && d_base!=16)
        throw new ScanningInitialisationException("only bases 2, 8, 16 are allowed; found "+d_base);
    }
    else
      throw new ScanningInitialisationException("one argument (a base number) required, found "+arguments);
  }
  
  /**
   * Applies conversion
   */
  public Object eval(Source log, Object line, PlatformEvent pe, Object input)
  {
    long number;
    Object result = input;

    if(input != null)
    try
    {
      number = Long.parseLong(input.toString());
      // Negative numbers come out in two's complement: -1 in base 16 gives ffffffffffffffff, while
      // 10 in base 2 gives 1010.
      switch(d_base)
      {
        case 2: result = ""+Long.toBinaryString(number);
                              break;
        case 8: result = ""+Long.toOctalString(number);
                              break;
        case 16: result = ""+Long.toHexString(number);
                              break;
        default:
          break;
      }
    }
    catch (NumberFormatException e)
    {
      // Input such as "0x1F" or "1.5" is not a decimal long, so it passes through as it was.
      result = input;
    }

    return result;
  }
}
