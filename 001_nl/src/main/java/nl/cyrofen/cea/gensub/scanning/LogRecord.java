/*
 * Declares a record type whose required member is its text form.
 */
package nl.cyrofen.cea.gensub.scanning;

public interface LogRecord {
    public String toString();
}
