package nl.cyrofen.cea.mainmapper;

/**
 * Thrown when a DbStringFixer cannot be initialized.
 */
public class DbStringFixerInitializeException extends Exception {

  /**
   * Only the message of the cause is kept.
   */
  public DbStringFixerInitializeException(String msg) {
    super(msg);
  }

}
