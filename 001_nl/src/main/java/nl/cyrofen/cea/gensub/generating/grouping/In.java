package nl.cyrofen.cea.gensub.generating.grouping;

import java.util.Collection;
import java.util.Iterator;

import nl.cyrofen.cea.gensub.generating.model.GemGroup;

public class In implements Function
{
    /**
     * True when any group in the collection has exactly the name value; an empty collection gives
     * false. Names are compared case-sensitively; a group whose name is null throws.
     */
    public boolean match(Object fieldvalue, String value) 
    {
        Collection fvalue = (Collection) fieldvalue;
        Iterator groups = fvalue.iterator();
        while (groups.hasNext()) 
        {
            GemGroup group = (GemGroup) groups.next();
            if (group.name().equals(value)) return true;
        }
        return false;
    }

    public String toString()
    {
        return "in";
    }
}
