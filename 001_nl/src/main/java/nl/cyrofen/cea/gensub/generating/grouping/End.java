/*
 * Matches when the field string ends with value.
 */
package nl.cyrofen.cea.gensub.generating.grouping;

public class End implements Function {
    public boolean match(Object fieldvalue, String value) {
        String fvalue = (String) fieldvalue;
        return fvalue.endsWith(value);
    }
    public String toString() { return "end"; }
}
