/*
 * Matches when the field value's string form equals the value exactly; null reads as "null".
 */
package nl.cyrofen.cea.gensub.generating.grouping;

public class Match implements Function
{
    public boolean match(Object fieldvalue, String value) 
    {
        return String.valueOf(fieldvalue).equals(value);
    }   

    public String toString()
    {
        return "match";
    }
}
