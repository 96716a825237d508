/*
 * Visitor that, for each gem item, records which item kind it is and builds the parts that
 * identify it. newReference, setIndex and getKey(GemItem) each clear per-item flags and call
 * item.accept(this), so that a handle method sets d_index, d_key and the flags; they then read
 * that state. All three share these fields between calls. newReference also hands out a running
 * number per kind, starting at 1. getKey chooses the key flavour from a static per-kind swappable
 * table and the cachable flag.
 */
package nl.cyrofen.cea.gensub.generating.gemdbstate;

import java.io.Serializable;

import nl.cyrofen.cea.gensub.generating.model.AbstractGemItemService;
import nl.cyrofen.cea.gensub.generating.model.GemDimension;
import nl.cyrofen.cea.gensub.generating.model.GemGroup;
import nl.cyrofen.cea.gensub.generating.model.GemItem;
import nl.cyrofen.cea.gensub.generating.model.GemMeta;
import nl.cyrofen.cea.gensub.generating.model.GemTable;
import nl.cyrofen.cea.gensub.generating.model.Reference;

public class ReferenceService extends AbstractGemItemService {

    /**
     * Used only while the class initialises, to give each kind a distinct index from 0 to 25 in
     * declaration order; afterwards it holds the number of kinds.
     */
    private static int s_sentinel         = 0;

    private static final int ASPECT          = s_sentinel++;
    private static final int CHUNK           = s_sentinel++;
    private static final int EVENT           = s_sentinel++;
    private static final int EVENTDETAIL     = s_sentinel++;
    private static final int EVENTTYPE       = s_sentinel++;
    private static final int EVENTTYPEGROUP  = s_sentinel++;
    private static final int OBJECT          = s_sentinel++;
    private static final int OBJECTGROUP     = s_sentinel++;
    private static final int OBJECTTYPE      = s_sentinel++;
    private static final int ORIGINGROUP     = s_sentinel++;
    private static final int PERIOD          = s_sentinel++;
    private static final int PERIODGROUP     = s_sentinel++;
    private static final int PLATFORM        = s_sentinel++;
    private static final int PLATFORMGROUP   = s_sentinel++;
    private static final int PLATFORMTYPE    = s_sentinel++;
    private static final int SOURCE          = s_sentinel++;
    private static final int SOURCEGROUP     = s_sentinel++;
    private static final int STREAM          = s_sentinel++;
    private static final int SUCCESSCLASS    = s_sentinel++;
    private static final int TARGETGROUP     = s_sentinel++;
    private static final int TIMEDETAIL      = s_sentinel++;
    private static final int ORIGIN          = s_sentinel++;
    private static final int TARGET          = s_sentinel++;
    private static final int TIMEZONE        = s_sentinel++;
    private static final int ATTENTIONRULE   = s_sentinel++;
    private static final int POLICYRULE      = s_sentinel++;

    private static final int GEMTYPESENTINEL = s_sentinel;

    /**
     * Next number to hand out for each kind, indexed by the constants above; the constructor sets
     * each one to 1.
     */
    long[]                   d_indexes       = new long[GEMTYPESENTINEL];
    private static boolean[] s_swappable;

    /**
     * Kind chosen by the last handle call; callers preset it to -1 so they can tell when no
     * kind-specific handler ran.
     */
    int                      d_index;

    public ReferenceService() {
        for (int index = 0; index < GEMTYPESENTINEL; index++) {
            d_indexes[index] = 1;
        }
    }

    /**
     * Builds a reference from the next event number without using it up; only newReference on an
     * event advances it.
     */
    public Reference getNextEvent() {
        return new Reference(d_indexes[EVENT]);
    }

    public Reference newReference(GemItem item) {
        d_index = -1;
        startkey(item);
        item.accept(this);
        // The item gets its kind's current number, and then the counter moves on; for example, the
        // first two chunks get 1 and 2. Items for which no kind was set get null.
        if (d_index != -1) {
            ((GemTable) item).setIndex(d_indexes[d_index]++);
            return new Reference(item);
        }
        return null;
    }

