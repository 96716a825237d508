package nl.cyrofen.cea.gensub.forensic;

import java.io.File;
import java.io.FileFilter;

public class ChunkFilter implements FileFilter {
	private long d_threshold=0;
	public ChunkFilter() {
		// NOP
	}
	/**
	 * Constructor for getting chunks modified
	 * @param  modified date chunk must be modified later than.
	 */
	public ChunkFilter(long modified) {
		this();
		d_threshold = modified;
	}
	public boolean accept(File file) {
		// Only files whose names end in "0" and that changed strictly after the threshold are
		// accepted; the default of 0 accepts any such file.
		return !file.isDirectory() && file.getName().endsWith("0")
			&& file.lastModified()>d_threshold;
	}
}
