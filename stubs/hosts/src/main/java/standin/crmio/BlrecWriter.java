/*
 * Stand-in for the installer's part that writes the local credential store (<name>.idx, <name>.val)
 * read by nl.cyrofen.util.crmio.LocalDatabase; nothing in the repo writes it.
 * Input: ObjVal text lines "key = (value)", the form LocalDatabase.dump prints, e.g.
 *   ((string) "Chunklog Depot Path") = (((objval) ((string) "../depot")))
 * Each key list and value list is stored as an objval item in XDR form.
 * .val: records of a 4-byte length and the XDR bytes (key, then value).
 * .idx: a table of 15121 slots indexed by the PJW hash of the key bytes (0 = empty), each pointing
 * to a chain of buckets of three ints: next bucket, key position, value position.
 * Ints are in the machine's byte order, the order LocalDatabase tries first.
 */
package standin.crmio;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import nl.cyrofen.cea.chunk.ChunkParser;
import nl.cyrofen.cea.chunk.ObjValItem;
import nl.cyrofen.cea.chunk.ObjValList;
import nl.cyrofen.cea.chunk.ParseException;

public class BlrecWriter {
    static final int HASH_LENGTH = 15121;

    /** BlrecWriter store records-file: writes store.idx and store.val from the records. */
    public static void main(String[] args) throws IOException, ParseException {
        ChunkParser parser = new ChunkParser(new InputStreamReader(new FileInputStream(args[1]), "ISO-8859-1"));
        ByteBuffer idx = ByteBuffer.allocate(HASH_LENGTH * 4).order(ByteOrder.nativeOrder());
        ByteArrayOutputStream buckets = new ByteArrayOutputStream();
        ByteArrayOutputStream val = new ByteArrayOutputStream();
        for (Object o : parser.ObjAscFile()) {
            List line = (List) o;
            byte[] key = item((ObjValList) line.get(0)).toByteArray();
            byte[] value = item((ObjValList) line.get(1)).toByteArray();
            int slot = hashPJW(key) * 4;
            int bucket = HASH_LENGTH * 4 + buckets.size();
            buckets.write(ints(idx.getInt(slot), val.size(), val.size() + 4 + key.length));
            val.write(ints(key.length));
            val.write(key);
            val.write(ints(value.length));
            val.write(value);
            idx.putInt(slot, bucket);
        }
        try (FileOutputStream out = new FileOutputStream(args[0] + ".idx")) {
            out.write(idx.array());
            buckets.writeTo(out);
        }
        try (FileOutputStream out = new FileOutputStream(args[0] + ".val")) {
            val.writeTo(out);
        }
    }

    static ObjValItem item(ObjValList list) {
        ObjValItem item = new ObjValItem();
        item.set(list);
        return item;
    }

    static byte[] ints(int... values) {
        ByteBuffer b = ByteBuffer.allocate(values.length * 4).order(ByteOrder.nativeOrder());
        for (int v : values) b.putInt(v);
        return b.array();
    }

    /** The PJW hash LocalDatabase looks keys up by. */
    static int hashPJW(byte[] key) {
        long hash = 0;
        for (byte b : key) {
            hash = (hash << 4) + b;
            long top = hash & 0xf0000000L;
            if (top != 0) {
                hash ^= top >> 24;
                hash &= ~0xf0000000L;
            }
        }
        return (int) hash % HASH_LENGTH;
    }
}
