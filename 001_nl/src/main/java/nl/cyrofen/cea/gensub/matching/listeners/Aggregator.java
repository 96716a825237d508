/*
 * Merges platform events that share the values of the configured equality fields into one pending
 * event per key, and hands each pending event to the reservoir once d_period has passed since its
 * first arrival. hear() first rewrites the target fields through a strategy object chosen in
 * configure, then either folds the candidate into the stored event or stores it with a timeout
 * node. The TimeOutList keeps keys in arrival order; each real event or bouncer tick flushes the
 * keys that are due, and finish() flushes all of them. Without equality fields each event is
 * flushed at once. hear relies on configure having set the reservoir and strategy.
 */
package nl.cyrofen.cea.gensub.matching.listeners;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import nl.cyrofen.cea.gensub.matching.PlatformEvent;
import nl.cyrofen.cea.gensub.matching.Reservoir;
import nl.cyrofen.cea.gensub.matching.interpreter.Incarnation;

public class Aggregator implements PlatformEventListener
{
  /**
   * Passed to the strategy when it is built, and stamped on every flushed event.
   */
  int d_threshold = 0;
  private List d_targets = new ArrayList();
  /**
   * A set, so duplicate names collapse and createEqualityKey walks the names in set order, not in
   * configuration order.
   */
  private HashSet d_equalityfields = new HashSet();
  String d_description;
  /**
   * Maps each equality Key to the event being built for it; every entry has a matching TimeOutList
   * node and is removed when flushed.
   */
  private HashMap d_events = new HashMap();
  /**
   * Milliseconds; configure overwrites it without a floor, so zero or less makes a stored event
   * due on the next expire with an equal or later date.
   */
  private long d_period = java.util.concurrent.TimeUnit.SECONDS.toMillis( 1 );
  private AggregatorState d_state = null;
  private Reservoir d_reservoir = null;
  private TimeOutList d_timeoutlist = new TimeOutList( this );

  /**
   * gets global state
   */
  public Aggregator()
  {
    // Registration lets the bouncer's synthetic ticks reach hear, and those ticks drive expiry
    // when no real events arrive.
    Bouncer.getInstance().register( this );
  }

  /**
   * config gets local state
   */
  public void configure( Incarnation p_incarnation, Reservoir p_reservoir )
  {
    d_separator = p_incarnation.getString( "separator" );
    if( d_separator == null )
    {
      d_separator = "/";
    }

    d_threshold = ( int ) p_incarnation.getLong( "threshold" );

    d_period = p_incarnation.getLong( "period" );

    d_strategy = p_incarnation.getString( "strategy" );

    // Must follow the reads above, because the strategy takes the separator and threshold at
    // construction.
    setStrategy( d_separator, d_strategy );

    String pathcomponents = p_incarnation.getString( "targets" );

    if( pathcomponents != null )
    {
      StringTokenizer st = new StringTokenizer( pathcomponents, "," );
      while( st.hasMoreTokens() )
      {
        d_targets.add( st.nextToken() );
      }
    }

    String equality = p_incarnation.getString( "equality" );
    if( equality != null )
    {
      StringTokenizer st = new StringTokenizer( equality, "," );
      while( st.hasMoreTokens() )
      {
        d_equalityfields.add( st.nextToken() );
      }
    }

    d_reservoir = p_reservoir;

    d_description = p_incarnation.getString( "description" );
    if( d_description == null )
    {
      d_description = getClass().getName();
    }
  }

  /**
   * "directory" selects AggregatorSimple and "list" the base AggregatorState; any other value,
   * null included, selects AggregatorTree. Each call builds a fresh object, so a tree's learned
   * counts are dropped.
   */
  private void setStrategy( String p_separator, String p_strategy )
  {
    if( "directory".equals( p_strategy ) )
    {
      d_state = new AggregatorSimple( p_separator, d_threshold );
    }
    else if( "list".equals( p_strategy ) )
    {
      d_state = new AggregatorState( p_separator, d_threshold );
    }
    else
    {
      d_state = new AggregatorTree( p_separator, d_threshold );
    }
  }

