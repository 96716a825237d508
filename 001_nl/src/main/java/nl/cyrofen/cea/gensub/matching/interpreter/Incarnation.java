/*
 * Holds the per-cycle state of one match as two name-keyed maps: plain values read and written by
 * the interpreter, and platform events bound to names. The copy constructor gives the new
 * incarnation its own maps with the same entries, so later puts on either side do not reach the
 * other. Typed getters convert stored values when they are read. The applyKey methods project the
 * values onto a key map whose entries supply defaults.
 */
package nl.cyrofen.cea.gensub.matching.interpreter;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import nl.cyrofen.cea.gensub.generating.model.Reference;
import nl.cyrofen.cea.gensub.matching.PlatformEvent;

/**
 * contains the current state of a cycle .<p>
 *
 */
public class Incarnation {

    private Map d_values;

    private Map d_eventmap;

    public Incarnation(int statecount) {
        d_values = new HashMap();
        d_eventmap = new HashMap();
    } //Incarnation

    public Incarnation(Incarnation old) {
        d_values = new HashMap(old.d_values);
        d_eventmap = new HashMap(old.d_eventmap);
    } //Incarnation

    public final Object getValue(String key) {
        return d_values.get(key);
    } //getValue

    public final Object setValue(String key, Object value) {
        return d_values.put(key, value);
    } //setValue

    public final void addEvents(Map values) {
        d_eventmap.putAll(values);
    } //addEvents

    public final void addEvent(String name, PlatformEvent event) {
        d_eventmap.put(name, event);
    } //addEvent

    public final PlatformEvent getEvent(String name) {
        return (PlatformEvent) d_eventmap.get(name);
    } //getEvent

    public final String toString() {
        return d_eventmap.toString();
    } //toString

    /**
     * Copies into aspects each key name's current value, or else the key entry's value as a String
     * default. A name with neither is left out of aspects.
     */
    public void applyKey(Map key, Map aspects){
    Iterator items = key.entrySet().iterator();
    while (items.hasNext()){
        Map.Entry e = (Map.Entry)items.next();
        String name = String.valueOf(e.getKey());
        Object value = d_values.get(name);
        if (value != null) aspects.put(name, value);
        else{
          String defaultvalue = (String) e.getValue();
          if (defaultvalue != null) aspects.put(name, defaultvalue);
          }
        }// end while
     }// end method

    /**
     * Builds a pipe-delimited string in the key map's iteration order, falling back to the key
     * entry's value. For example, key {a=x, b=y} with value a=1, iterated a then b, gives |1|y|. A
     * null default appends "null".
     */
    public String applyKey(Map key){
     StringBuffer result = new StringBuffer("|");
     Iterator items = key.entrySet().iterator();
     while (items.hasNext()){
         Map.Entry e = (Map.Entry)items.next();
         String name = String.valueOf(e.getKey());
         Object value = d_values.get(name);
         if (value != null) result.append(value);
         else result.append(e.getValue());
         result.append("|");
         } // end while
      return result.toString();
    } // end method



    public Reference getReference(String key) {
        Reference result = null;
        try {
            // A missing key yields null; a value of another type is rethrown as a RuntimeException
            // naming the key.
            result = (Reference) d_values.get(key);
        }
        catch (ClassCastException cce) {
            throw new RuntimeException("Not a GemItem Reference in '" + key +
                                       "':" + cce);
        }
        return result;
    } //getReference

    public final String getString(String key) {
        Object object = d_values.get(key);
        if (object != null) {
            return object.toString();
        }
        return null;
    } //getString

    public Date getDate(String key) {
        Date result = null;
        try {
            // A stored Date is returned directly. Any other non-null value fails the cast and is
            // parsed from its string form, first as epoch milliseconds, then with the
            // default-locale date format, which gives null if it cannot parse.
            result = (Date) d_values.get(key);
        }
        catch (ClassCastException cce) {
            String value = getString(key);
            long milliseconds = 0;
            try {
                milliseconds = Long.parseLong(value);
                result = new Date(milliseconds);
            }
            catch (NumberFormatException nfe) {
                DateFormat df = DateFormat.getDateInstance();
                result = df.parse(value, new ParsePosition(0));
            }
        }
        return result;
    } //getDate

    public long getLong(String key) {
        long result = 0l;
        Object value = d_values.get(key);
        if (value != null) {
            try {
                String asstring = value.toString();
                // Parses the string form as a long. If that fails, a Date gives its epoch
                // milliseconds and anything else gives 0, as does a missing key.
                result = Long.parseLong(asstring);
            }
            catch (NumberFormatException nfe) {
                try {
                    result = ( (Date) value).getTime();
                }
                catch (ClassCastException cce) {
                    result = 0l;
                }
            }
        }
        return result;
    } //getLong

} //Incarnation
