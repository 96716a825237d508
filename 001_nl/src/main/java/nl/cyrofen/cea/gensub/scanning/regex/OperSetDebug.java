/*
 * GSL operator that switches debug mode on the GSL_Element it was configured with. setArguments
 * must run before eval, because eval uses the element and flag it stores; each eval call then
 * applies the same flag and returns null whatever the input.
 */
package nl.cyrofen.cea.gensub.scanning.regex;

import java.util.List;

import nl.cyrofen.cea.gensub.matching.PlatformEvent;
import nl.cyrofen.cea.gensub.scanning.ScanningInitialisationException;
import nl.cyrofen.cea.gensub.scanning.Source;

public class OperSetDebug implements GSL_Operator
{
  String d_name;
  String d_lit;
  GSL_Element d_element = null;  
  boolean d_debugmode;

  /**
   * Constructor.
   */
  protected OperSetDebug()
  {
  }
  /**
   * Sets the debug mode argument, "on" or "off".
   */
  public void setArguments(String n, List args, GSL_Element element)
  {
    d_name = n;
    // Exactly one argument is accepted, and it must equal "on" or "off" exactly, so "ON" is
    // rejected.
    if (args.size() != 1 || !(args.get(0).equals("on") || args.get(0).equals("off")))
    {
      throw new ScanningInitialisationException("Syntax is debug+[on|off]");
    }

    d_lit = args.get(0).toString();
    // Having passed the check above, any argument that is not "on" is "off", which gives false.
    d_debugmode = args.get(0).equals("on");
    d_element = element;

  }
  /**
   * Sets the debug mode on the element and returns null
   */
  public Object eval(Source log, Object line, PlatformEvent pe, Object input)
  {
    d_element.setDebugMode(d_debugmode);
    return null;
  }

  /**
   * Returns name+'+'+mode
   */
  public String toString()
  {
    return d_name + "+" + d_lit;
  }
}
