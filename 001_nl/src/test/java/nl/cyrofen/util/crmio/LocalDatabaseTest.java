package nl.cyrofen.util.crmio;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Test;

import nl.cyrofen.cea.chunk.ObjValItem;

/** The credential store shipped in Server/run (the tests' working folder), read as its callers read it. */
public class LocalDatabaseTest {

    /**
     * A key is an ObjValItem holding one ObjValItem with the name.
     */
    private static ObjValItem key(String name) {
        ObjValItem key = new ObjValItem();
        key.add(new ObjValItem(name));
        return key;
    }

    @Test
    public void credentialsOfTheStandInDatabase() {
        // The values asserted are those of the store in the working folder.
        CredentialRetriever credentials = new CredentialRetriever(".");
        assertEquals("LOCALDB2", credentials.getServer());
        assertEquals("DB2ADMIN", credentials.getUser());
        assertEquals("db2admin", credentials.getPassword());
        ObjValItem value = new LocalDatabase("blrec").get(key("Enterprise Database Server Data")).get(0);
        assertEquals("EPRISE", value.get(3).getValue());
    }

    /** An absent key's empty slot is not read as a bucket: here slots 0-2 would point past the values. */
    @Test
    public void missingKeyGivesNullWhenTheFirstSlotsAreInUse() throws Exception {
        File dir = Files.createTempDirectory("blrec").toFile();
        // HASH_LENGTH slots of 4 bytes each, then 12 bytes for one bucket of three ints.
        int table = LocalDatabase.HASH_LENGTH * 4;
        // Both files are built in native byte order, the order this test expects LocalDatabase to
        // read.
        ByteBuffer idx = ByteBuffer.allocate(table + 12).order(ByteOrder.nativeOrder());
        idx.putInt(4, table).putInt(table + 8, 8); // slot 1: bucket {next 0, key at 0, value at 8}
        ByteBuffer val = ByteBuffer.allocate(16).order(ByteOrder.nativeOrder()).putInt(0, 4).putInt(8, 4);
        Files.write(new File(dir, "t.idx").toPath(), idx.array());
        Files.write(new File(dir, "t.val").toPath(), val.array());
        ObjValItem absent = key("No Such Record");
        // Guards the test: if the absent key hashed to slot 1, it would reach the real bucket.
        assertNotEquals(1, LocalDatabase.hashPJW(absent.toByteArray()));
        assertNull(new LocalDatabase(dir.getPath(), "t").get(absent));
    }

    @Test(expected = RuntimeException.class)
    public void missingStoreFails() {
        // A store name with no file behind it throws a RuntimeException.
        new CredentialRetriever(".", "nostore");
    }
}
