package nl.cyrofen.cea.gensub.generating.grouping;

public class Start implements Function
{    
    /**
     * Throws when the field value is not a String.
     */
    public boolean match(Object fname, String value)
    {
        String fvalue = (String) fname;
        return fvalue.startsWith(value);
    }

    public String toString()
    {
        return "start";
    }
}
