/*
 * Holds one platform event as named properties in an insertion-ordered map, where the event type
 * and time are ordinary entries under the keys "platformevent" and "platformeventtime", alongside
 * a line count, chunk header, sublog number and bad mark. Properties whose names start with "$"
 * and are set through setProperty are recorded as temporaries, so clearTemporaries can strip them
 * in one call. The nested Generator parses a description of property values; each nextEvent call
 * then builds an event from the current value of every property, rotates the value lists and moves
 * the event time forward by period divided by rate.
 */
package nl.cyrofen.cea.gensub.matching;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;

import nl.cyrofen.cea.chunk.ChunkHeader;

public class PlatformEvent
{
    /**
     * Keeps insertion order, so propertyIterator and toString list properties in the order they
     * were first set; clear wipes the type and time entries as well.
     */
    private Map d_namval = new LinkedHashMap ();
    /**
     * Only names passed to setProperty are recorded here; setProperties and Generator.nextEvent
     * write the map directly and register nothing.
     */
    private Set d_temporaries = new HashSet ();

    // Copies the properties, temporaries, line count and chunk header of the given event.
    public PlatformEvent (PlatformEvent event)
    {
        // Both maps are copied, so adding or removing properties leaves the source untouched, but
        // the values themselves are shared; the sublog number, time-out and bad mark are not
        // copied and keep their defaults.
        d_namval = new LinkedHashMap (event.d_namval);
        d_temporaries = new HashSet (event.d_temporaries);

        d_linecount = event.d_linecount;
        d_chunkheader = event.d_chunkheader;
    }

    public PlatformEvent (int linecount)
    {
        this ("unknown",new Date(),linecount);
    }

    public PlatformEvent (String type,Date time,int linecount)
    {
        // Setting the type before the time makes these the first two entries in property order.
        setType (type);
        setDate (time);
        setLineCount (linecount);
    }

    public String getType ()
    {
        return (String) d_namval.get ("platformevent");
    }

    public void setType (String t)
    {
        d_namval.put ("platformevent",t);
    }

    public Date getDate ()
    {
        Object result;

        result = d_namval.get ("platformeventtime");
        // A missing time, for example after clear or delProperty, is filled with the current time
        // and stored, so this getter and toString can add an entry.
        if (result == null) {

            // a missing time defaults to now
            result = new Date ();
            d_namval.put ("platformeventtime",result);
        }
        return (Date) result;
    }

    public void setDate (Date d)
    {
        if (d == null) {
            d = new Date ();
        }
        d_namval.put ("platformeventtime",d);
    }

    public void setProperty (String name,Object value)
    {
        if (name.startsWith ("$")) {
            d_temporaries.add (name);
        }
        // A null value is stored as an empty string, so getProperty then returns "" rather than
        // null.
        if (value == null) {
            d_namval.put (name,"");
        } else {
            d_namval.put (name,value);
        }
    }

    public void setProperties (Map map)
    {
        // Copies entries as given: null values stay null and "$" names are not recorded as
        // temporaries.
        d_namval.putAll (map);
    }

    /**
     * Returns value of named property.
     */
    public Object getProperty (String name)
    {
        return d_namval.get (name);
    }

    /**
     * Deletes property of given name.
     * @param name the property name whose property to delete.
     */
    public void delProperty (String name)
    {
        d_namval.remove (name);
    }

    /**
     * @return an unmodifiable view of all properties
     */
    public Map getProperties ()
    {
        return Collections.unmodifiableMap (d_namval);
    }

    public void clear ()
    {
        // Resets the line count to -1, the bad mark and all properties; the temporaries set, chunk
        // header and sublog number stay as they were.
        d_linecount = -1;
        d_markedbad = false;

        d_namval.clear ();
    }

    public void clearTemporaries ()
    {
        // Removing through the iterator empties the set as it goes without a
        // ConcurrentModificationException; names already gone from the map are removed without
        // effect.
        for (Iterator temporaries = d_temporaries.iterator();temporaries.hasNext();) {
            String name = (String) temporaries.next ();

            d_namval.remove (name);
            temporaries.remove ();
        }
    }

    public String toString ()
    {
        return ("[lc="+
                d_linecount + ", platformeventtype="+
                getType ()+", platformeventtime="+getDate ()+"]" + " " + d_namval);
    }

    private ChunkHeader d_chunkheader = null;

    public void setChunkHeader (ChunkHeader ch)
    {
        // The first header set stays: later calls are ignored, while resetChunkHeader replaces it
        // unconditionally.
        if (d_chunkheader == null) {
            d_chunkheader = ch;
        }
    }

    public void resetChunkHeader (ChunkHeader ch)
    {
        d_chunkheader = ch;
    }

    public ChunkHeader getChunkHeader ()
    {
        return d_chunkheader;
    }

    /**
     * -1 marks an event without a line count, as after clear.
     */
    private int d_linecount  =  -1;

    public int getLineCount ()
    {
        return d_linecount;
    }

    /**
     * use with caution.
     * @param linecount the new line count
     */
    public void setLineCount (int linecount)
    {
        d_linecount = linecount;
    }

    int d_sublog = 0;

