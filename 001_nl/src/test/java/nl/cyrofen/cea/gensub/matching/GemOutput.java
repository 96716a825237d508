package nl.cyrofen.cea.gensub.matching;

import java.io.File;
import java.nio.file.Files;

import nl.cyrofen.cea.gensub.database.BcpWriter;
import nl.cyrofen.cea.gensub.generating.GemEvents;
import nl.cyrofen.cea.gensub.generating.GeneratingImpl;
import nl.cyrofen.cea.gensub.generating.gemdbstate.GemDbStateService;
import nl.cyrofen.cea.gensub.generating.grouping.GroupingImpl;

/**
 * Test help: the generator as SubMapper sets it up (GEM state, bcp writer, the platform's
 * grouping from a GEM database folder), and the rows it wrote.
 */
public class GemOutput {

    /**
     * Public so a test can hand the generator to an interpreter.
     */
    public final GeneratingImpl generating = new GeneratingImpl();
    final BcpWriter d_database;
    final File d_bcp;

    public GemOutput(File dir, String platform, File gemdb) throws Exception {
        File statedir = new File(dir, "state");
        statedir.mkdirs();
        GemDbStateService state = new GemDbStateService(statedir.getPath());
        state.setAnalyzer(new GemEvents.Recorder());
        d_bcp = new File(dir, "bcp");
        d_bcp.mkdirs();
        // BcpWriter is given the folder with a trailing separator; rows() reads the table files
        // from that folder.
        d_database = new BcpWriter(d_bcp + File.separator);
        d_database.init();
        generating.setState(state);
        generating.setDatabase(d_database);
        generating.setGrouping(GroupingImpl.newGrouper(platform, gemdb.getPath()));
    }

    /** Writes out what was generated. */
    public void finish() {
        // The table files can only be read by rows() after this.
        d_database.finish();
    }

    /** The rows written to a table, one per line. */
    public String rows(String table) throws Exception {
        File file = new File(d_bcp, table + ".bcp.mapping");
        // A table that got no rows has no file and reads as the empty string.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8").trim() : "";
    }
}
