package nl.cyrofen.cea.mainmapper;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.cyrofen.cea.logging.LogSink;

/**
 * Scans a set of directories for chunk header files.
 *
 * A chunk name is 8 characters long and is a base 36 number (0-9, A-Z)
 * holding a time in seconds since the epoch, stored with its digits reversed.
 * Header files are the chunk files whose name ends in "0".
 */
class ChunkTree {

	/**
	 * Names are fixed width, so plain string comparison orders them by time.
	 */
	static final int CHUNKNAMELENGTH = 8;

	Set d_directories = new LinkedHashSet();

	Date d_starttime;
	Date d_endtime;

	public ChunkTree(Date starttime, Date endtime) {
		d_starttime = starttime;
		d_endtime = endtime;
	}

	/**
	 * The new chunks are found by walking the directories previously added,
	 * starting after the last known chunk of each directory.
	 */
	public void getNewChunks(List results, LogSink d_log) {
		Iterator dirs = d_directories.iterator();
		while (dirs.hasNext()) {
			Directory dir = (Directory) dirs.next();
			dir.getNewChunks(results, d_log);
		}
	}

	/**
	 * Fill the result with the newest chunk found in the tree.
	 */
	public void getNewestChunks(List results, LogSink d_log) {
		Iterator dirs = d_directories.iterator();
		while (dirs.hasNext()) {
			Directory dir = (Directory) dirs.next();
			dir.getNewestChunks(results, d_log);
		}
	}

	Set d_ignored_files = new LinkedHashSet();

	/**
	 * Ignore lists chunk files that have to be left out of the new chunks.
	 */
	public void ignore(Collection list_of_files) {
		d_ignored_files = new LinkedHashSet(list_of_files);
	}

	/**
	 * Adds a directory to the set of directories to scan.
	 */
	public boolean add(File directory) {
		return d_directories.add(new Directory(directory, d_starttime, d_endtime));
	}

	/**
	 * Removes a directory from the set of directories to scan.
	 */
	public boolean remove(File directory) {
		// Directory equality uses only the File, so a bare instance is enough to find the stored
		// one.
		return d_directories.remove(new Directory(directory));
	}

