package nl.cyrofen.cea.gensub.generating.grouping;

import java.util.Collection;
import java.util.Iterator;

import nl.cyrofen.cea.gensub.generating.model.GemGroup;

/**
 * True when the value names any group in the collection; an empty collection gives false.
 */
public class In implements Function
{ public boolean match (final Object fieldvalue, final String value)
  { final Collection fvalue = (Collection) fieldvalue;
    Iterator groups = fvalue.iterator();
    while (groups.hasNext())
    { GemGroup group = (GemGroup) groups.next();
      // Names are compared exactly and case-sensitively; a group whose name is null throws.
      if (group.name().equals (value))
      { return true;
      }
    }
    return false;
  }

  public String toString()
  { return "in";
  }
} // End class In