    public int getSubLogNumber ()
    {
        return d_sublog;
    }

    public void setSubLogNumber (int sublog)
    {
        d_sublog = sublog;
    }

    public Iterator propertyIterator ()
    {
        return d_namval.entrySet ().iterator ();
    }

    public Iterator sortedPropertyKeyIterator ()
    {
        // Iterates a sorted copy of the keys, so changes to the event during iteration do not
        // affect it.
        SortedSet keys = new TreeSet (d_namval.keySet ());
        return keys.iterator ();
    }

    private long d_timeout = 0;

    public void setTimeOut (long timeout)
    {
        d_timeout = timeout;
    }

    private boolean d_markedbad = false;

    public void markBad ()
    {
        d_markedbad = true;
    }

    public boolean isBad ()
    {
        return d_markedbad;
    }

    public static class Generator
    {
        /**
         * Maps each property name to its list of values, sorted by name; nextEvent rotates these
         * lists in place.
         */
        Map d_platformevent;
        Date d_currentdate;
        long d_period;
        long d_rate;
        ChunkHeader d_chunkheader;

        public Generator (String description,Date starttime,long period,long rate)
        {
            this (description,starttime,period,rate,null);
        }

        public Generator (String description,Date starttime,long period,long rate,ChunkHeader ch)
        {
            // Defaults are set first so that, if parsing throws, the exception is printed and
            // period, rate, start time and chunk header stay at these defaults.
            d_platformevent = new TreeMap ();
            d_currentdate = new Date ();
            d_period = 0;
            d_rate = 0;
            d_chunkheader = null;

            try {
                parseDescription (description);
                d_period = period;
                d_rate = rate;
                d_currentdate = starttime;
                d_chunkheader = ch;
            } catch (Exception e) {

                System.out.println (e);
            }
        }

        private void parseDescription (String description)
        throws Exception
        {
            StringTokenizer tokker;

            // Delimiters come back as tokens, so "a=1|2,b=x" yields a, =, 1, |, 2, the comma, b,
            // =, x and parses to a with [1,2] and b with [x]; a value written as null becomes a
            // null entry.
            tokker = new StringTokenizer (description,",|=",true);
            while (tokker.hasMoreTokens ()) {
                String name;
                String value;
                ArrayList values;

                name = tokker.nextToken ();
                if (tokker.hasMoreTokens ()) {
                    if (!tokker.nextToken ().equals ("=")) {
                        throw new Exception ("'=' expected in "+description);
                    }
                }
                values = new ArrayList ();
                value = tokker.nextToken ();
                if (value.equals ("null")) {
                    value = null;
                }
                values.add (value);
                // The condition consumes the delimiter after each value: a comma ends this
                // property, and any other token, such as "|", is followed by another value.
                while (tokker.hasMoreTokens () && !tokker.nextToken ().equals (",")) {
                    value = tokker.nextToken ();
                    if (value.equals ("null")) {
                        value = null;
                    }
                    values.add (value);
                }
                d_platformevent.put (name,values);
            }
        }

        private ArrayList d_suppressed =  new ArrayList ();

        public void suppress (String list[])
        {
            for (int index = 0;index < list.length;index++) {
                d_suppressed.add (list[index]);
            }
        }

        public String toString (PlatformEvent event)
        {
            StringBuffer result = new StringBuffer ();
            // Produces name=value pairs in key order, comma-separated, leaving out suppressed
            // names; for example, properties b=2 and a=1 with b suppressed give "a=1".
            SortedSet keys = new TreeSet (event.d_namval.keySet ());
            boolean hasprevious = false;

            for (Iterator names = keys.iterator ();names.hasNext ();) {
                String name = (String)names.next ();

                if (!d_suppressed.contains (name)) {
                    Object value = event.getProperty (name);

                    if (hasprevious) {
                        result.append (",");
                    }
                    result.append (name);
                    result.append ("=");
                    result.append (value);
                    hasprevious = true;
                }
            }
            return result.toString ();
        }

        int d_linecount = 0;

        public PlatformEvent nextEvent ()
        {
            // The post-increment numbers generated events 0, 1, 2 and so on.
            PlatformEvent event = new PlatformEvent (d_linecount++);

            event.setChunkHeader (d_chunkheader);
            event.setSubLogNumber (5);

            for (Iterator properties = d_platformevent.entrySet ().iterator ();properties.hasNext ();) {
                Map.Entry me = (Map.Entry)properties.next ();
                ArrayList values = (ArrayList)me.getValue ();

                // A null value leaves the property unset for this event; the list is still
                // rotated, so values [1,2] give 1, 2, 1 to successive events.
                if (values.get (0) != null) {
                    event.d_namval.put (me.getKey (),values.get (0));
                }
                values.add (values.remove (0));
            }

            // Set after the properties, so a platformeventtime in the description is overwritten,
            // whereas a platformevent entry replaces the "unknown" type.
            event.setDate (d_currentdate);
            // Each event is period/rate milliseconds after the previous one, using integer
            // division: period 1000 and rate 4 give a 250 ms step.
            d_currentdate = new Date (d_currentdate.getTime ()+d_period/d_rate);

            return event;
        }
    }
}
