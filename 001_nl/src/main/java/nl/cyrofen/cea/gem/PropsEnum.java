package nl.cyrofen.cea.gem;

import java.util.Enumeration;
import java.util.StringTokenizer;

/**
 * Enumerator class to iterate through
 * items of list
 */
public class PropsEnum implements Enumeration 
{
	/** Tokenizer (comma and space are separators by default) */
    private StringTokenizer d_st = null;
	
	/**
	 * Constructor
	 * @param	str List of items
	 */
	public PropsEnum(String str)
	{
		// Empty tokens are skipped, so "a, ,b" yields "a" and "b"; a null string makes the
		// constructor throw.
		d_st  = new StringTokenizer(str, ", ", false);	
	}

	/** 
	 * Constructor with separators list
	 * @param	str List of items
	 * @param	strSeps List of separators
	 */
	public PropsEnum(String str, String strSeps)
	{
		d_st  = new StringTokenizer(str, strSeps, false);	
	}

	/**
	 * Check has next element
	 * 
	 * @return	true if has more elements
	 */
	public boolean hasMoreElements() 
	{
          return d_st.hasMoreTokens(); 	
	}

	/**
	 * Get next element
	 * @return	Next element from list
	 */
	public Object nextElement() 
	{
		// Trim matters only for custom separators that exclude spaces.
		return d_st.nextToken().trim();
	}
	
	/**
	 * Shows all elements
	 */
	public void show()
	{
		// Consumes the enumeration; afterwards hasMoreElements is false.
		for (; hasMoreElements(); ) {
			System.out.println("" + nextElement());
		}
	}
}
