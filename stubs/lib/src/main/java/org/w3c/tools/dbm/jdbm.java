package org.w3c.tools.dbm;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the W3C (Jigsaw) dbm file org.w3c.tools.dbm.jdbm, the swap file of
 * GemDbStateService; only the members it calls. Each stored value is appended to the file and its
 * key kept in memory with the value's offset and length, so a replaced value leaves its old bytes
 * unused in the file (the caller deletes the file on each start).
 */
public class jdbm
{
    private final RandomAccessFile d_file;

    /** key -> {offset, length} */
    private final Map<String, long[]> d_index = new HashMap<String, long[]>();

    public jdbm(File file) throws IOException
    {
        d_file = new RandomAccessFile(file, "rw");
    }

    /** The bucket cache of the real store; here every key is in memory already. */
    public jdbm setCacheSize(int buckets)
    {
        return this;
    }

    /** Stores value under key; mode 1 replaces an existing value, which is all the caller uses. */
    public void store(String key, byte[] value, int mode) throws IOException
    {
        long offset = d_file.length();
        d_file.seek(offset);
        d_file.write(value);
        d_index.put(key, new long[] {offset, value.length});
    }

    /** The value stored under key, or null if there is none. */
    public byte[] fetchBytes(String key) throws IOException
    {
        long[] entry = d_index.get(key);
        if (entry == null)
            return null;
        byte[] value = new byte[(int) entry[1]];
        d_file.seek(entry[0]);
        d_file.readFully(value);
        return value;
    }

    /** Writes what is buffered to the file. */
    public void save() throws IOException
    {
        d_file.getFD().sync();
    }

    /** Closes the file. */
    public void finish() throws IOException
    {
        d_file.close();
    }
}
