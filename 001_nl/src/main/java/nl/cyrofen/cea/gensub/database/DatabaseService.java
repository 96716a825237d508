package nl.cyrofen.cea.gensub.database;

/**
 * Redeclares countEvents and finish from DatabaseIF; init is the added setup step.
 */
public interface DatabaseService
    extends DatabaseIF
{
    // make sure that everything that is needed,
    // esp. the database, is available
    //
    void init() ;
    int countEvents() ;
    void finish() ;
}
