/*
 * Command-line entry that parses the -f, -g, -o and -p options and checks the GSL file with
 * SyntaxChecker. Only when the GSL file has no errors does it run the Indexer on the test file,
 * with that GSL file as the only mapping. A test file whose path ends in a digit from 1 to 9 is
 * treated as a sublog of the chunk header at the same path ending in 0; otherwise a temporary
 * chunk header is written. The index directory, the copied file and the written header are removed
 * in finally. Errors are printed to standard error, not thrown.
 */
package nl.cyrofen.cea.testtool;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

import nl.cyrofen.cea.chunk.ChunkHeader;
import nl.cyrofen.cea.chunk.ParseException;
import nl.cyrofen.cea.gensub.forensic.Indexer;
import nl.cyrofen.cea.gensub.generating.model.ConfigurationStoreProxy;
import nl.cyrofen.cea.gensub.generating.model.GensubIniPlatforms;
import nl.cyrofen.util.IniProperties;

/**
 * Testtool checks the syntax of a GSL file and, when it is correct, runs the indexer
 * on a test file with that GSL file.
 */
public class TestTool {
    /**
     * Replaced by the first argument, which names the program in usage and error messages.
     */
    static String s_appname = "testtool";
    /**
     * Platform type in the form name#n. Both main and getSublogIndex may replace it, and main cuts
     * it at the last '#' to get the platform name.
     */
    static String s_platformtype = "Arbitrary#1";
    /**
     * Created before indexing and deleted with all its contents at the end of main.
     */
    private static final String DEFAULT_INDEX_DIRECTORY = "..\\test_run_index";

    public static void main(String args[]) {
        Map ht = new Hashtable();
        int i = 0;
        if (args.length > 0) {
            s_appname = args[i++];
        }
        // Takes option/value pairs while each option is -f, -g, -o or -p and has not been seen
        // before. Example: "tt -f a.log -g x.gsl" ends with i at 5, equal to args.length.
        while ((i + 1) < args.length && args[i].matches("-[fgop]") && !ht.containsKey(args[i])) {
            ht.put(args[i++], args[i++]);
        }
        // A leftover argument, a repeated option, an option without a value, or a missing -f or -g
        // ends here with the usage text.
        if (i != args.length || ht.get("-f") == null || ht.get("-g") == null) {
            System.out.println("Usage: " + s_appname + " -f <test file> -g <GSL file>" +
                    " [-o <output file>]");
            return;
        }

        String testFileName = (String) ht.get("-f");
        File testFile = new File(testFileName);
        File tempFile = null;
        File chFile = null;
        final String GSLfilename = (String) ht.get("-g");
        Writer output = null;
        File wdir = null;

        if (ht.get("-p") != null) {
            s_platformtype = (String) ht.get("-p");
        }
        int ix;
        int sublogindex = 0;
        try {
            if (!testFile.exists() || testFile.isDirectory()) {
                throw new FileNotFoundException(testFileName + " (The system cannot find the file specified)");
            }
            // Runs before setScanner because it may change s_platformtype to the sublog's
            // platform.
            sublogindex = getSublogIndex(testFile);
            SyntaxChecker sc = new SyntaxChecker();
            sc.setScanner(s_platformtype);
            if (sc.checkSyntax(GSLfilename)) {
                if (ht.get("-o") != null) {
                    output = new BufferedWriter(new OutputStreamWriter(new FileOutputStream((String) ht.get("-o"))));
                }
                if (output == null) {
                    output = new BufferedWriter(new OutputStreamWriter(System.out));
                }
                wdir = new File(DEFAULT_INDEX_DIRECTORY);
                wdir.mkdir();
                // ix is assigned only once, so the anonymous proxy below can read it.
                ix = sublogindex;
                if (sublogindex == 0) {
                    // For a plain test file every lookup returns the GSL file. For a sublog only
                    // the matching sublog index gets it, and other indexes get null.
                    GensubIniPlatforms.setCSProxy(new ConfigurationStoreProxy() {
                        public String getGslName(int lpiix, int sublogix) {
                            return GSLfilename;
                        }
                    });
                } else {
                    GensubIniPlatforms.setCSProxy(new ConfigurationStoreProxy() {
                        public String getGslName(int lpiix, int sublogix) {
                            if (sublogix == ix) {
                                return GSLfilename;
                            }
                            return null;
                        }
                    });
                }

                String chunkHeaderFileName = "";
                if (sublogindex == 0) {
                    // The platform name is the part before the last '#'; for example, Arbitrary#1
                    // gives Arbitrary.
                    ChunkHeader ch = createChunkHeader(testFileName, s_platformtype.substring(0, s_platformtype.lastIndexOf("#")));
                    if (ch != null) {
                        // The test file is copied to its own path plus "1". Both the copy and the
                        // written header are deleted in finally.
                        tempFile = new File(testFile.getAbsolutePath() + "1");
                        copyFile(testFile, tempFile);
                        chFile = new File(ch.getFileName());
                        chunkHeaderFileName = chFile.getAbsolutePath();
                    }
                } else {
                    // For a sublog the header is the same path with its last digit replaced by 0,
                    // so run.log3 uses run.log0.
                    chunkHeaderFileName = testFile.getAbsolutePath().substring(0, testFile.getAbsolutePath().length() - 1) + "0";
                }


                String[] iargs = new String[]{DEFAULT_INDEX_DIRECTORY, chunkHeaderFileName};
                // The output and sublog index are set on Indexer before its main, which takes the
                // index directory and the chunk header file.
                Indexer.setOutput(output);
                Indexer.setSublogIndex(sublogindex);
                Indexer.main(iargs);
                output.close();
            }
        } catch (java.io.IOException e) {
            System.err.println(s_appname + " could not open file: " + e.getMessage());
        } catch (ParseException e) {
            System.err.println(s_appname + ": " + e.getMessage());
        } catch (Exception e) {
            System.err.println(s_appname + ": " + e.getMessage());
        } finally {
            if (wdir != null && wdir.exists()) {
                deleteDir(wdir);
            }
            if (tempFile != null && tempFile.exists()) {
                tempFile.delete();
            }
            if (chFile != null && chFile.exists()) {
                chFile.delete();
            }
        }
    }

