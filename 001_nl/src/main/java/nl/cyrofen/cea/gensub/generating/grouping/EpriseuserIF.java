/*
 * Read access to the three values that compareEpriseuserIF orders by.
 */
package nl.cyrofen.cea.gensub.generating.grouping;

interface EpriseuserIF {
    String getFirstname();
    String getLastname();
    String getEmpno();
}