  /**
   * Date of the last real event; timeAnomaly replaces it on every call.
   */
  private Date d_previous_date = null;
  private String d_strategy;
  private String d_separator;

  // method returns true if there is a time anomaly
  private boolean timeAnomaly( Date p_latest_date )
  {
    boolean r = false;

    if( d_previous_date == null )
    {
      // there was no time anomaly
      r = false;
    }
    else if( d_previous_date.compareTo( p_latest_date ) > 0 )
    {
      // the new event has a lower date, which is a time anomaly
      r = true;
    }
    else
    {
      // the new event has higher or equal date to the previous event, this is
      // no time anomaly
      //
      r = false;
    }

    // update previous time
    d_previous_date = p_latest_date;

    return r;
  }

  public void hear( PlatformEvent p_pe, Incarnation p_incarnation )
  {
    // Ticks only flush due events; they are neither counted nor checked for anomalies.
    if( Bouncer.TYPE.equals( p_pe.getType() ) )
    {
      d_timeoutlist.expire( p_pe.getDate() );
      return;
    }

    // check time anomaly
    if( timeAnomaly( p_pe.getDate() ) )
    {
      // time anomaly has occured, start timelist over.
      finish();
      // When a date goes backwards, all pending events are flushed and the strategy is rebuilt, so
      // aggregation restarts from the earlier date.
      setStrategy( d_separator, d_strategy );
    }

    //
    // create a new event to not mess with the original one
    // because we plan to store that one!
    //
    PlatformEvent candidate = new PlatformEvent( p_pe );

    // Done before building the key, so paths that collapse to the same starred form share one
    // pending event.
    replaceValues( candidate );

    if( d_equalityfields.size() != 0 )
    {
      Key key = createEqualityKey( candidate );

      //
      // check if we need to flush a few items
      //
      d_timeoutlist.expire( candidate.getDate() );

      // The lookup follows expire, so if this key's old event was just flushed, the candidate
      // starts a new one.
      PlatformEvent existing = ( PlatformEvent ) d_events.get( key );

      // A candidate without a count counts as 1 event, so combine's sum adds it; a count it
      // already carries is kept.
      updateCountIfZero( candidate );

      if( existing != null )
      {
        combine( existing, candidate );
      }
      else
      {
        // Nodes are appended in arrival order, and expire looks only at the head, so expiry
        // depends on dates not going backwards, which the anomaly check keeps.
        d_timeoutlist.add( candidate.getDate(), key );
        d_events.put( key, candidate );
      }
    }
    else
    {
      updateCountIfZero( candidate );
      flushEvent( candidate );
    }
  }

  /**
   * Each target property that is present is turned into a string and replaced by the strategy's
   * form; absent targets stay absent.
   */
  void replaceValues( PlatformEvent p_pe )
  {
    Iterator it_targets = d_targets.iterator();

    while( it_targets.hasNext() )
    {
      String targetname = ( String )it_targets.next();
      Object property = p_pe.getProperty( targetname );

      if( property != null )
      {
        String target = String.valueOf( property );

        p_pe.setProperty( targetname, d_state.getAggregatedString( target ) );
      }
    }
  }

  /**
   * A missing property becomes a null element, which Key handles through String.valueOf.
   */
  Key createEqualityKey( PlatformEvent p_pe )
  {
    List r = new ArrayList();

    Iterator it = d_equalityfields.iterator();
    while( it.hasNext() )
    {
      String valuename = ( String ) it.next();
      r.add( p_pe.getProperty( valuename ) );
    }

    return new Key( r );
  }

