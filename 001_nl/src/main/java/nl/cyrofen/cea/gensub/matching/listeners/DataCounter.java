/*
 * Counter whose threshold is compared with the number of distinct data keys per equality key in
 * the window, not with the number of events. The matching data keys are written joined by ":" into
 * the "message" property.
 */
package nl.cyrofen.cea.gensub.matching.listeners;

import java.util.Iterator;
import java.util.Map;

import nl.cyrofen.cea.gensub.matching.PlatformEvent;

public class DataCounter extends AbstractCounter
{
  public long dataCount( Map p_data )
  {
    return p_data.size();
  }

  public void finishEvent( Map p_data, PlatformEvent p_pe )
  {
    StringBuffer message = new StringBuffer( 255 );

    // The map is a TreeMap built by incrementCount, so the keys come in Key.compareTo order.
    Iterator it = p_data.keySet().iterator();
    while( it.hasNext() )
    {
      message.append( it.next() );

      if( it.hasNext() )
      {
        message.append( ":" );
      }
    }

    p_pe.setProperty( "message", message.toString() );
  }
}
