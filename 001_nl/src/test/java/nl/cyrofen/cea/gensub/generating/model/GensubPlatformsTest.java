/*
 * Runs GensubPlatforms.main with the shipped gensub.ini as input and a file in a fresh temporary
 * directory as output, and expects that file to hold only the name unix.
 */
package nl.cyrofen.cea.gensub.generating.model;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** GensubPlatforms writes the grouping names of the platforms in gensub.ini. */
public class GensubPlatformsTest {

    @Test
    public void writesTheGroupingNamesOfTheShippedIni() throws Exception {
        File out = new File(Files.createTempDirectory("names").toFile(), "names.txt");
        GensubPlatforms.main(new String[] {"gensub.ini", out.getPath()});
        // Trimming drops a trailing line end, so any second name or other text would fail the
        // comparison.
        assertEquals("unix", new String(Files.readAllBytes(out.toPath())).trim());
    }
}
