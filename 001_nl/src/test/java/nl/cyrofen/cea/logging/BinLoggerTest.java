/*
 * Checks BinLogger's rotation by sending ten messages with a threshold of three messages and two
 * bins, then looking at which bin files exist and what the active log still holds.
 */
package nl.cyrofen.cea.logging;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** BinLogger moves its log to the bins every threshold messages, the oldest bin being reused. */
public class BinLoggerTest {

    @Test
    public void rotatesThroughTheBins() throws Exception {
        File dir = Files.createTempDirectory("bins").toFile();
        File log = new File(dir, "bin.log");
        BinLogger logger = new BinLogger(log, 3, 2);
        for (int i = 1; i <= 10; i++) {
            logger.message("line " + i);
        }
        // Two bins give bin.log0 and bin.log1, and a third file never appears.
        assertTrue(new File(dir, "bin.log0").exists());
        assertTrue(new File(dir, "bin.log1").exists());
        assertFalse(new File(dir, "bin.log2").exists());
        String active = new String(Files.readAllBytes(log.toPath()));
        assertTrue(active, active.contains("line 10"));
        assertFalse(active, active.contains("line 1\n") || active.contains("line 9"));
    }
}
