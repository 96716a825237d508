/*
 * Compares an item's field value with a rule's literal string; Contain, End and CheckTime
 * implement it.
 */
package nl.cyrofen.cea.gensub.generating.grouping;

public interface Function {
    boolean match(Object fieldvalue, String value);
}
