package nl.cyrofen.cea.gensub.forensic;

import java.io.File;
import java.io.IOException;

import nl.cyrofen.cea.gensub.scanning.ScanningService;

public class IndexingCommand extends Command
{
	/**
	 * Clears the chunk's earlier records before indexing, and marks it "Indexed" only after a
	 * flush. A chunk still in "Indexing" after a crash is therefore picked up again by recover.
	 */
	private static final long serialVersionUID = -5102770300900497121L;
	
	public IndexingCommand(File p_chunk)
	{
		super(p_chunk);
	}
	
	@Override
	public void execute(Indexer p_Indexer, ScanningService p_scanservice) 
			throws IOException {
		
		MetaIndex mi = p_Indexer.metaIndex();
		
		// If the chunk is already indexed with the current scannerset,
		// there is nothing to do.
		
		if (!mi.chunkAlreadyIndexed(p_Indexer.getServerId(), d_chunk))
		{
			boolean needclear = mi.chunkIsPresent(p_Indexer.getServerId(),d_chunk);
			
			// Mark the chunk as being indexed.
			
			mi.setStatus(d_chunk, p_Indexer.getServerId(), MetaIndex.STATUS_INDEXING);
			
			// Remember: chunk already existed in the index! Must remove it 
			// before re-indexing or else duplicate records maybe 
			// created.
			
			if (needclear) p_Indexer.removeChunkFromIndex(d_chunk);
			
			// Do the actual indexing.

			p_Indexer.indexChunks(d_chunk, p_scanservice);
	
			// Make sure the data is on disk.
	
			p_Indexer.flush();
			mi.setStatus(d_chunk, p_Indexer.getServerId(), MetaIndex.STATUS_INDEXED);
		}
	}
}
