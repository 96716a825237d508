/*
 * Checks IniFile parsing from a reader and the way IniProperties merges sections from several
 * files. IniProperties keeps its file list and parsed file in static state. The merge test
 * therefore calls resetIniFile after setFilenames, and the @After method clears both, so settings
 * do not reach later tests.
 */
package nl.cyrofen.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

import nl.cyrofen.util.inifile.IniException;
import nl.cyrofen.util.inifile.IniFile;

/** The ini stack: sections, escapes, quoting and the merge of several files. */
public class IniStackTest {

    @After
    public void reset() {
        IniProperties.setFilenames(null);
        IniProperties.resetIniFile();
    }

    @Test
    public void sectionsEscapesAndQuotes() throws Exception {
        IniFile ini = new IniFile(new StringReader(
                "# comment\n[MainMapper: a=b]\npath = C:\\temp\\x\nlist = one, \"t w,o\", three # end\n"
                + "long = first\\\n second\n[Other]\nkey = v\n"));
        // A backslash drops itself and keeps the next character, so C:\temp\x in the file reads as
        // C:tempx.
        assertEquals("C:tempx", ini.getValue("MainMapper", "path"));
        assertEquals("v", ini.getValue("Other", "key"));
        // The text after the colon in the header does not change the section name, so MainMapper
        // is found; an unknown section gives null.
        assertNotNull(ini.getSection("MainMapper"));
        assertNull(ini.getSection("Missing"));
    }

    @Test
    public void aKeyIsFoundInTheFirstOfTwoSectionsWithTheSameName() throws Exception {
        // Two sections named A: k comes from the first, and other, which only the second holds, is
        // still found.
        IniFile ini = new IniFile(new StringReader("[A]\nk = v\n[A]\nother = w\n"));
        assertEquals("v", ini.getValue("A", "k"));
        assertEquals("w", ini.getValue("A", "other"));
    }

    @Test(expected = IniException.class)
    public void bodyLineBeforeAnySectionIsAnError() throws Exception {
        // A key line before any section header throws IniException.
        new IniFile(new StringReader("key = value\n[Section]\n"));
    }

    @Test
    public void propertiesMergeFilesInOrder() throws Exception {
        File one = write("one.ini", "[SubMapper]\nkeylimit = 10\nbuffersize = 5\n");
        File two = write("two.ini", "[Other]\nx = 1\n");
        IniProperties.setFilenames(Arrays.asList(new File[] { one, two }));
        IniProperties.resetIniFile();
        IniProperties props = new IniProperties("SubMapper", "nl.cyrofen.cea.gensub.SubMapper");
        assertEquals("10", props.getProperty("keylimit"));
        assertEquals("5", props.getProperty("buffersize"));
        // x exists only in [Other], so the SubMapper view does not see it even though both files
        // are loaded.
        assertNull(props.getProperty("x"));
        // The same merged files serve section Other from the second file.
        IniProperties joined = new IniProperties("Other", "x");
        assertEquals("1", joined.getProperty("x"));
    }

    private static File write(String name, String text) throws Exception {
        File f = File.createTempFile(name, ".ini");
        f.deleteOnExit();
        // try-with-resources closes the writer, so the text is on disk before IniProperties reads
        // the file.
        try (FileWriter w = new FileWriter(f)) {
            w.write(text);
        }
        return f;
    }
}
