package nl.cyrofen.cea.gensub.matching.listeners;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

import nl.cyrofen.cea.gensub.matching.PlatformEvent;
import nl.cyrofen.cea.gensub.matching.Reservoir;
import nl.cyrofen.cea.gensub.matching.interpreter.Incarnation;

/**
 * Counts events in a sliding window of BUCKETCOUNT buckets covering d_period. Subclasses decide,
 * per equality key, what the count is and what goes into the emitted event.
 */
public abstract class AbstractCounter implements PlatformEventListener
{
  /**
   * a sliding/rollover window: a list of maps with maps
   * so: [ key1 : [dataKey1:Value1, dataKey2:Value2], key2:[...]]
   * the first level key is bookkeeping for e.g. ip
   * the inner level key is bookkeeping for e.g. username
   */
  LinkedList d_buckets = new LinkedList();
  long d_firstbucketstart = 0;
  long d_lastbucketend = 0;

  long d_bucketduration = 1; // this value doesn't matter
  long d_period = java.util.concurrent.TimeUnit.SECONDS.toMillis( 1 );
  long d_threshold = 0;

  public final int BUCKETCOUNT = 10;

  List d_equalityfields = new ArrayList();
  List d_datafields = new ArrayList();
  List d_preservefields = null;

  Reservoir d_reservoir;

  String d_description;

  /**
   * Counter's constructor reads preserved fields from this event, so it must be set before any
   * Counter(1) is made.
   */
  PlatformEvent d_event = null; // is only in the scope of the hear() method!

  protected AbstractCounter()
  {
    Bouncer.getInstance().register( this );
  }

  public void configure( Incarnation p_incarnation, Reservoir p_reservoir )
  {
    d_period = p_incarnation.getLong( "period" );

    // A zero or negative period falls back to one second so the bucket duration stays positive.
    if( d_period <= 0 )
    {
      d_period = 1000;
    }

    d_threshold = p_incarnation.getLong( "threshold" );

    String equality = p_incarnation.getString( "equality" );
    if( equality != null )
    {
      StringTokenizer st = new StringTokenizer( equality, "," );
      while( st.hasMoreTokens() )
      {
        d_equalityfields.add( st.nextToken() );
      }
    }

    String data = p_incarnation.getString( "data" );
    if( data != null )
    {
      StringTokenizer st = new StringTokenizer( data, "," );
      while( st.hasMoreTokens() )
      {
        d_datafields.add( st.nextToken() );
      }
    }

    d_description = p_incarnation.getString( "description" );
    if( d_description == null )
    {
      d_description = getClass().getName();
    }

    String preserve = p_incarnation.getString( "preserve" );
    if( preserve != null )
    {
      d_preservefields = new ArrayList();

      StringTokenizer st = new StringTokenizer( preserve, "," );
      while( st.hasMoreTokens() )
      {
        d_preservefields.add( st.nextToken() );
      }
    }

    // With the ten buckets each bucket spans a tenth of the period, e.g. 1000 ms gives 100 ms,
    // and at least 1 ms, so that the advance loop in hear() ends.
    d_bucketduration = Math.max( 1, d_period / BUCKETCOUNT );

    d_reservoir = p_reservoir;
  } 

  private Key getEquality( PlatformEvent p_pe )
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

  private Key getData( PlatformEvent p_pe )
  {
    List r = new ArrayList();

    Iterator it = d_datafields.iterator();
    while( it.hasNext() )
    {
      String valuename = ( String ) it.next();
      r.add( p_pe.getProperty( valuename ) );
    }

    return new Key( r );
  }

  protected void restoreFields( PlatformEvent p_pe, Key p_key, List p_destination )
  {
    for( int i = 0; i < p_key.values().length; i++ )
    {
      p_pe.setProperty( ( String ) p_destination.get( i ), p_key.values()[ i ] );
    }
  }