  /**
   * Merges every property of the newer event except the equality fields and names starting with
   * "platformevent" through the strategy. The stored event keeps its first date, which its timeout
   * node uses, while the end time moves to the newer date.
   */
  void combine( PlatformEvent existing, PlatformEvent other )
  {
    Iterator otherfields = other.propertyIterator();

    while( otherfields.hasNext() )
    {
      Map.Entry me = ( Map.Entry ) otherfields.next();
      String name = ( String ) me.getKey();
      Object existingvalue = existing.getProperty( name );

      if( ! d_equalityfields.contains( name )
          && ! name.startsWith( "platformevent" ) )
      {
        existing.setProperty( name, d_state.aggregateValue( existingvalue, me.getValue() ) );
      }
    }

    existing.setProperty( "platformeventendtime", other.getDate() );

    updateCount( existing, other );
  }

  /**
   * Missing counts count as 0; for example, 3 and 1 give 4, stored as an Integer.
   */
  void updateCount( PlatformEvent target, PlatformEvent counted )
  {
    Number evcount = ( Number )target.getProperty( "platformeventcount" );
    Number excount = ( Number )counted.getProperty( "platformeventcount" );

    if( evcount == null )
    {
      evcount = new Integer( 0 );
    }

    if( excount == null )
    {
      excount = new Integer( 0 );
    }

    target.setProperty( "platformeventcount",
                        new Integer( evcount.intValue()+ excount.intValue() ) );
  }

  void updateCountIfZero( PlatformEvent p_pe )
  {
    Number count = ( Number )p_pe.getProperty( "platformeventcount" );

    if( count == null )
    {
      p_pe.setProperty( "platformeventcount", new Integer( 1 ) );
    }
  }

  void updateCount( PlatformEvent p_pe )
  {
    Number count = ( Number )p_pe.getProperty( "platformeventcount" );

    if( count == null )
    {
      count = new Integer( 0 );
    }

    p_pe.setProperty( "platformeventcount", new Integer( count.intValue()+1 ) );
  }

  /**
   * Stamps the configuration values on the event before it leaves for the reservoir.
   */
  void flushEvent( PlatformEvent p_pe )
  {
    p_pe.setProperty( "description", d_description );
    p_pe.setProperty( "threshold", new Integer( d_threshold ) );
    p_pe.setProperty( "period", new Long( d_period ) );

    d_reservoir.addEvent( p_pe );
  }

  public void finish()
  {
    d_timeoutlist.finish();
  }

  /**
   * FIFO of date and key nodes whose head is the oldest pending event.
   */
  private static class TimeOutList extends LinkedList
  {
    private final Aggregator aggregator;

    public TimeOutList( Aggregator p_aggregator )
    {
      aggregator = p_aggregator;
    }

    public void add( Date p_time, Key p_key )
    {
      add( new TimeOutNode( p_time, p_key ) );
    }

    /**
     * Stops at the first node that is not yet due. With a period of 1000 ms, a head dated at 0 ms
     * is flushed by a date of 1000 ms but not by one of 999 ms.
     */
    public void expire( Date p_time )
    {
      boolean timed_out = true;

      while( size() != 0 && timed_out )
      {
        TimeOutNode node = ( TimeOutNode )this.getFirst();

        timed_out = node.timedOut( p_time );

        if( timed_out )
        {
          remove( 0 );
          aggregator.flushEvent( ( PlatformEvent )
                                 aggregator.d_events.remove( node.getKey() ) );
        }
      }
    }

    /**
     * Flushes every pending event whatever its date, leaving both the list and d_events empty.
     */
    public void finish()
    {
      while( size() != 0 )
      {
        TimeOutNode node = ( TimeOutNode )this.getFirst();

        remove( 0 );

        aggregator.flushEvent( ( PlatformEvent )aggregator.d_events.remove( node.getKey() ) );
      }
    }

    private class TimeOutNode
    {
      private Date d_time;
      private Key d_platformeventkey;

      public TimeOutNode( Date p_time, Key p_key )
      {
        d_time = p_time;
        d_platformeventkey = p_key;
      }

      public final Key getKey()
      {
        return d_platformeventkey;
      }

      public final boolean timedOut( Date p_time )
      {
        return p_time.getTime() - d_time.getTime() >= aggregator.d_period;
      }
    }
  }
}
