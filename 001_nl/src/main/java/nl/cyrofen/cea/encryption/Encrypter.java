/*
 * Provides symmetric DES encryption in ECB mode with PKCS5 padding around one secret key held by
 * the instance, which is either generated in the constructor or loaded with readKey from a JCEKS
 * key store file. storeKey writes that key back under an alias, protected by a passphrase. encrypt
 * and decrypt both reuse one shared Cipher, and the hex variants wrap them with a
 * four-digit-per-byte text encoding. Every checked failure is rethrown as CryptException.
 */
package nl.cyrofen.cea.encryption;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class Encrypter {
    // Parameters
    // key store type
    private static final String KEYSTORETYPE = "JCEKS";

    // certificate type
    private static final String CERTIFICATE = "X.509";

    /**
     * Stays null when the constructor is called with false, until readKey succeeds; encrypt,
     * decrypt and storeKey all use whatever value is here.
     */
    private SecretKey d_key = null;

    /**
     * One cipher serves both directions because encrypt and decrypt re-initialise it on every
     * call, so those calls share its state.
     */
    private Cipher d_cipher = null;

    // encryption algorithm
    // electronic codebook mode (ECB)
    // PKCS5Padding (Public Key Cryptography Standards) padding scheme for block encryption algorithms
    private static final String ALGORITHM = "DES";
    private static final String MODE = "ECB";
    private static final String PADDING = "PKCS5Padding";
    private static final String HEX_BASE = "0000";
    private static final int    HEX_OFFSET = 256;


    /**
     * Encrypter Constructor.
     * Creates a key if requested.
     */
    public Encrypter( boolean genkey ) throws CryptException {
        try {
            // If SunJCE is already registered, addProvider leaves the list unchanged; any failure
            // here, including a null provider, ends in the generic "Unexpected exception" branch.
            Provider prv = Security.getProvider("SunJCE");
            Security.addProvider(prv);

            if( genkey ) {
                KeyGenerator keygen = KeyGenerator.getInstance(ALGORITHM);
                d_key = keygen.generateKey();
            }
            // With PKCS5 padding, DES ciphertext is always a whole number of 8-byte blocks; an
            // empty cleartext still encrypts to 8 bytes.
            d_cipher = Cipher.getInstance(ALGORITHM + "/" + MODE + "/" + PADDING );
        }
        catch( NoSuchPaddingException e ) {
            throw new CryptException( e.getMessage() );
        }
        catch( NoSuchAlgorithmException e ) {
            throw new CryptException( e.getMessage() );
        }
        catch( Exception e ) {
            throw new CryptException( "Unexpected exception : " + e.toString());
        }
    }

    public void storeKey( String strphrase, String alias, String store ) throws CryptException {
        try {
            KeyStore ks = KeyStore.getInstance( KEYSTORETYPE, "SunJCE" );

            char[] phrase = strphrase.toCharArray();

            // The file is opened, and so created or truncated, before anything else can fail.
            FileOutputStream fos = new FileOutputStream( new File( store ));

            // certificate stuff
            CertificateFactory.getInstance( CERTIFICATE );

            // empty certificate chain
            Certificate certs[] = new Certificate[0];

            // Loading from a null stream gives an empty key store, so the written file holds only
            // this one entry.
            ks.load( null, phrase );
            // The same passphrase protects both this entry and the whole store, so readKey needs
            // just one phrase to open both.
            ks.setKeyEntry( alias, d_key, phrase, certs );
            ks.store( fos, phrase );
            fos.close();
        }
        catch( NoSuchProviderException e ) {
            throw new CryptException( e.getMessage() );
        }
        catch( NoSuchAlgorithmException e ) {
            throw new CryptException( e.getMessage() );
        }
        catch( KeyStoreException e ) {
            throw new CryptException( e.getMessage() );
        }
        catch( CertificateException e ) {
            throw new CryptException( e.getMessage() );
        }
        catch( FileNotFoundException e ) {
            throw new CryptException( e.getMessage() );
        }
        catch( IOException e ) {
            throw new CryptException( e.getMessage() );
        }
        catch( Exception e ) {
            throw new CryptException( "Unexpected exception : " + e.toString());
        }
    }

    public void readKey( String strphrase, String alias, String store ) throws CryptException {
        try {
            // Cleared first, so any failure below leaves the instance with no key rather than the
            // previous one.
            d_key = null;
            char[] phrase = strphrase.toCharArray();
            FileInputStream fis = new FileInputStream( new File( store ));
            KeyStore ks = KeyStore.getInstance( KEYSTORETYPE, "SunJCE" );
            ks.load( fis, phrase );
            Key key = ks.getKey( alias, phrase );
            // If the alias is absent, getKey yields null and the key stays null; a non-secret
            // entry fails the cast and is wrapped as an unexpected exception.
            d_key = ( SecretKey ) key;
            fis.close();
        }
        catch( NoSuchProviderException e ) {
            throw new CryptException( e.getMessage() );
        }
        catch( NoSuchAlgorithmException e ) {
            throw new CryptException( e.getMessage() );
        }
        catch( KeyStoreException e ) {
            throw new CryptException( e.getMessage() );
        }
        catch( CertificateException e ) {
            throw new CryptException( e.getMessage() );
        }
        catch( IOException e ) {
            throw new CryptException( e.getMessage() );
        }
        catch( Exception e ) {
            throw new CryptException( "Unexpected exception : " + e.toString());
        }
    }

    public byte[] decrypt( byte[] ciphertext ) throws CryptException {
        byte[] cleartext = null;

        try {
            d_cipher.init( Cipher.DECRYPT_MODE, d_key );
            // Ciphertext whose length is not a multiple of 8 raises IllegalBlockSizeException; a
            // wrong key usually shows up as BadPaddingException.
            cleartext = d_cipher.doFinal( ciphertext );
        }
        catch( InvalidKeyException e ) {
            throw new CryptException( e.getMessage() );
        }
        catch( BadPaddingException e ) {
            throw new CryptException( e.getMessage() );
        }
        catch( IllegalBlockSizeException e ) {
            throw new CryptException( e.getMessage() );
        }
        catch( Exception e ) {
            throw new CryptException( "Unexpected exception : " + e.toString());
        }

        return cleartext;
    }

    public byte[] encrypt( byte[] cleartext ) throws CryptException {
        byte[] ciphertext = null;

        try {
            d_cipher.init( Cipher.ENCRYPT_MODE, d_key);
            ciphertext = d_cipher.doFinal( cleartext );
        }
        catch( InvalidKeyException e ) {
            throw new CryptException( e.getMessage() );
        }
        catch( BadPaddingException e ) {
            throw new CryptException( e.getMessage() );
        }
        catch( IllegalBlockSizeException e ) {
            throw new CryptException( e.getMessage() );
        }
        catch( Exception e ) {
            throw new CryptException( "Unexpected exception : " + e.toString());
        }

        return ciphertext;
    }

    public byte[] decryptHex(String ciphertext) throws CryptException {
        // Each cleartext byte takes four hex characters, so an 8-byte ciphertext arrives as 32
        // characters.
        return decrypt( fromHex( ciphertext ));
    }

    public String encryptHex( byte[] cleartext ) throws CryptException {
        return toHex( encrypt( cleartext ));
    }

    // each byte becomes four hex digits of (byte + 256)
    private static String toHex(byte[] ba) {
        String hexvalue = "";
        String hex = "";

        for( int i=0; i<ba.length; i++ ) {
            // Adding 256 maps any signed byte into 128..383, which is two or three hex digits; for
            // example -1 gives 255, "ff", and 16 gives 272, "110".
            hex = Integer.toHexString( new Byte( ba[i]).intValue() + HEX_OFFSET );
            // Left-pads with zeros to four digits, so "ff" becomes "00ff" and "110" becomes
            // "0110".
            hex = HEX_BASE.substring( 0, HEX_BASE.length()-hex.length()) + hex;
            hexvalue += hex;
        }

        return hexvalue.toUpperCase();
    }

    private static byte[] fromHex(String hexvalue) {
        int base = HEX_BASE.length();
        // Integer division drops any trailing characters beyond a multiple of four.
        int l = hexvalue.length()/base;
        byte[] ba = new byte[l];
        int integer = 0;

        for( int i=0; i<l; i++ ) {
            integer = Integer.parseInt( hexvalue.substring( i*base, (i+1)*base ), 16 );
            // Reverses toHex: "00FF" parses to 255, minus 256 gives -1; "0110" gives 272 - 256 =
            // 16.
            ba[i] = new Integer( integer-HEX_OFFSET ).byteValue();
        }
        return ba;
    }
}