  /**
   * Every event, bouncer ones included, first moves the window up to its date. Only real events
   * are counted, and always into the newest bucket.
   */
  public void hear( PlatformEvent p_pe, Incarnation p_incarnation )
  {
    d_event = p_pe;

    long date = p_pe.getDate().getTime();
    Key equality = getEquality( p_pe );
    Key data = getData( p_pe );

    //
    // there might be no pe's for the whole period+bucketduration
    // and this mechanism is slow for larger gaps so a clear in
    // that case is better
    //
    if( d_lastbucketend == 0 || date - d_lastbucketend > d_period )
    {
      //
      // init or wait period is exceeded
      //
      if( d_buckets.size() > 0 )
      {
        //
        // wait period after which we get the first event in a while
        // so do a thresholdcheck on the old and dump them all at once
        // and start from scratch
        //
        checkThreshold();
        d_buckets.clear();
      }

      for( int i = 0; i < BUCKETCOUNT; i++ )
      {
        appendBucket();
      }

      //
      // this buckets start is the event date minus the period
      //
      d_firstbucketstart = date - d_period;
      d_lastbucketend = date;
    }

    // Each step checks the whole window before dropping the oldest bucket, so counts in that
    // bucket still reach the threshold check.
    while( d_lastbucketend <= date )
    {
      checkThreshold();
      removeBucket();
      appendBucket();
    }

    //
    // do not count the artificial bouncer events
    //
    if( ! Bouncer.TYPE.equals( p_pe.getType() ) )
    {
      incrementCount( lastBucket(), equality, data, new Counter( 1 ) );
    }
  }

  /**
   * we use this counter class to keep track of values for a field in an event
   * it is also used in the preservefield mechanism
   */
  protected class Counter
  {
    public int d_count = 0;
    public Object[] d_fields = null;

    /**
     * when preservefields are set and the count is 1, the preserved
     * properties of the current event are copied.
     * @param p_count the initial count
     */
    Counter( int p_count )
    {
      d_count = p_count;

      // Only a count of one takes a snapshot of the current event. Counter(0) accumulators start
      // without fields and take them over through increment().
      if( p_count == 1 )
      {
        if( d_preservefields != null )
        {
          d_fields = new Object[ d_preservefields.size() ];

          for( int i = 0; i < d_fields.length; i++ )
          {
            d_fields[ i ] = d_event.getProperty( ( String ) d_preservefields.get( i ) );
          }
        }
      }
    }

    /**
     * Preserved fields are merged per position. A null takes the other value, and two differing
     * non-null values become "*".
     */
    public final void increment( Counter p_counter )
    {
      d_count += p_counter.d_count;

      if( d_fields == null && p_counter.d_fields != null )
      {
        d_fields = new Object[ p_counter.d_fields.length ];
        System.arraycopy( p_counter.d_fields, 0,
                          d_fields, 0,
                          d_fields.length );
      }
      else if( p_counter.d_fields != null )
      {
        // both d_fields and p_counter.d_fields must be !=null and the size
        // of d_fields = p_counter.d_fields
        for( int i = 0; i < d_fields.length; i++ )
        {
          Object aok = d_fields[ i ];
          Object nok = p_counter.d_fields[ i ];

          if( aok == null )
          {
            d_fields[ i ] = nok;
          }
          else if( nok != null && ! aok.equals( nok ) )
          {
            d_fields[ i ] = "*";
          }
        }
      }
    }

    public final int get()
    {
      return d_count;
    }
  }

  /**
   * The totals come from every Counter for one equality key. Only non-null merged fields are
   * written onto the event.
   */
  protected void preserveFields( Map p_values, PlatformEvent p_pe )
  {
    if( d_preservefields != null )
    {
      Counter total = new Counter( 0 );

      Iterator it = p_values.values().iterator();
      while( it.hasNext() )
      {
        Counter value = ( Counter ) it.next();
        total.increment( value );
      }

      for( int i = 0; i < d_preservefields.size(); i++ )
      {
        // With preserve fields configured this holds an array only if some counter had one. If no
        // counter in the map had fields, d_fields is still null here.
        Object keylet = total.d_fields[ i ];

        if( keylet != null )
        {
          p_pe.setProperty( ( String ) d_preservefields.get( i ), keylet );
        }
      }
    }
  }

