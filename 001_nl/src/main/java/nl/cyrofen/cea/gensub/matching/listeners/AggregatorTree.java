/*
 * Tree strategy: learns the paths it is given in a tree keyed by their parts, and writes "*" for a
 * part until that part has been seen more often than a limit that grows with depth.
 */
package nl.cyrofen.cea.gensub.matching.listeners;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class AggregatorTree extends AggregatorState
{
  Node d_rootnode = new Node( 1 );

  public AggregatorTree( String p_separator, int p_threshold )
  {
    super( p_separator, p_threshold );
  }

  //
  // each node counts how often its path part has been seen below its parent
  //
  public class Node
  {
    Map d_subnodes = new HashMap();
    String d_part;
    int d_count = 0; // 0, the node does not yet exist
    /**
     * The root gets 1, and each child gets its parent's limit times d_threshold; with a threshold
     * of 3 that is 3 at the first level and 9 at the second.
     */
    long d_localthreshold = d_threshold;

    Node( long p_localthreshold )
    {
      d_localthreshold = p_localthreshold;
    }

    private final void increment()
    {
      ++d_count;
    }

    public final int getCount()
    {
      return d_count;
    }

    private Node getNode( String p_part )
    {
      Node node = ( Node )d_subnodes.get( p_part );

      if( node == null )
      {
        if( d_localthreshold < Integer.MAX_VALUE )
        {
          node = new Node( d_localthreshold * d_threshold );
        }
        else
        {
          //
          // prevent overflow
          //
          node = new Node( d_localthreshold );
        }

        d_subnodes.put( p_part, node );
      }

      node.increment();

      return node;
    }

    /**
     * The tokenizer returns the separators as tokens, so parts and delimiters alternate, and a
     * leading separator is itself treated as a part. A node's count rises before the test, so with
     * a limit of 3 the first three sightings give "*" and the fourth gives the part.
     */
    void addList( StringTokenizer p_parts, StringBuffer p_result )
    {
      Node node = this;

      while( p_parts.hasMoreTokens() )
      {
        String part = p_parts.nextToken();

        node = node.getNode( part );

        if( node.getCount() <= node.d_localthreshold )
        {
          p_result.append( "*" );
        }
        else
        {
          p_result.append( part );
        }

        if( p_parts.hasMoreTokens() )
        {
          String delimiter = p_parts.nextToken();

          p_result.append( delimiter );
        }
      }
    }
  }

  public String getAggregatedString( String p_path )
  {
    // A threshold of zero turns learning off and returns the path unchanged.
    if( d_threshold == 0 )
    {
      return p_path;
    }

    StringTokenizer pathlist = new StringTokenizer( p_path, d_separator, true );
    StringBuffer result = new StringBuffer( 255 );

    d_rootnode.addList( pathlist, result );

    return result.toString();
  }
}
