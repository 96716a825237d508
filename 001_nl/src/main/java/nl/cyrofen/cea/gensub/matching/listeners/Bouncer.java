/*
 * Keeps one shared list of listeners and sends each of them a synthetic "bouncer" event with a
 * given date, or the current time, so time-based listeners can expire state when no real events
 * arrive.
 */
package nl.cyrofen.cea.gensub.matching.listeners;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import nl.cyrofen.cea.gensub.matching.PlatformEvent;

public class Bouncer
{
  public static final String TYPE = "bouncer";

  List d_listeners = new ArrayList();

  private static Bouncer s_bouncer = null;

  /**
   * Built on first call; listeners register only with this instance, even though the constructor
   * is public.
   */
  public static Bouncer getInstance()
  {
    if( s_bouncer == null )
    {
      s_bouncer = new Bouncer();
    }

    return s_bouncer;
  }

  public Bouncer()
  {
  }

  void register( PlatformEventListener p_pel )
  {
    d_listeners.add( p_pel );
  }

  public void bounce( Date p_date )
  {
    PlatformEvent pe = new PlatformEvent( TYPE, p_date, -1 );

    Iterator it = d_listeners.iterator();
    while( it.hasNext() )
    {
      PlatformEventListener pel = ( PlatformEventListener )it.next();

      // The incarnation is passed as null, so listeners must not use it for bouncer events.
      pel.hear( pe, null );
    }
  }

  public void bounce()
  {
    bounce( new Date() );
  }

  public void clear()
  {
    d_listeners.clear();
  }
}