	/**
	 * The digits of the base 36 chunk names.
	 */
	static final char[] GLYPHS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J',
			'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z' };

	/**
	 * Pads the input with zeros to length 8 and reverses it.
	 */
	private static String normalize(StringBuffer buffer) {
		while (buffer.length() < CHUNKNAMELENGTH) {
			buffer.append('0');
		}
		buffer.reverse();
		return buffer.toString();
	}

	/**
	 * Returns null for a null date, which means that bound is not applied.
	 */
	static String normalizedName(Date date) {
		if (date == null) {
			return null;
		}
		StringBuffer result = new StringBuffer();
		// Digits are appended least significant first; normalize pads and then reverses them into
		// reading order.
		long seconds = (date.getTime() / 1000);
		do {
			result.append(GLYPHS[(int) (seconds % GLYPHS.length)]);
			seconds = seconds / GLYPHS.length;
		} while (seconds != 0);
		return normalize(result);
	}

	/**
	 * Reverses a raw file name into the same time-ordered form as normalizedName(Date).
	 */
	static String normalizedName(String chunkname) {
		if (chunkname == null) {
			return null;
		}
		return normalize(new StringBuffer(chunkname));
	}

	class Directory {

		File d_directory;
		File d_newestchunkheader = null;

		private String d_starttime;
		private String d_endtime;
		/**
		 * The all-zero name sorts before any real chunk, so the first header found always replaces
		 * it.
		 */
		private String d_newestchunk = "00000000";

		private Matcher d_pattern;

		final FilenameFilter NEWHEADERS = new FilenameFilter() {

			public boolean accept(File dir, String name) {
				String normname = normalizedName(name);
				// The name ends in "0" exactly when its reversed form begins with "0".
				boolean accepted = name.endsWith("0");

				// if an end time is set, accept nothing after it
				if (accepted && d_endtime != null) {
					accepted = (normname.compareTo(d_endtime) <= 0);
				}

				// the name itself is later (younger) then the supplied earliest name
				if (accepted) {
					// This is a strict comparison, so a chunk equal to the start time, such as the
					// last one already reported, is skipped.
					accepted = (normname.compareTo(d_starttime) > 0);

					// remember the newest chunk header seen
					if (d_newestchunk.compareTo(normname) < 0) {
						d_newestchunk = normname;
						d_newestchunkheader = new File(dir + "/" + name);
					}
				}
				return accepted;
			}
		};

		final FilenameFilter GLOBBER = new FilenameFilter() {

			public boolean accept(File dir, String name) {
				d_pattern.reset(name);
				return d_pattern.matches();
			}
		};
		private static final int MAXREADRETRIES = 3;

		Directory(File directory, Date starttime, Date endtime) {
			d_directory = directory;

			d_starttime = normalizedName(starttime);
			d_endtime = normalizedName(endtime);

			// turn the directory name with '*' wildcards into a case-insensitive regular expression
			String pattern = d_directory.getName();
			// Dots are escaped first so that the ".*" added next stays a wildcard.
			pattern = pattern.replaceAll("\\.", "\\\\.");
			pattern = pattern.replaceAll("\\*", ".*");
			pattern = "(?i)^" + pattern + "$";
			d_pattern = Pattern.compile(pattern).matcher("");
		}

		Directory(File directory) {
			this(directory, null, null);
		}

		/**
		 * Assumes other is a Directory; any other type throws ClassCastException.
		 */
		public boolean equals(Object other) {
			return d_directory.equals(((Directory) other).d_directory);
		}

		public int hashCode() {
			return d_directory.hashCode();
		}

		private File[] getHeaderFiles(File directory, LogSink d_log) {
			File[] headerFiles = directory.listFiles(NEWHEADERS);

			int triesLeft = MAXREADRETRIES;

			// listFiles returns null on an I/O error; it is tried up to three more times with no
			// delay in between.
			while (triesLeft > 0 && headerFiles == null) {
				d_log.warning("Unable to get chunks from directory: " +directory+ ", trying again");
				
				headerFiles = directory.listFiles(NEWHEADERS);

				triesLeft--;
			}

			return headerFiles;
		}

		void getNewChunks(Collection results, LogSink d_log) {

			File topdir = d_directory.getParentFile();
			
			boolean errorWhileGettingChunks = false;

			if (topdir == null) {
				topdir = new File(".");
			}

			if (topdir.exists()) {

				// Every sibling whose name matches the pattern is scanned; an unreadable parent
				// makes listFiles return null and nothing is scanned.
				File[] directories = topdir.listFiles(GLOBBER);

				for (int index = 0; directories != null && index < directories.length; index++) {
					File[] headerFiles = getHeaderFiles(directories[index],d_log);
					
					if(headerFiles == null) {
						d_log.error("Unable to get the new chunks from directory: "+directories[index]+", skipping this directory");
						errorWhileGettingChunks = true;
					} else {
						List chunks = Arrays.asList(headerFiles);
						results.addAll(chunks);						
					}
				}
				
				// The start time advances only after a fully successful pass, so skipped
				// directories are rescanned next time.
				if (!errorWhileGettingChunks) {
					// the next scan continues after the newest chunk found
					d_starttime = d_newestchunk;
				}
			}

			// filter out the ignoranda
			results.removeAll(d_ignored_files);
		}

		void getNewestChunks(Collection results, LogSink d_log) {

			File topdir = d_directory.getParentFile();

			if (topdir == null) {
				topdir = new File(".");
			}

			if (topdir.exists()) {

				File[] directories = topdir.listFiles(GLOBBER);

				for (int index = 0; directories != null && index < directories.length; index++) {
					d_newestchunk = "00000000";
					d_newestchunkheader = null;
					File[] headerFiles = getHeaderFiles(directories[index],d_log);
					if(headerFiles == null) {
						d_log.error("Unable to get the newest chunks from directory: "+directories[index]+", skipping this directory");
					} else if (d_newestchunkheader != null) {
						// grab the newest chunk found
						results.add(d_newestchunkheader);
					}
				}
			}
		}
	}
}
