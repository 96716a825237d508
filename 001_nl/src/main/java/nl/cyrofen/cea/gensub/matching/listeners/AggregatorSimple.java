/*
 * Directory strategy: merges two separator-delimited values part by part, keeps the common leading
 * parts, and ends with "*" at the first difference. Paths are passed through unchanged on input,
 * since getAggregatedString is inherited.
 */
package nl.cyrofen.cea.gensub.matching.listeners;

import java.util.StringTokenizer;

public class AggregatorSimple extends AggregatorState
{
  public AggregatorSimple( String p_separator, int p_threshold )
  {
    super( p_separator, p_threshold );
  }

  public Object aggregateValue( Object p_aggregate, Object p_other )
  {
    if( p_aggregate == null
        || p_aggregate.equals( p_other ) )
    {
      return p_other;
    }

    StringTokenizer agg = new StringTokenizer( String.valueOf( p_aggregate ), d_separator );
    StringTokenizer oth = new StringTokenizer( String.valueOf( p_other ), d_separator );

    String result = "";

    while( agg.hasMoreTokens() && oth.hasMoreTokens() )
    {
      String aggt = agg.nextToken();
      String otht = oth.nextToken();
      String add = aggt.equals( otht ) ? aggt : "*";

      if( result != "" )
      {
        result += d_separator;
      }
      result += add;

      if( add.equals( "*" ) )
      {
        //
        // after *'s you can't deduce anything useful
        //
        return result;
      }
    }

    if( agg.hasMoreTokens() || oth.hasMoreTokens() )
    {
      if( result != "" )
      {
        result += d_separator;
      }
      result += "*";
    }

    return result;
  }
}
