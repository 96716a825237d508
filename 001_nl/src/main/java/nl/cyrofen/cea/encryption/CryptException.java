package nl.cyrofen.cea.encryption;

/**
 * Raised when a key cannot be made, stored or read, or a text cannot be encrypted or decrypted.
 */
public class CryptException extends Exception {

    /**
     * Only a message is kept. Any cause must be written into the text.
     */
    public CryptException(String message) {
        super(message);
    }
}
