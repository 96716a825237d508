/*
 * Negation of In: true only when no group in the collection is named exactly value.
 */
package nl.cyrofen.cea.gensub.generating.grouping;

import java.util.Collection;
import java.util.Iterator;

import nl.cyrofen.cea.gensub.generating.model.GemGroup;

public class Out implements Function 
{
    /**
     * An empty collection gives true. Elements must be GemGroup.
     */
    public boolean match(Object fieldvalue, String value) 
    {
        Collection fvalue = (Collection) fieldvalue;
        Iterator groups = fvalue.iterator();
        while (groups.hasNext()) 
        {
            GemGroup group = (GemGroup) groups.next();
            if (group.name().equals(value)) return false; 
        }
        return true;
    }   

    public String toString()
    {
        return "out";
    }
}
