/*
 * Tuple of field values used as a grouping key. Equality compares the elements with Arrays.equals,
 * while hashing and ordering use each element's String.valueOf form, so null counts as "null".
 */
package nl.cyrofen.cea.gensub.matching.listeners;

import java.util.Arrays;
import java.util.List;

public class Key implements Comparable
{
  private Object[] d_keylets;

  Key( List p_list )
  {
    d_keylets = p_list.toArray();
  }

  public boolean equals( Object p_other )
  {
    if( p_other != null
        && p_other instanceof Key )
    {
      Key other = ( Key ) p_other;

      return Arrays.equals( d_keylets, other.d_keylets );
    }

    return false;
  }

  /**
   * Sums each position's index and its string hash; for ["a","b"] that is hash("a") plus 1 plus
   * hash("b").
   */
  public int hashCode()
  {
    int r = 0;

    for( int i = 0; i < d_keylets.length; i++ )
    {
      Object keylet = d_keylets[ i ];

      r += i + String.valueOf( keylet ).hashCode();
    }

    return r;
  }

  /**
   * Returns the internal array, so changing it changes this key's equality and hash.
   */
  public Object[] values()
  {
    return d_keylets;
  }

  public String toString()
  {
    StringBuffer sb = new StringBuffer();

    for( int i = 0; i < d_keylets.length; i++ )
    {
      if( i != 0 )
      {
        sb.append( ':' );
      }
      sb.append( d_keylets[ i ] );
    }

    return sb.toString();
  }

  /**
   * Compares the string forms position by position, and the first difference decides. When the
   * shorter key is a prefix of the longer one, the shorter sorts first, so ["a"] sorts before
   * ["a","b"].
   */
  public int compareTo( Object p_other )
  {
    int r = 0;

    if( p_other == this )
    {
      return 0;
    }

    if( p_other == null )
    {
      throw new NullPointerException( "No null pointers in this map!" );
    }

    Key other = ( Key )p_other;

    int minlen = Math.min( d_keylets.length, other.d_keylets.length );

    for( int i = 0; r == 0 && i < minlen; i++ )
    {
      r = String.valueOf( d_keylets[ i ] ).compareTo( String.valueOf( other.d_keylets[ i ] ) );
    }

    if( r == 0 )
    {
      r = d_keylets.length - other.d_keylets.length;
    }

    return r;
  }
}