    /**
     * Deletes depth-first. It returns false at the first entry that cannot be deleted, leaving the
     * remaining entries in place.
     */
    static boolean deleteDir(File dir) {

        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }

        // The directory is now empty so delete it
        return dir.delete();
    }

    /**
     * Copies in blocks of up to 1024 bytes until read signals the end of the stream.
     */
    static void copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

    /**
     * Writes a header with an unknown name and the current time as both dates for the given log
     * file. The caller uses its file name to find and later delete the written file.
     */
    static ChunkHeader createChunkHeader(String logfile, String platform) throws ParseException {
        ChunkHeader ch = new ChunkHeader(ChunkHeader.UNKNOWNNAME, platform,
                new Date(), new Date(), logfile);
        ch.writeHeader();
        return ch;
    }

    /**
     * Returns the final digit of the path when it is 1 to 9 and the header at the same path ending
     * in 0 lists at least that many sublogs. In that case it also sets s_platformtype to the
     * header's platform plus '#' and the digit. Example: data.log2 with data.log0 listing 3
     * sublogs gives 2. Every other case gives 0.
     */
    static int getSublogIndex(File file) {
        int ix = 0;
        String name = file.getAbsolutePath();
        char c = name.charAt(name.length() - 1);
        if (Character.isDigit(c) && c != '0') {
            File chFile = new File(name.substring(0, name.length() - 1) + "0");
            try {
                IniProperties.setFilename("gensub.ini");
                ChunkHeader ch = new ChunkHeader(chFile);
                if (ch.sublogs().size() >= Character.digit(c, 10)) {
                    ix = Character.digit(c, 10);
                    s_platformtype = ch.getPlatformName() + "#" + c;
                }
            } catch (Exception e) {
                // an unreadable chunk header leaves the sublog index at 0
            }
        }
        return ix;
    }

}
