package nl.cyrofen.cea.gensub.matching.parser;

import java.util.Collection;
import java.util.Date;
import java.util.Vector;

import nl.cyrofen.cea.gensub.matching.PlatformEvent;

/**
 * This utility class provides a collection of 10000 test events.
 *
 * The events are all scheduled on one timeline, starting at the current
 * system time, with seven events per millisecond.
 *
 */

class Test {

    /**
     * Built lazily on the first call and then reused; s_number keeps counting across the whole
     * class lifetime.
     */
    static Collection s_events  = null;
    static int        s_number = 0 ;
    final static int  UPPERLIMIT = 10000;

    public static Collection getEvents() {

        final String[] eventtype = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J" };
        final String[] user = { "alice", "bob", "carol" };

        if (s_events == null) {
            // All timestamps are offsets from this single reading, so the events form one
            // timeline.
            final long time = System.currentTimeMillis();

            s_events = new Vector(UPPERLIMIT);

            for( int index = 0; index < UPPERLIMIT; index++ ) {

                // Integer division by seven puts seven consecutive events in each millisecond:
                // indexes 0 to 6 share the base time, 7 to 13 fall at base plus one.
                final PlatformEvent pe = new PlatformEvent("regression", new Date(time + index /7), index);

                // The moduli 17, 13, 10 and 3 cycle the properties at different rates, so their
                // combinations vary across the set.
                pe.setProperty("PID", index % 17 + "");
                pe.setProperty("name", "regression" + index % 13);
                pe.setProperty("eventtype", eventtype[index % 10]);
                pe.setProperty("user", user[index % 3]);
                pe.setProperty("eventcount", (s_number++) + "");
                s_events.add( pe );
            }
        }

        return s_events;
    }
}
