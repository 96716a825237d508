package nl.cyrofen.cea.gensub.generating.model;

/**
 * Signals that something is not correct in the Gensub parameter file 
 * that specifies a CeA Platform.
 * used when parsing a Gensub ini file and when accessing its data.
 */
public class GensubPlatformException extends RuntimeException {
    GensubPlatformException() {
    }
    
    GensubPlatformException(String message) {
        super(message);
    }
}
