package nl.cyrofen.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Reads a gzip compressed sublog (SubLog property compression=gzipfile).
 */
public class CrmGZIPInputStream extends GZIPInputStream {

	/**
	 * size is the input buffer size and must be positive; the gzip header is read here, so
	 * non-gzip input fails at construction.
	 */
	public CrmGZIPInputStream(InputStream in, int size) throws IOException {
		super(in, size);
	}
}
