/*
 * Wraps a ChunkHeader as a search-side Chunk, passing property, file and text requests to the
 * header, while obtain hands out one shared adapter per file through a static cache.
 */
package nl.cyrofen.cea.gensub.forensic;

import java.io.File;
import java.util.Map;

import nl.cyrofen.cea.chunk.ChunkHeader;
import nl.cyrofen.cea.forensic.glue.Chunk;
import nl.cyrofen.util.CacheMap;

/**
 * Chunk interface adapted for search.
 *
 */
public class ChunkAdapter implements Chunk {
	/**
	 * Delegate for header.
	 */
	private ChunkHeader d_chunk;
	/**
	 * Constructor for ChunkAdaptor.
	 */
	ChunkAdapter(ChunkHeader ch) {
		// Rejecting null here keeps each delegating method from failing later.
		if(ch==null) throw new NullPointerException("Cannot instantiate from null");
		d_chunk=ch;
	}
	private static CacheMap s_headers = new CacheMap(100,100);
	/**
	 * Obtain and cache a chunk header adapter.
	 * @param ch
	 * @return
	 */
	public static Chunk obtain(ChunkHeader ch) {
		File file = new File(ch.getFileName());
		Chunk result = (Chunk)s_headers.get(file);
		// A cached adapter keeps the header it was first built from, so a later header with the
		// same file name returns the earlier adapter.
		if(result == null) {
			result = new ChunkAdapter(ch);
			s_headers.put(file, result);
		}
		return result;
	}
	public Map getProperties() {
		return d_chunk.properties();
	}
	public String getProperty(String name) {
		return d_chunk.getProperty(name);
	}
	public File getFile() {
		return new File(d_chunk.getFileName());
	}
	public String toString() {
		return d_chunk.toString();
	}

}