    /**
     * Sets the next number for the item's kind, so later newReference calls continue from
     * start_index; an item with no kind changes no counter.
     */
    public void setIndex(GemItem item, long start_index) {
        d_index = -1;
        startkey(item);
        item.accept(this);
        if (d_index != -1) {
            d_indexes[d_index] = start_index;
        }
    }

    /**
     * Reads what the last visit left: null when the handler marked the item keyless, otherwise
     * swappable if the kind is in the static table, else cachable if the handler set that flag,
     * else permanent.
     */
    public Key getKey() {
        if (!d_no_key) {
            if (swappable()) {
                return Key.swappable(d_key);
            }
            else if (d_cachable) {
                return Key.cachable(d_key);
            }
            else {
                return Key.permanent(d_key);
            }
        }
        return null;
    }

    /**
     * Stamps the key with the item's table name, so equal parts from different tables give
     * different keys.
     */
    Key getKey(GemItem item) {
        startkey(item);
        item.accept(this);
        Key result = getKey();
        if (result != null) {
            result.tablename(item.getTableName());
        }
        return result;
    }

    /**
     * Parts from the most recent handle call; each call replaces the array rather than filling it
     * in.
     */
    Serializable[] d_key = null;

    /**
     * Resets only the two flags before a visit; d_key is left for the handler to replace.
     */
    private void startkey(GemItem item) {
        d_no_key = false;
        d_cachable = false;
    }

    /**
     * These overloads wrap one to four parts in a new array in the order given, which is the order
     * Key compares and hashes them.
     */
    private void key(Serializable key) {
        d_key = new Serializable[] { key };
    }

    private void key(Serializable key1, Serializable key2) {
        d_key = new Serializable[] { key1, key2 };
    }

    private void key(Serializable key1, Serializable key2, Serializable key3) {
        d_key = new Serializable[] { key1, key2, key3 };
    }

    private void key(Serializable key1, Serializable key2,
            Serializable key3, Serializable key4) {
        d_key = new Serializable[] { key1, key2, key3, key4 };
    }

    /**
     * Looks up the last visited kind in the static table, so d_index must already hold a valid
     * kind.
     */
    public boolean swappable() {
        return s_swappable[d_index];
    }

    /**
     * Set by a handler when the item gets no key, which makes getKey return null.
     */
    boolean d_no_key    = false;
    /**
     * Set only by the two detail handlers; it decides the cachable flavour because neither detail
     * kind is swappable.
     */
    private boolean d_cachable       = false;

    static {
        // Eight kinds get swappable keys; every other kind, including groups and rules, stays
        // false.
        s_swappable = new boolean[GEMTYPESENTINEL];
        for (int index = 0; index < s_swappable.length; index++) {
            s_swappable[index] = false;
        }
        s_swappable[ASPECT] = true;
        s_swappable[OBJECT] = true;
        s_swappable[PERIOD] = true;
        s_swappable[ORIGIN] = true;
        s_swappable[TARGET] = true;
        s_swappable[SOURCE] = true;
        s_swappable[CHUNK]  = true;
        s_swappable[STREAM] = true;
    }

    /**
     * Marks a plain table keyless without choosing a kind, so newReference returns null for it and
     * getKey returns no key.
     */
    public void handleTable(GemTable item) {
        d_no_key = true;
    }

    /**
     * The start and end become epoch milliseconds, so the same name over a different time range is
     * a different chunk.
     */
    public void handle(GemTable.Chunk item) {
        d_index = CHUNK;
        key(item.name(), new Long(item.start().getTime()),
                new Long(item.end().getTime()));
    }

    public void handle(GemDimension.Platform item) {
        d_index = PLATFORM;
        key(item.name(), item.type());
    }

    public void handle(GemDimension.Origin item) {
        d_index = ORIGIN;
        key(item.name(), item.type());
    }

    public void handle(GemDimension.Target item) {
        d_index = TARGET;
        key(item.name(), item.type());
    }

    public void handle(GemDimension.EventType item) {
        d_index = EVENTTYPE;
        key(item.mainclass(), item.eventclass(), item.successclass());
    }

