/*
 * Encrypts and decrypts strings with a symmetric JCE cipher, passing ciphertext and keys around as
 * Base64 text. The constructor builds one Cipher from an algorithm/mode/padding transformation and
 * keeps the bare algorithm name for making keys. A key must then come from generateKey or
 * setSecretKey before encrypt, decrypt or getEncodedKey, each of which runs validateKey first. The
 * single Cipher instance is re-initialised on every call, and plaintext travels as UTF-8 bytes.
 */
package nl.cyrofen.cea.encryption;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import nl.cyrofen.util.Base64Ext;

/**
 * Crypto helper class for client-side cipher of data. This class
 * uses AES/ECB/PKCS5Padding by default. Algorithms, modes, and padding
 * can be specified.
 *
 * For that purpose, it needs 4 constructor parameters :
 * - regenerateKey (true if needing a fresh new key, false if it should be set using setSecretKey() method
 * - algorithm (cypher algo), for example : AES
 * - mode (cypher mode), for example : ECB
 * - padding (padding mode), for example : PKCS5Padding
 *
 * NEEDS JCE !!!
 *
 */
public class CIFCrypto
{
	//=========================================================================
    // instance values

    private SecretKey d_key = null;
    /**
     * Shared by encrypt and decrypt; each call re-inits it with the current key and direction.
     */
    private Cipher d_cipher = null;
    /**
     * Kept apart from the transformation because KeyGenerator and SecretKeySpec need only the bare
     * name, such as AES.
     */
    private String d_algorithm = null;

    //=========================================================================
    // class values

    // AES : the corresponding NIST algorithm (see FIPS Publication 197)

    static final String ALGORITHM = "AES";
    static final String MODE = "ECB";
    static final String PADDING = "PKCS5Padding";
	/**
	 * Key size in bits; validateKey accepts only an encoded key of KEY_LENGTH/8 = 16 bytes.
	 */
	static final int KEY_LENGTH = 128;
	static final String CHARSET = "UTF-8";

    //=========================================================================
    // Constructors
    //=========================================================================

    public CIFCrypto(boolean regenerateKey) throws CIFCryptoException {
		// With the defaults the transformation becomes "AES/ECB/PKCS5Padding".
		this(regenerateKey, ALGORITHM, MODE, PADDING);
	}

    public CIFCrypto(boolean regenerateKey, String algorithm, String mode, String padding) throws CIFCryptoException {
		try {
			d_algorithm = algorithm;
			// Joins the parts with slashes, for example "AES" + "ECB" + "PKCS5Padding" gives
			// "AES/ECB/PKCS5Padding".
			String cipherTransformation = algorithm + "/" + mode + "/" + padding;
			d_cipher = Cipher.getInstance(cipherTransformation);

			// With false, d_key stays null and every operation fails in validateKey until
			// setSecretKey supplies a key.
			if (regenerateKey) {
				this.generateKey();
			}
		} catch (NoSuchPaddingException e) {
			// Only the provider exception's text is carried over as the message.
			throw new CIFCryptoException(e.toString());
		} catch (NoSuchAlgorithmException e) {
			throw new CIFCryptoException(e.toString());
		}
    }

	//=========================================================================

	public void generateKey() throws CIFCryptoException {
        try {
            KeyGenerator generator = KeyGenerator.getInstance(d_algorithm);
            // Requests 128 bits, matching the 16-byte length that validateKey checks.
            generator.init(KEY_LENGTH);              	    // create new key
            // Replaces any earlier key, so text encrypted under the old key no longer decrypts
            // here unless that key is restored with setSecretKey.
            d_key = generator.generateKey();
        } catch (NoSuchAlgorithmException e) {
            throw new CIFCryptoException(e.toString());
        }
	}

	//=========================================================================

	public String encrypt(String plaintext) throws CIFCryptoException {
		this.validateKey();
		byte[] plainTextByte = new byte[plaintext.length()];    // byte buffer
        byte[] encryptedByte;

		try {
			plainTextByte = plaintext.getBytes(CHARSET);

			// Init is needed before each doFinal because the shared cipher may last have been set
			// up for decryption.
			d_cipher.init(Cipher.ENCRYPT_MODE, d_key);              // setup cipher
			// With the default PKCS5 padding the output fills whole 16-byte blocks: 5 bytes of
			// UTF-8 give 16 bytes, exactly 16 bytes give 32.
			encryptedByte = d_cipher.doFinal(plainTextByte);            // do it
        } catch (InvalidKeyException e) {
            throw new CIFCryptoException(e);
        } catch (BadPaddingException e) {
            throw new CIFCryptoException(e);
        } catch (IllegalBlockSizeException e) {
            throw new CIFCryptoException(e);
        } catch (UnsupportedEncodingException e) {
        	throw new CIFCryptoException(e);
		}
        // Base64 turns the binary ciphertext into text; decrypt expects exactly this form back.
        return Base64Ext.encodeBytes(encryptedByte);
	}

	//=========================================================================

	public String decrypt(String ciphertext) throws CIFCryptoException {
		this.validateKey();

        byte[] encryptedByte = new byte[ciphertext.length()];
		String decryptedStr = null;

		try {
            d_cipher.init(Cipher.DECRYPT_MODE, d_key);
			// Decodes the Base64 first, then decrypts; failures from a wrong key or altered text
			// arrive as cipher exceptions and are rethrown wrapped in CIFCryptoException.
			byte[] decryptedByte = d_cipher.doFinal(Base64Ext.decode(ciphertext));
			decryptedStr = new String(decryptedByte, CHARSET);
		} catch (InvalidKeyException e) {
			throw new CIFCryptoException(e);
		} catch (BadPaddingException e) {
			throw new CIFCryptoException(e);
		} catch (IllegalBlockSizeException e) {
			throw new CIFCryptoException(e);
		} catch (UnsupportedEncodingException e) {
        	throw new CIFCryptoException(e);
		}

		return decryptedStr;
	}

    //=========================================================================
    // Utilities
    //=========================================================================

	protected void validateKey() throws CIFCryptoException {
		// Checks run from missing key to bad length, so the first failing one sets the message.
		if (d_key == null) {
			throw new CIFCryptoException("No valid key available");
		}
		if (d_key.getAlgorithm() == null) {
			throw new CIFCryptoException("key.getAlgorithm is null");
		}
		if (d_key.getEncoded() == null) {
			throw new CIFCryptoException("key.getEncoded is null");
		}
		if (d_key.getFormat() == null) {
			throw new CIFCryptoException("key.getFormat is null");
		}
		// Only 16-byte keys pass, so a 24- or 32-byte key is refused even if the cipher could use
		// it.
		if(d_key.getEncoded().length != KEY_LENGTH/8) {
			throw new CIFCryptoException("key length is invalid");
		}
	}

    /**
     * Returns the key as Base64 in the same form setSecretKey reads, which CIFStore.setKeyEntry
     * relies on.
     */
    protected String getEncodedKey() throws CIFCryptoException {
        validateKey();
        byte[] encoded = d_key.getEncoded();
        return Base64Ext.encodeBytes(encoded);
    }

     public void setSecretKey(String encodedSecret) throws CIFCryptoException {
         byte[] keybytes = Base64Ext.decode(encodedSecret);
         // The raw bytes are wrapped under the constructor's algorithm name; Base64 of 16 bytes,
         // 24 characters with padding, passes validation, other lengths throw.
         d_key = new SecretKeySpec(keybytes, d_algorithm);
         validateKey();
    }
}
