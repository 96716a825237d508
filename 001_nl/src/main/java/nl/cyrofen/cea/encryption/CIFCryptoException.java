package nl.cyrofen.cea.encryption;

/**
 * Exception extension of Exception for the CIFCrypto class
 * Exception type is used for better coding after catch calls.
 */
public class CIFCryptoException extends Exception
{
    private String message;

    public CIFCryptoException() {
        super();
    }

    public CIFCryptoException(Throwable e) {
        super(e);
    }

    public CIFCryptoException(String m) {
		super(m);
		this.message = new String(m);
	}

	/**
	 * Returns only the message given to the String constructor; instances built from a Throwable
	 * or with no argument return null here.
	 */
	public String toString() {
		return message;
	}
}
