package nl.cyrofen.util.crmio;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;

import nl.cyrofen.cea.chunk.ObjValItem;
import nl.cyrofen.util.inifile.GensubContext;

/**
 * <p>Class to retrieve data from (a pair of) files that make up the local
 * database <tt>dbName.idx, dbName.val</tt>. Values are retrieved from the
 * local database as ObjValItems, converted from byte arrays.</p>
 */
public class LocalDatabase {

  /**
   * <p>Index file.</p>
   */
  public File d_idxFile;

  /**
   * <p>Value file.</p>
   */
  public File d_valFile;

  /**
   * <p>Constructor with default workingfolder.</p>
   *
   * @param name database name
   */
  public LocalDatabase (final String name) {
    this(GensubContext.getWorkingFolder(), name);
  }

  /**
   * <p>Constructor. Initializes file object for the id-file and value-file.</p>
   *
   * @param path for the database map
   * @param name database name
   */
  public LocalDatabase (final String path, final String name) {
    String location = path;
    // A separator is only appended to a non-empty path, so an empty path yields "name.idx" in the
    // current directory.
    if (!"".equals(location) && !location.endsWith(File.separator)) {
      location = location + File.separator;
    }
    d_idxFile = new File(location + name + ".idx");
    d_valFile = new File(location + name + ".val");
  }


  /**
   * Static and shared: once a lookup succeeds with the reversed byte order, every later lookup in
   * any instance starts with that order.
   */
  static boolean s_bigendian = (ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN);
  static final long ONE_EIGHT = 4;
  static final long THREE_QUARTERS = 24;
  static final long HIGH_BITS = 0xf0000000L;
  static final int HASH_LENGTH = 15121;

  /**
   * <p>Retrieve an object from the local database. The stored bytes are
   * converted back to an ObjValItem; the caller needs to cast the value
   * object according to its item-type and multiplicity.</p>
   *
   * @param key The key to retrieve data by, file specific
   * @return an ObjValItem object, or null if the key is not found
   */
  public ObjValItem get (final ObjValItem key) {
    ObjValItem result = null;
    // try to get with endianness of the system
    try {
      // The first attempt uses the remembered byte order; an IOException, such as an EOF from a
      // bad offset, triggers a retry with the other order.
      result = get(key, s_bigendian);
    }
    catch (IOException ioe) {
      // failed retrieval - trying with reversed endianness
      try {
        result = get(key, !s_bigendian);
        // Flipped only after the retry succeeds, so a failing retry leaves the remembered order as
        // it was.
        s_bigendian = !s_bigendian;
      }
      catch (IOException ioe2) {
        // both attempts failed
        throw new RuntimeException("crmio failed: first attempt" + ioe
            + "with different endianness " + ioe2);
      }
    }
    return result;
  }

  private ObjValItem get (final ObjValItem key, final boolean bigendian)
    throws IOException {

    ObjValItem result = null;

    RandomAccessFile indexFile = new RandomAccessFile (d_idxFile, "r");
    RandomAccessFile valueFile = new RandomAccessFile (d_valFile, "r");

    // Hash table lookup
    byte[] searchData = key.toByteArray();
    // The slot index selects a 4-byte entry in the table at the start of the index file, so slot
    // 10 is read from offset 40.
    int hashIndex = hashPJW(searchData);

    indexFile.seek (hashIndex * 4);
    int valIndex = readInteger (indexFile, bigendian);
    if (valIndex == 0) { indexFile.close(); valueFile.close(); return null; }

    // The slot holds an absolute offset of a bucket record made of three ints: next record, key
    // position, value position.
    indexFile.seek (valIndex);

    // first entry in the bucket
    int nextInBucket = readInteger (indexFile, bigendian);
    int keyPosition = readInteger (indexFile, bigendian);
    int valuePosition = readInteger (indexFile, bigendian);

    byte[] keyData = extractData (valueFile, keyPosition, bigendian);

    // follow the bucket chain on hashkey-clashes
    while (!this.byteEquals(searchData, keyData) && nextInBucket != 0) {
      indexFile.seek (nextInBucket);
      nextInBucket = readInteger (indexFile, bigendian);
      keyPosition = readInteger (indexFile, bigendian);
      valuePosition = readInteger (indexFile, bigendian);
      keyData = extractData (valueFile, keyPosition, bigendian);
    }

    if (this.byteEquals(searchData, keyData)) {
      byte[] value = extractData (valueFile, valuePosition, bigendian);
      result = ObjValItem.fromByteArray(value);
    }
    // The files are only closed on the normal path; an IOException above leaves both open.
    indexFile.close();
    valueFile.close();
    return result;
  }

  boolean byteEquals (final byte[] a, final byte[] b) {
    if (a.length != b.length) {
      return false;
    }
    for (int i = 0; i < a.length; i++) {
      if (a[i] != b[i]) {
        return false;
      }
    }
    return true;
  }

