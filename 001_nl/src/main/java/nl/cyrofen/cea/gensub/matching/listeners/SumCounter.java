package nl.cyrofen.cea.gensub.matching.listeners;

import java.util.Iterator;
import java.util.Map;

import nl.cyrofen.cea.gensub.matching.PlatformEvent;

/**
 * This is an extension of AbstractCounter.
 * It sums up the counts of the subscriptions and writes some readable
 * text to the message output that is generated.
 *
 */

public class SumCounter extends AbstractCounter {

    /** inheritDoc */

    public long dataCount(final Map datamap)
    {
        // Adds up the counts of every counter in the map; an empty map yields zero. Every value
        // must be a Counter or the cast fails.
        long result = 0;
        final Iterator counters = datamap.values().iterator();
        while (counters.hasNext())
        {
            final Counter counter = (Counter)counters.next();
            result += counter.get();
        }
        return result;
    }

    /**
     * Builds one line of "key:count" pairs separated by single spaces, in the map's iteration
     * order, and stores it as the event's "message" property.
     */
    public void finishEvent(final Map datamap, final PlatformEvent pe)
    {
        final StringBuffer message = new StringBuffer();
        final Iterator entries = datamap.entrySet().iterator();
        while (entries.hasNext())
        {
            final Map.Entry me = (Map.Entry)entries.next();
            final Key    key = (Key)me.getKey();
            final Counter counter = (Counter)me.getValue();
            message.append(key);
            message.append(":");
            message.append(counter.get());
            // No trailing space: a separator is added only when another entry follows, so two
            // entries give "a:1 b:2".
            if (entries.hasNext())
            {
                message.append(" ");
            }
        }
        // The StringBuffer itself is stored, not a String built from it.
        pe.setProperty("message", message);
    }
}
