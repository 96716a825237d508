/*
 * Unchecked exception for this package; its three constructors take a message, a cause, or both,
 * and pass them straight to RuntimeException.
 */
package nl.cyrofen.cea.gensub.generating.gemdbstate;

public class GemDbStateException extends RuntimeException {
  public GemDbStateException( String message ) {
    super( message );
  }
  
  public GemDbStateException( String message, Throwable cause ) {
    super( message, cause );
  }
  
  public GemDbStateException( Throwable cause ) {
    super( cause );
  }
}