  /**
   * <p>PJW hashvalue for a byte array.</p>
   * <ul>
   *   <li>@param       key bytes to hash</li>
   *   <li>@return      PJW hashvalue for key</li>
   * </ul>
   */
  static int hashPJW (final byte[] key) {
    long hashValue = 0;
    long top;
    for (int i = 0; i < key.length; i++) {
      byte b = key[i];
      // Each byte is shifted in 4 bits at a time; bytes are signed, so values of 0x80 and up add a
      // negative number.
      hashValue = (hashValue << ONE_EIGHT) + b;
      if ((hashValue & HIGH_BITS) != 0) {
        top = hashValue & HIGH_BITS;
        // The top 4 bits are folded back in 24 bits lower, then cleared so the value stays within
        // 28 bits.
        hashValue ^= top >> THREE_QUARTERS;
        hashValue &= ~HIGH_BITS;
      }
    }
    // The cast binds before %, and the result is at most 15120, the last slot of the 15121-entry
    // table.
    return (int) hashValue % HASH_LENGTH;
  }

  /**
   * <p>Read a 32-bit integer from a database file.</p>
   *
   * <ul>
   *   <li>@param       indexFile file to read from</li>
   *   <li>@return      integer read from the file</li>
   * </ul>
   */
  public int readInteger (final RandomAccessFile indexFile,
                          final boolean bigendian) throws IOException {
    int result;
    int v1 = indexFile.read();
    int v2 = indexFile.read();
    int v3 = indexFile.read();
    int v4 = indexFile.read();
    // read returns -1 at end of file, and any -1 makes the OR negative, so a short read gives an
    // EOFException.
    if ((v1 | v2 | v3 | v4) < 0) {
      throw new EOFException();
    }
    if (bigendian) {
      // Big-endian puts the first byte in the high bits, so bytes 00 00 01 02 give 258; the
      // little-endian branch gives 0x02010000 for the same bytes.
      result = ((v4 + (v3 << 8) + (v2 << 16) + (v1 << 24)));
    } else {
      result = ((v1 + (v2 << 8) + (v3 << 16) + (v4 << 24)));
    }
    return result;
  }

  /**
   * <p>Extract and return data from the value file.</p>
   *
   * <ul>
   *   <li>@param       valueFile</li>
   *   <li>@param       position</li>
   *   <li>@return      byte array containing data at position</li>
   * </ul>
   */
  public byte[] extractData (final RandomAccessFile valueFile,
                             final int position, final boolean bigendian)
    throws IOException {
    valueFile.seek (position);
    int dataLength = readInteger (valueFile, bigendian);
    // Each record is a 4-byte length followed by that many bytes; a length read in the wrong byte
    // order can be huge or negative.
    byte[] data = new byte[dataLength];
    // A single read call may fill less than the array near end of file, and the count it returns
    // is not checked.
    valueFile.read (data);
    return data;
  }

  /**
   * <p>Dump local database contents to the given stream.</p>
   */
  public void dump (final PrintStream out, final boolean bigendian) {
    try {
      RandomAccessFile indexFile = new RandomAccessFile (d_idxFile, "r");
      RandomAccessFile valueFile = new RandomAccessFile (d_valFile, "r");

      // walk every hash table slot
      for (int hashIndex = 0; hashIndex < HASH_LENGTH; hashIndex++) {
        indexFile.seek (hashIndex * 4);
        int valIndex = readInteger (indexFile, bigendian);
        // An offset of 0 marks an empty slot.
        if (valIndex != 0) {
          indexFile.seek (valIndex);

          // first entry in the bucket
          int nextInBucket = readInteger (indexFile, bigendian);
          int keyPosition = readInteger (indexFile, bigendian);
          int valuePosition = readInteger (indexFile, bigendian);
          byte[] key = extractData (valueFile, keyPosition, bigendian);
          byte[] value = extractData (valueFile, valuePosition, bigendian);
          out.println ("" + ObjValItem.fromByteArray(key).getValue()
                       + " = (" + ObjValItem.fromByteArray(value).getValue() + ")");

          while (nextInBucket != 0) {
            indexFile.seek (nextInBucket);
            nextInBucket = readInteger (indexFile, bigendian);
            keyPosition = readInteger (indexFile, bigendian);
            valuePosition = readInteger (indexFile, bigendian);
            key = extractData (valueFile, keyPosition, bigendian);
            value = extractData (valueFile, valuePosition, bigendian);
            out.println ("" + ObjValItem.fromByteArray(key).getValue()
                         + " = (" + ObjValItem.fromByteArray(value).getValue() + ")");
          }
        }
      }
      indexFile.close();
      valueFile.close();
    } catch (IOException e) {
      // Errors are printed, not thrown; the output stops at the failing slot and the files stay
      // open.
      e.printStackTrace();
    }
  }

}