  protected void summarizeCount( Map p_target )
  {
    Iterator it_buckets = d_buckets.iterator();
    while( it_buckets.hasNext() )
    {
      Map bucket = ( HashMap ) it_buckets.next();

      Iterator it_equality = bucket.keySet().iterator();
      while( it_equality.hasNext() )
      {
        Key equality = ( Key ) it_equality.next();
        Map dataMap = ( Map ) bucket.get( equality );

        Iterator it_data = dataMap.keySet().iterator();
        while( it_data.hasNext() )
        {
          Key data = ( Key )it_data.next();

          incrementCount( p_target, equality, data, getCounter( bucket, equality, data ) );
        }
      }
    }
  }

  public abstract long dataCount( Map p_data );

  public abstract void finishEvent( Map p_data, PlatformEvent p_pe );

  /**
   * A match emits one event per equality key whose count reaches the threshold, then removes that
   * key from all buckets so it is reported once. A threshold of zero matches every key present.
   */
  protected void checkThreshold()
  {
    //
    // we need to set d_event to null now, otherwise we will get one too much
    // if we need to cleanup the old buckets in the next statement.
    //
    PlatformEvent savepe = d_event;
    // Nulling the event stops Counter(0) accumulators from grabbing the current event's fields
    // during the summing below.
    d_event = null;

    Map total = new HashMap();

    summarizeCount( total );

    Iterator it_total = total.keySet().iterator();
    while( it_total.hasNext() )
    {
      Key equality = ( Key ) it_total.next();
      Map data = ( Map ) total.get( equality );
      long count = dataCount( data );

      if( count >= d_threshold )
      {
        PlatformEvent pe = new PlatformEvent( -1 );

        preserveFields( data, pe );
        restoreFields( pe, equality, d_equalityfields );

        pe.setType( this.getClass().getName() );
        // The emitted event covers the whole window, from the first bucket start to the last
        // bucket end.
        pe.setDate( new Date( d_firstbucketstart ) );
        pe.setProperty( "platformeventendtime", new Date( d_lastbucketend ) );
        pe.setProperty( "platformeventcount", new Long( count ) );
        pe.setProperty( "description", d_description );
        pe.setProperty( "threshold", new Long( d_threshold ) );
        pe.setProperty( "period", new Long( d_period ) );

        finishEvent( data, pe );

        d_reservoir.addEvent( pe );

        // no need to count this ip twice...
        clearBuckets( equality );
      }
    }

    d_event = savepe;
  }

  private void clearBuckets( Key p_equality )
  {
    Iterator it_buckets = d_buckets.iterator();
    while( it_buckets.hasNext() )
    {
      Map bucket = ( Map ) it_buckets.next();

      bucket.remove( p_equality );
    }
  }

  private void appendBucket()
  {
    d_buckets.add( new HashMap() );
    d_lastbucketend += d_bucketduration;
  }

  private void removeBucket()
  {
    d_buckets.remove( 0 );
    d_firstbucketstart += d_bucketduration;
  }

  private Map lastBucket()
  {
    return ( Map ) d_buckets.getLast();
  }

  private Map firstBucket()
  {
    return ( Map ) d_buckets.getFirst();
  }

  /**
   * Equality keys map to a TreeMap of data keys, which keeps the data keys sorted through
   * Key.compareTo.
   */
  private void incrementCount( Map p_bucket, Key p_equality, Key p_data, Counter p_delta )
  {
    Map data = null;

    if( ! p_bucket.containsKey( p_equality ) )
    {
      p_bucket.put( p_equality, data = new TreeMap() );
    }
    else
    {
      data = ( TreeMap ) p_bucket.get( p_equality );
    }

    Counter current = ( Counter )data.get( p_data );

    if( current == null )
    {
      current = new Counter( 0 );
      data.put( p_data, current );
    }

    current.increment( p_delta );
  }

  private Counter getCounter( Map p_bucket, Key p_equality, Key p_dataname )
  {
    Map data = ( Map ) p_bucket.get( p_equality );

    if( data == null )
    {
      return new Counter( 0 );
    }

    Counter r = ( Counter ) data.get( p_dataname );

    if( r == null )
    {
      return new Counter( 0 );
    }

    return r;
  }

  public void finish()
  {
    checkThreshold();
  }
}
