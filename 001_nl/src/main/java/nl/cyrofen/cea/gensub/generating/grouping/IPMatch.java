/*
 * Matches a dotted IPv4 address string against a pattern of four ranged fields. IPspec parses both
 * into inclusive per-field bounds, and ipMatchCompare requires each address field to lie inside
 * the pattern's bound for that field. Parsed patterns are cached in a static map, so each distinct
 * pattern string is parsed once. The address is parsed again on every call. A malformed address
 * just fails to match, while a malformed pattern throws.
 */
package nl.cyrofen.cea.gensub.generating.grouping;

import java.util.HashMap;
import java.util.Map;

/**
* The function ipmatch:
* The internetaddress in a pattern is of the format n.n.n.n
* where the fields can indicate a range of values:
*    a   is equivalent to a-a (0 <= a <= 255)
*    a-b is interval between a and b, with a <= b
*    *   is a wildcard (0-255)
*    
*<p>
*Matching is done by checking each field of the datastring.
*Leading spaces are ignored for ranges.
*/
public class IPMatch implements Function 
{
	private static class IPspecException extends RuntimeException
	{
		private final IPMatch owner;
		IPspecException(IPMatch owner)
		{
			this.owner = owner;
		}
		IPspecException(IPMatch owner,String message)
		{
			super(message);
			this.owner = owner;
		}
	}
	
    /**
     * Parsed form of one address or pattern: a pattern fills low and hi as inclusive bounds, while
     * an address uses only low and marks failure with a negative low[0].
     */
    private class IPspec
    {
        protected int[] low = new int[NUM_FIELDS];
        protected int[] hi = new int[NUM_FIELDS];

        public IPspec(String text,boolean isPattern)
        {
            int from, to = -1;
            // For empty text, to starts at 0, so the first field is already past the end: an empty
            // pattern pads to 0-255 everywhere and matches any valid address, while an empty
            // address gets -1.
            if (text.length() == 0) to = 0; 

            for (int i=0; i<NUM_FIELDS;i++)
            {
                if (to < text.length())
                {
                    from = to + 1;
                    to = text.indexOf('.',from);
                    if (to == -1) to = text.length();

                    String data = text.substring(from,to);
                    if (isPattern) 
                    {
                        int index;
                        // An empty side of the dash takes the outer bound, so "-10" is 0-10 and
                        // "200-" is 200-255. Only the part before the dash is trimmed.
                        if ( (index =data.indexOf('-')) >= 0) 
                        {
                            String sub = data.substring(0,index).trim();
                            if ("".equals(sub))
                            {
                                low[i] = 0;
                            }
                            else
                            {
                                try
                                {
                                    low[i] = Integer.parseInt(sub);
                                }
                                catch (NumberFormatException nfe)
                                {
                                    throw new NumberFormatException("Illegal IP field, number " + (i+1) + " (" + data + ")");
                                }
                            }   
                            sub = data.substring(index+1);
                            if ("".equals(sub))
                            {
                                hi[i] = BYTE_MAX;
                            }
                            else                                
                            {
                                try
                                {
                                    hi[i] = Integer.parseInt(sub);
                                }
                                catch (NumberFormatException nfe)
                                {
                                    throw new NumberFormatException("Illegal IP field, number " + (i+1) + " (" + data + ")");
                                }
                            }
                        }
                        else if ("*".equals(data.trim())) 
                        {
                            low[i] = 0; hi[i] = BYTE_MAX;
                        }
                        else
                        {
                            low[i] = hi[i] = Integer.parseInt(data);
                        }
                    }
                    else
                    {
                        try
                        {
                            low[i] = Integer.parseInt(data);
                        }
                        catch (NumberFormatException nfe)
                        {
                            // A non-numeric address field, including the empty one after a
                            // trailing dot, gives -2 and stops parsing.
                            low[0] = -2;
                            return;
                        }
                    }
                }
                else
                {
                    if (!isPattern) 
                    {
                        // An address with fewer than four fields, e.g. "10.1.2", is rejected with
                        // -1 rather than padded.
                        low[0] = -1;
                        return;
                    }
                    // pad data
                    for (;i<NUM_FIELDS;i++)
                    {                        
                        low[i] = 0; hi[i] = BYTE_MAX;
                    }
                    break;
                }
            }
            
            if (!isPattern)
            {
            	for (int i=0;i<NUM_FIELDS;i++)
            	{
					if (low[i] < 0 || low[i] > BYTE_MAX)
					{
						low[0] = -3;
						break;
					}
            	}
                // If to is still short of the end, a fifth field followed: "1.2.3.4.5" stops at
                // the dot before 5 and gets -4.
                if (to < text.length()) low[0] = -4;
            }
            else
            {
                for (int i=0;i<NUM_FIELDS;i++)
                {                        
                    // A pattern field fails when it is negative, reversed such as "9-3", or above
                    // 255.
                    if (low[i] < 0 || hi[i] < low[i] || hi[i] > BYTE_MAX) 
                    {
						throw new RuntimeException("IP field number " + (i+1)
                                                      + " (" + low[i] + "-" + hi[i] 
                                                      + ") out of range in " + text); 
                    }
                }
                if (to < text.length())                    
                {
                    throw new RuntimeException("Too many IP fields in " + text);
                }
            }
        }
 
        public boolean isValid()
        {
            return low[0] >= 0;
        }
    }

    private static final int NUM_FIELDS = 4;
    private static final int BYTE_MAX = 255;

    /**
     * Static, so it is shared by all instances. A pattern that throws while parsing is never
     * stored and throws again on each use.
     */
    static Map s_ipMatchPatterns = new HashMap();

    private boolean ipMatchCompare(String data,String pattern)
    {
        IPspec dataspec = new IPspec(data,false);
        // Because this returns first, a bad pattern only throws once a valid address is compared
        // against it.
        if (! dataspec.isValid() ) return false;
        
        IPspec patternspec = (IPspec) s_ipMatchPatterns.get(pattern);
        if (patternspec == null)
        {
            patternspec = new IPspec(pattern,true);
            s_ipMatchPatterns.put(pattern,patternspec);
        }
            
        for (int i=0;i<NUM_FIELDS;i++)
        {
            if (dataspec.low[i] < patternspec.low[i] || dataspec.low[i] > patternspec.hi[i]) 
                return false;
        }
        return true;
    }

    public boolean match(Object fieldvalue, String value)
    {
        // The field value must be a String; any other type throws ClassCastException.
        String fvalue = (String) fieldvalue;
        return ipMatchCompare(fvalue,value);
    }

    public String toString()
    {
        return "ipmatch";
    }
}
