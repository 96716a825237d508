/*
 * Computes one named attribute of a GemItem by visiting it. newAspect turns a name into a copy of
 * a prototype from s_nameToAspect, or into an AspectValue when the name is not in the table. eval
 * then sends the item back to the matching handler, which leaves its answer in d_result. The
 * prototypes cover fixed dimension fields, the event timestamp, the groups passed to eval and
 * retired names. Handlers and eval share d_result and d_groups, so the value returned always
 * belongs to the most recent eval on that instance.
 */
package nl.cyrofen.cea.gensub.generating.grouping;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import nl.cyrofen.cea.gensub.generating.model.AbstractGemItemService;
import nl.cyrofen.cea.gensub.generating.model.GemDimension;
import nl.cyrofen.cea.gensub.generating.model.GemItem;
import nl.cyrofen.cea.gensub.generating.model.GemTable;

public class Aspect extends AbstractGemItemService implements Cloneable {
    /**
     * Set by whichever handler the visited item reaches; eval clears it first, so an item whose
     * handler sets nothing yields null.
     */
    protected Object     d_result = null;
    /**
     * The collection handed to eval; only the Group aspect reads it.
     */
    protected Collection d_groups = null;
    /**
     * Used as the lookup key by AspectValue, as the sole basis of equals and in error messages;
     * stays "Unknown" unless newAspect sets it.
     */
    protected String d_name   = "Unknown";
    /**
     * Fixed marker returned by OldValue for retired aspect names in place of any dimension data.
     */
    static final String MATCH_ANYTHING = "this is a very special string that ...";

    /**
     * Double dispatch: item.accept calls back the handler for its own type (handle overloads,
     * handleDimension or handleTable), and that handler writes d_result.
     */
    public Object eval(GemItem item, Collection groups) {
        d_result = null;
        d_groups = groups;
        item.accept(this);
        return d_result;
    }

    /**
     * Each key gets its own prototype instance, but one class serves several names and picks the
     * field by dimension type: for example "realname" on a Source gives realname(), while on an
     * Object it gives name().
     */
    static Map s_nameToAspect = new HashMap();
    static {
        // special
        s_nameToAspect.put("objectname",                new Value1());
        s_nameToAspect.put("objectpath",                new Value2());
        s_nameToAspect.put("objecttype",                new Value3());
        s_nameToAspect.put("realname",                  new Value1());
        s_nameToAspect.put("logonname",                 new Value2());
        s_nameToAspect.put("eventplatforminstancename", new Value1());
        s_nameToAspect.put("platformname",              new Value1());
        s_nameToAspect.put("eventplatformname",         new Value2());
        s_nameToAspect.put("platformtype",              new Value2());
        s_nameToAspect.put("eventmainclass",            new Value1());
        s_nameToAspect.put("eventclass",                new Value2());
        s_nameToAspect.put("successclass",              new Value3());
        s_nameToAspect.put("eventtimestamp",            new TimeStamp());
        // groups
        s_nameToAspect.put("obj_group",          new Group());
        s_nameToAspect.put("src_group",          new Group());
        s_nameToAspect.put("evpli_group",        new Group());
        s_nameToAspect.put("platform_group",     new Group());
        s_nameToAspect.put("event_group",        new Group());
        s_nameToAspect.put("time_group",         new Group());
        s_nameToAspect.put("period_group",       new Group());
        // old aspects
        s_nameToAspect.put("src_platformname",         new OldValue());
        s_nameToAspect.put("src_platformtype",         new OldValue());
        s_nameToAspect.put("src_eventplatform",        new OldValue());
        s_nameToAspect.put("src_eventplatformInstance",new OldValue());
        s_nameToAspect.put("obj_platformname",         new OldValue());
        s_nameToAspect.put("obj_platformtype",         new OldValue());
        s_nameToAspect.put("obj_eventplatform",        new OldValue());
        s_nameToAspect.put("obj_eventplatformInstance",new OldValue());
    }

    public static Aspect newAspect(String name) {
        try {
            Aspect aspect = (Aspect) s_nameToAspect.get(name);
            if (aspect != null) {
                // The name is written onto the shared prototype before cloning so the copy carries
                // it; the prototype itself keeps whatever name was last requested.
                aspect.d_name = name;
                return (Aspect) aspect.clone();
            } else {
                // Names not in the table are looked up at evaluation time in the dimension's own
                // aspect map.
                aspect = new AspectValue();
                aspect.d_name = name;
                return aspect;
            }
        } catch (CloneNotSupportedException cnse) {
            // The checked clone failure is wrapped so callers need not declare it.
            throw new RuntimeException("Aspect "+name+" could not be cloned");
        }
    }

    /**
     * Tables carry no aspects, so any subclass that does not override this fails, naming both the
     * aspect and the table.
     */
    public void handleTable(GemTable table) {
        throw new RuntimeException(d_name+" is an unknown Aspect of "+table.getTableName());
    }

    public String name() { return d_name; }
    public String toString() { return d_name; }

    /**
     * Equality depends only on d_name, so two aspects built from the same name are equal whatever
     * their subclass.
     */
    public boolean equals(Object other) {
        if (other instanceof Aspect) {
            return ((Aspect) other).d_name.equals(d_name);
        }
        return false;
    }

    /** Primary value of a dimension. */
    private static class Value1 extends Aspect {
        public void handle(GemDimension.Object object)  { d_result = object.name();       }
        public void handle(GemDimension.EventType event){ d_result = event.mainclass(); }
        public void handle(GemDimension.Source source)  { d_result = source.realname();  }
        public void handle(GemDimension.Platform pl)    { d_result = pl.name();   }
    }
    /** Secondary value of a dimension. */
    private static class Value2 extends Aspect {
        public void handle(GemDimension.Object object)  { d_result = object.path();       }
        public void handle(GemDimension.EventType event){ d_result = event.eventclass(); }
        public void handle(GemDimension.Source source)  { d_result = source.logonname();  }
        /**
         * The platform's type is reached through its asPlatformType view before its type string is
         * taken.
         */
        public void handle(GemDimension.Platform pl)    { d_result = pl.type().asPlatformType().type(); }
    }
    /**
     * Overrides only the Object and EventType handlers: object type and success class.
     */
    private static class Value3 extends Aspect {
        public void handle(GemDimension.Object object)  { d_result = object.type().asObjectType().type();     }
        public void handle(GemDimension.EventType event){ d_result = event.successclass().asSuccessClass().value(); }
    }
    private static class TimeStamp extends Aspect {
        /**
         * Pairs the timestamp with the dimension's own time zone, so GroupDate computes day, hour
         * and minute in that zone rather than the default one.
         */
        public void handle(GemDimension.Period period)  { d_result = new GroupDate(period.timestamp(), period.timezone().asTimeZone());   }
    }

    private static class AspectValue extends Aspect {
        public void handleDimension(GemDimension dimension) {
            // Reads the entry that AspectTarget.match copied into the dimension; a key that was
            // never set gives null.
            d_result = dimension.getAspects().get(d_name);
        }
    }

    private static class OldValue extends Aspect {
        public void handleDimension(GemDimension dimension) {
            // Every dimension gets the same marker, whatever its contents.
            d_result = MATCH_ANYTHING;
        }
    }

    private static class Group extends Aspect {
        public void handleDimension(GemDimension dimension) {
            // Returns the collection given to eval unchanged, not a copy.
            d_result = d_groups;
        }
    }
}
