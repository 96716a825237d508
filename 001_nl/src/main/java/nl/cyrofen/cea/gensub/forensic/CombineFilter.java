package nl.cyrofen.cea.gensub.forensic;

import java.io.File;
import java.io.FileFilter;

/**
 * Combine two filters in an AND result filter.
 *
 */
public class CombineFilter implements FileFilter {
	FileFilter d_first;
	FileFilter d_second;
	CombineFilter(FileFilter first,FileFilter second) {
		d_first=first;
		d_second=second;
	}
	public boolean accept(File file) {
		// Short-circuits, so the second filter only sees files the first accepted.
		return d_first.accept(file) && d_second.accept(file);
	}
}
