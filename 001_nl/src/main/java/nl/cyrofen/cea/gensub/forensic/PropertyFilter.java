package nl.cyrofen.cea.gensub.forensic;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import nl.cyrofen.cea.gensub.matching.PlatformEvent;

/**
* This class represents a filter that will help conversion between named properties 
* from their original mnemonical form to newer, easier forms. This is used together with Table
* to be able to process easier to compare/aggregate/count names.
*/
public class PropertyFilter {
    
    private Map d_old_to_new = new LinkedHashMap();

    public void replace(String oldname, String newname) {
        d_old_to_new.put(oldname, newname);
    }
    
    /**
     * A property mapped to null gives null here, while an unknown property is returned unchanged.
     */
    public String filter( String oldname ) {
        if (!d_old_to_new.containsKey(oldname))
            return oldname;
        return (String) d_old_to_new.get(oldname);
    }

    /**
     * Renames properties in insertion order and removes those mapped to null; the event is changed
     * in place.
     */
    public PlatformEvent filter(PlatformEvent pe) {
        Iterator entries = d_old_to_new.entrySet().iterator();
        while (entries.hasNext()){
            Map.Entry entry = (Map.Entry) entries.next();
            String key = String.valueOf(entry.getKey());
            if (pe.getProperties().containsKey(key)){
                String newkey = (String) entry.getValue();
                Object value = pe.getProperty( key );
                pe.delProperty( key );
                if (newkey!=null)
                    pe.setProperty( newkey, value );
            }
        }
        return pe;
    }

}
