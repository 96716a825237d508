/*
 * Re-indexes one chunk: it optionally clears the scanners, marks the chunk as reindexing in the
 * meta index, removes the chunk's entries, indexes it again and flushes. Only after all of that
 * does it mark the chunk indexed, so if a later step throws, the stored status stays at
 * reindexing.
 */
package nl.cyrofen.cea.gensub.forensic;

import java.io.File;
import java.io.IOException;

import nl.cyrofen.cea.gensub.scanning.ScanningService;

public class ReindexingCommand extends IndexingCommand {

    private static final long serialVersionUID = 7168154661334970421L;

    private boolean d_clearscanners = false;

    public ReindexingCommand( File chunk ) {
        super(chunk);
    }

    public ReindexingCommand clearScanners() {
        d_clearscanners = true;
        return this;
    }
    
    public void execute(Indexer indexer, ScanningService scanning) throws IOException {
        if (d_clearscanners)
            scanning.clearScanners();
        MetaIndex mi = indexer.metaIndex();
        mi.setStatus(d_chunk, indexer.getServerId(), MetaIndex.STATUS_REINDEXING);
        indexer.removeChunkFromIndex(d_chunk);
        indexer.indexChunks(d_chunk, scanning);
        indexer.flush();
        mi.setStatus(d_chunk, indexer.getServerId(), MetaIndex.STATUS_INDEXED);
    }

    public boolean needToClearScanners() {
        return d_clearscanners;
    }

}
