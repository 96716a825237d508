package nl.cyrofen.cea.gensub.scanning.regex;

import java.util.List;

import nl.cyrofen.cea.gensub.matching.PlatformEvent;
import nl.cyrofen.cea.gensub.scanning.ScanningInitialisationException;
import nl.cyrofen.cea.gensub.scanning.Source;

public class OperSetType implements GSL_Operator
{
  String d_name;
  String d_type = null;

  /**
   * Constructor.
   */
  protected OperSetType()
  {
  }
  /**
   * Sets the optional type argument.
   */
  public void setArguments(String n, List args, GSL_Element element)
  throws ScanningInitialisationException
  {
    if (args.size() > 1)
      throw new ScanningInitialisationException("illegal settype arguments");
    d_name = n;
    // The cast is done here so a non-String argument fails during setup and not later in eval.
    if ( args.size()==1 )
    {
      try
      {  d_type = (String) args.get(0); }
      catch (Exception e)
      {
        throw new ScanningInitialisationException("illegal reference argument");
      }

    }
    else //args.size() ==0
      d_type = null;
  }
  /**
   * Sets the event type and returns it
   */
  public Object eval(Source log, Object line, PlatformEvent pe, Object input)
  {
    //if d_type is not set, use the input object
    if ( input!=null && d_type ==null )
    {
      pe.setType( String.valueOf( input));
      return input;
    }
    
    //use d_type and set it as the result
    pe.setType(d_type);
    return d_type;    
  }
  /**
   * Returns "settype'+'"+type
   */
  public String toString() 
  {
    if( d_type!=null)
      return d_name+"+"+d_type;
    else
      return d_name;
  }
}