    /**
     * Events are numbered by newReference but never get a key, so getKey returns null for them.
     */
    public void handle(GemTable.Event item) {
        d_index = EVENT;
        d_no_key = true;
    }

    public void handle(GemDimension.Period item) {
        d_index = PERIOD;
        // The same instant in two time zones gives two different period keys.
        key(new Long(item.timestamp().getTime()), item.timezone());
    }

    public void handle(GemDimension.Object item) {
        d_index = OBJECT;
        // The type contributes its numeric index, and the aspects are cast to Serializable, so
        // their runtime class must implement it or the cast throws.
        key(new Long(item.type().getIndex()),
                item.path(),
                item.name(),
                (Serializable) item.getAspects());
    }

    public void handle(GemDimension.Source item) {
        d_index = SOURCE;
        key(item.logonname());
    }

    public void handle(GemTable.Stream item) {
        d_index = STREAM;
        key(item.description());
    }

    public void handle(GemTable.SuccessClass item) {
        d_index = SUCCESSCLASS;
        key(item.value());
    }

    public void handle(GemTable.Aspect item) {
        d_index = ASPECT;
        key(item.name(), item.value());
    }

    public void handle(GemTable.ObjectType item) {
        d_index = OBJECTTYPE;
        key(item.type());
    }

    public void handle(GemTable.PlatformType item) {
        d_index = PLATFORMTYPE;
        key(item.type());
    }

    /**
     * Detail values are marked cachable, and the date is reduced to epoch milliseconds.
     */
    public void handle(GemTable.TimeDetail item) {
        d_index = TIMEDETAIL;
        d_cachable = true;
        key(item.name(), new Long(item.value().getTime()));
    }

    public void handle(GemTable.EventDetail item) {
        d_index = EVENTDETAIL;
        d_cachable = true;
        key(item.name(), item.value());
    }

    /**
     * Each group kind is keyed by its name alone.
     */
    public void handle(GemGroup.Platform item) {
        d_index = PLATFORMGROUP;
        key(item.name());
    }

    public void handle(GemGroup.Origin item) {
        d_index = ORIGINGROUP;
        key(item.name());
    }

    public void handle(GemGroup.Target item) {
        d_index = TARGETGROUP;
        key(item.name());
    }

    public void handle(GemGroup.Source item) {
        d_index = SOURCEGROUP;
        key(item.name());
    }

    public void handle(GemGroup.EventType item) {
        d_index = EVENTTYPEGROUP;
        key(item.name());
    }

    public void handle(GemGroup.Period item) {
        d_index = PERIODGROUP;
        key(item.name());
    }

    public void handle(GemGroup.Object item) {
        d_index = OBJECTGROUP;
        key(item.name());
    }

    public void handle(GemTable.TimeZone item) {
        d_index = TIMEZONE;
        // The offset and the daylight-saving flag are boxed, the flag as 1 or 0, giving a
        // four-part key.
        key(item.name(), item.dstname(), new Integer(item.offset()), new Integer(item.daylightsaving() ? 1
                : 0));
    }

    /**
     * Builds a key of varying length: id, description (null becomes an empty string), hidden flag,
     * severity, then each group in order; for example, two groups give six parts.
     */
    public void handle(GemMeta.AttentionRule item) {
        d_index = ATTENTIONRULE;

        String description = item.description();

        d_key = new Serializable[4 + item.groups().length];
        d_key[0] = item.id();
        d_key[1] = (description != null ? description : "");
        d_key[2] = (item.hidden() ? Boolean.TRUE : Boolean.FALSE);
        d_key[3] = new Integer(item.severity());

        System.arraycopy(item.groups(), 0, d_key, 4, item.groups().length);
    }

    /**
     * Same scheme with only the description before the groups, so a rule with no groups gets a
     * one-part key, and a null description matches an empty one.
     */
    public void handle(GemMeta.PolicyRule item) {
        d_index = POLICYRULE;

        String description = item.description();

        d_key = new Serializable[1 + item.groups().length];
        d_key[0] = (description != null ? description : "");
        System.arraycopy(item.groups(), 0, d_key, 1, item.groups().length);
    }
}
