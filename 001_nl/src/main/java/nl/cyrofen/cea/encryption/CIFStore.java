package nl.cyrofen.cea.encryption;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import nl.cyrofen.util.Base64Ext;

/**
 * Store class for encryption keys. A key store can be built,
 * that is encrypted with a certain key given at object creation.
 * Once built, the CIFStore object can be used to store data to the file system or
 * it can load an already created store from the filesystem.
 */
public class CIFStore
{
    public static final String KEY_ALIAS = "key";
    static String s_keyStore = "tcim.cks ";

    String d_file = null;
    String d_phrase = null;
    /**
     * Building this field can throw CIFCryptoException, which is why every constructor declares
     * it.
     */
    CIFCrypto d_storeCrypt = new CIFCrypto(false);
    Map d_keys = new HashMap();

    /**
     * Constructor to build a key store. Loads from disk if loadFromDisk is true.
     * @param phrase Encryption key to be used when writing the keystore
     * @param dir Directory to keep the keystore file in.
     * @param storeFileName Name of the keystore file.
     */
    public CIFStore(String dir, String phrase, String storeFileName, boolean loadFromDisk)
			throws CIFCryptoException, IOException {

		// With dir null the file name is used as given, relative to the working directory.
		if (dir == null) {
			d_file = storeFileName;
		} else {
    		if (!"".equals(dir) && !dir.endsWith(File.separator))
				dir = dir + File.separator;
			d_file = dir + storeFileName;
		}

		d_phrase = normalizePhrase(phrase);
		// The store cipher needs a 16-byte key, so the phrase must be Base64 that decodes to at
		// most 16 bytes. Longer phrases pass through normalizePhrase unchanged and are rejected
		// here.
		d_storeCrypt.setSecretKey(d_phrase);
		if (loadFromDisk)
			load();
	}

    /**
     * Constructor to build a key store. The keystore is loaded from disk.
     * @param phrase Encryption key to be used when writing the keystore
     * @param dir Directory to keep the keystore file in.
     */
    public CIFStore(String dir, String phrase)
			throws CIFCryptoException, IOException {
		this(dir, phrase, s_keyStore, true);
	}

    /**
     * Constructor to build a key store.
     * @param phrase Encryption key to be used when writing the keystore
     */
    public CIFStore(String phrase) throws CIFCryptoException, IOException
    {
        this(phrase, true);
    }

    /**
     * Constructor to build a key store.
     * @param phrase Encryption key to be used when writing the keystore
     */
    public CIFStore(String phrase, boolean loadFromDisk)
					throws IOException, CIFCryptoException
    {
        this(s_keyStore, phrase, loadFromDisk);
    }

    /**
     * Constructor to build a key store.
     * @param phrase Encryption key to be used when writing the keystore
     * @param file Name of the keystore file.
     */
    public CIFStore(String file, String phrase, boolean loadFromDisk)
        throws CIFCryptoException, IOException
    {
		this(null, phrase, file, loadFromDisk);
    }

	/**
	 * Pad the decoded phrase to 16 bytes (128 bits) by repeating its bytes.
	 */
    private String normalizePhrase(String phrase) {
		 //Padding to get min keysize length
		int keySize = 336 / 21;
		String key = phrase;
		byte[] decodedKey = Base64Ext.decode(phrase);
		if (decodedKey.length < keySize)
		{
			byte[] encodedPaddedKey= new byte[keySize] ;
			System.arraycopy(decodedKey, 0, encodedPaddedKey, 0, decodedKey.length);
			// Short keys are filled by repeating the decoded bytes. For 6 bytes b0..b5 the result
			// is b0..b5 b0..b5 b0..b3.
			for (int i=decodedKey.length; i <  keySize; i++) {
				encodedPaddedKey[i] = encodedPaddedKey[i - decodedKey.length];
			}
			key = Base64Ext.encodeBytes(encodedPaddedKey);
		}
		return key;
	}

    /**
     * Load a keystore from the filesystem. Will decrypt using the phrase given at the constructor.
     */
    private void load() throws CIFCryptoException, IOException
    {
      try {
      	BufferedReader r = new BufferedReader(new FileReader(new File(d_file)));

		String encrypted;
		// One line holds one encrypted "alias=key" entry. write relies on this by keeping each
		// entry on a single line.
		while((encrypted = r.readLine()) != null) {
			String plain = d_storeCrypt.decrypt(encrypted);

			// Aliases never contain "=", so the first "=" splits alias from key; the key part may
			// itself contain "=", such as Base64 padding.
			String alias = plain.substring(0, plain.indexOf("="));
			if ((alias == null) || (alias == ""))
				throw new CIFCryptoException("Alias is null or empty");

			String key = plain.substring((plain.indexOf("=")+1));
			if ((key == null) || (key == ""))
				throw new CIFCryptoException("Key is null or empty");
			setKeyEntry(alias, key);
		}
		r.close();
      } catch (FileNotFoundException e) {
		  // no keystore file exists yet
		  System.out.println("Could not load keystore " + d_file + ": file does not exist.");
      }
   }

    /**
     * Write the keystore to the filesystem. Will encrypt using the phrase given at the constructor.
     */
    public void write() throws CIFCryptoException, IOException {
		// The whole file is rewritten from the in-memory map, in HashMap order.
		BufferedWriter w = new BufferedWriter(new FileWriter(new File(d_file)));

		java.util.Iterator i = d_keys.keySet().iterator();

		String alias = "";
		String key = "";
		StringTokenizer s;
		while (i.hasNext())
		{
			alias = i.next().toString();
			key = (String)d_keys.get(alias);
			String plain = alias + "=" + key;
			String encrypted = d_storeCrypt.encrypt(plain);

			// Line separators inside the encrypted text are stripped so each entry stays on one
			// line for load.
			s = new StringTokenizer(encrypted, System.getProperty("line.separator"));
			while (s.hasMoreTokens())
				w.write(s.nextToken());
			w.newLine();
		}
		w.close();

		if (!(new File(d_file)).exists())
			throw new CIFCryptoException("Keystore " + d_file + " was not created !");
	}

    /**
     * Get a key from the keystore. Look it up by alias in the key list.
     */
    public String getKey(String alias) throws CIFCryptoException {
		if (!d_keys.containsKey(alias))
			throw new CIFCryptoException("Key not found for alias.");
		return (String)d_keys.get(alias);
	}

    /**
     * Set a key to the keystore. Puts it into the key list. Only commited to filesystem
     * once the write() method is called. So if the program exits before calling write()
     * then newly appended keys are lost.
     */
    public void setKeyEntry(String alias, String key) throws CIFCryptoException {
		// "=" is the alias/key separator in the stored lines, so it cannot appear in an alias. An
		// existing alias is overwritten.
		if (alias.indexOf("=") != -1)
			throw new CIFCryptoException("Alias is not allowed to contain the equals sign (=).");
		else
			d_keys.put(alias, key);
	}

    /**
     * Set a key in the keystore. The provided cryptographic algorithm object is used to retrieve
     * the key to put into the key store.
     */
    public void setKeyEntry(String alias, CIFCrypto crypto) throws CIFCryptoException
    {
		// Stores the crypto object's current key as Base64; it fails if that object has no valid
		// key.
		setKeyEntry(alias, crypto.getEncodedKey());
    }
}
