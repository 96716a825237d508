package nl.cyrofen.cea.gensub.forensic;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the directories whose name matches a regular expression.
 */
public class DirFilter implements FileFilter {
	private String d_regex;
	public DirFilter(String regex) {
		d_regex=regex;
	}
	public boolean accept(File file) {
		// The regex must match the whole name: "chunk\\d+" accepts "chunk12" but not
		// "chunk12.old".
		return file.isDirectory() && file.getName().matches(d_regex);
	}
}
