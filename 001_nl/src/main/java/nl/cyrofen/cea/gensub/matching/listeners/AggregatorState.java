/*
 * Base "list" strategy: leaves paths unchanged and merges values into a colon-joined list.
 */
package nl.cyrofen.cea.gensub.matching.listeners;

public class AggregatorState
{
  String d_separator = null;
  int d_threshold = 0;

  public AggregatorState( String p_separator, int p_threshold )
  {
    d_threshold = p_threshold;
    d_separator = p_separator;
  }

  /**
   * A null aggregate or an equal value returns the new value. Otherwise the new text is appended
   * only if it is not already a substring, so "a:bc" merged with "b" stays "a:bc".
   */
  public Object aggregateValue( Object p_aggregate, Object p_other )
  {
    if( p_aggregate == null )
    {
      return p_other;
    }

    if( p_aggregate.equals( p_other ) )
    {
      return p_other;
    }

    String allvalues = String.valueOf( p_aggregate );
    String newvalue = String.valueOf( p_other );

    if( allvalues.indexOf( newvalue ) == -1 )
    {
      allvalues += ":" + newvalue;
    }

    return allvalues;
  }

  public String getAggregatedString( String p_path )
  {
    return p_path;
  }
}
