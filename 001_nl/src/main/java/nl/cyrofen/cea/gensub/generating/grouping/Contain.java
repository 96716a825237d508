/*
 * Matches when the field string contains value anywhere; an empty value matches every string.
 */
package nl.cyrofen.cea.gensub.generating.grouping;

public class Contain implements Function {
    public boolean match(Object fieldvalue, String value) {
        String fvalue = (String) fieldvalue;
        return fvalue.indexOf(value) != -1;
    }
    public String toString() { return "contain"; }
}
