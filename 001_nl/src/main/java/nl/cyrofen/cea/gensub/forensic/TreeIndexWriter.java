package nl.cyrofen.cea.gensub.forensic;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.cyrofen.cea.logging.LogSink;
import nl.cyrofen.cea.logging.SimpleLogger;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.RAMDirectory;

/**
 * Writes the documents of the Indexer into a tree of indexes under the root:
 * root/yyyyMMdd/serverid/eventsource.N, one index per day, server and event source (the chunk's
 * directory, whose numeric suffix N is the event source's index). Each document gets the first
 * and last time stamp of its events as the fields "start time" and "end time".
 * The writer itself only stands for the tree: its own index lives in memory, so creating one
 * holds no lock on disk. The per directory writers are opened when needed and kept until flush
 * or close.
 */
class TreeIndexWriter extends IndexWriter {
	/**
	 * Matches yyyyMMdd/HH:mm:ss. The width is fixed, so comparing the strings compares the times,
	 * and the first 8 characters give the day directory.
	 */
	private static final Pattern TIMESTAMP = Pattern.compile("\\d{8}/\\d\\d:\\d\\d:\\d\\d");
	protected File d_root;
	protected LogSink d_log = new SimpleLogger(System.out);
	private String d_serverid;
	private boolean d_compoundfile;
	/**
	 * Writers keyed by index directory. Each holds the write lock of its index until it is closed.
	 */
	private Map d_writers = new HashMap();
	private boolean d_closed;

	TreeIndexWriter(File root, String serverid, boolean compoundfile) throws IOException {
		this(root, serverid, compoundfile, Indexer.getAnalyzer());
	}

	/**
	 * @param compoundfile whether the indexes in the tree use the compound file format
	 */
	TreeIndexWriter(File root, String serverid, boolean compoundfile, Analyzer analyzer)
			throws IOException {
		super(new RAMDirectory(), analyzer, true);
		d_root = root;
		d_serverid = serverid;
		d_compoundfile = compoundfile;
	}

	/**
	 * Returns this, so it can be chained onto the constructor.
	 */
	TreeIndexWriter setLogSink(LogSink ls) {
		d_log = ls;
		return this;
	}

	/**
	 * An existing directory is opened as it is; a new one is created.
	 */
	Directory getDirectory(File dir) throws IOException {
		return FSDirectory.getDirectory(dir, !dir.exists());
	}

	/**
	 * The writer of the index in dir, created (with a new index if there is none) on first use.
	 */
	IndexWriter getIndexWriter(File dir) throws IOException {
		IndexWriter result = (IndexWriter) d_writers.get(dir);
		if (result == null) {
			// Takes this writer's settings as they are at first use; later changes do not reach
			// writers already open.
			result = new IndexWriter(getDirectory(dir), getAnalyzer(), !IndexReader.indexExists(dir));
			result.maxFieldLength = maxFieldLength;
			result.minMergeDocs = minMergeDocs;
			result.setUseCompoundFile(d_compoundfile);
			d_writers.put(dir, result);
		}
		return result;
	}

	void closeIndexWriter(File dir) throws IOException {
		// Removed from the map before closing, so even a failing close leaves it out of the map.
		IndexWriter writer = (IndexWriter) d_writers.remove(dir);
		if (writer != null)
			writer.close();
	}

	/**
	 * A reader that may delete: the writer of dir is closed first, because it holds the write lock.
	 */
	IndexReader getIndexReader(File dir) throws IOException {
		closeIndexWriter(dir);
		return IndexReader.open(getDirectory(dir));
	}

	/**
	 * Adds the document to the index of its day, server and event source.
	 */
	public void addDocument(Document doc, Analyzer analyzer) throws IOException {
		String start = null;
		String end = null;
		// Every field's text is searched. The earliest time stamp becomes start and the latest
		// becomes end; a field without a string value reads as "null" and holds none.
		for (Enumeration fields = doc.fields(); fields.hasMoreElements();) {
			Matcher m = TIMESTAMP.matcher(String.valueOf(((Field) fields.nextElement()).stringValue()));
			while (m.find()) {
				if (start == null || m.group().compareTo(start) < 0)
					start = m.group();
				if (end == null || m.group().compareTo(end) > 0)
					end = m.group();
			}
		}
		// A document without any time stamp is filed under the time it is indexed.
		if (start == null) {
			start = end = PlatformEventScanner.TIMESTAMP.format(new Date());
		}
		doc.add(Field.Keyword(Indexer.START_TIME, start));
		doc.add(Field.Keyword(Indexer.END_TIME, end));
		// Only the start time picks the day, so a document whose events span midnight goes to its
		// first day only.
		File dir = new File(new File(new File(d_root, start.substring(0, 8)), d_serverid),
				eventSourceName(doc));
		getIndexWriter(dir).addDocument(doc, analyzer);
	}

	/**
	 * The name of the chunk's directory ending in the event source index, as
	 * Indexer.currentEventSource() takes it from that directory: "logs.3" stays, "logs" becomes
	 * "logs.0".
	 */
	private String eventSourceName(Document doc) throws IOException {
		// A chunk name without a parent, or a missing one (read as "null"), is taken to be in the
		// current directory.
		String dir = new File(String.valueOf(doc.get(Indexer.CHUNKNAME))).getParent();
		if (dir == null)
			dir = ".";
		// The suffix is taken after the last dot anywhere in the path: "data/logs.3" gives "3".
		// "data/logs" and "." give no number, so "0" is used.
		String index = dir.substring(dir.lastIndexOf('.') + 1);
		if (!index.matches("\\d+"))
			index = "0";
		// Made canonical so that "." and relative paths give a real directory name; this throws
		// IOException if the path cannot be resolved.
		String name = new File(dir).getCanonicalFile().getName();
		if (!name.endsWith("." + index))
			name = name + "." + index;
		return name;
	}

	/**
	 * The event source indexes of the server: root/day/serverid/eventsource.
	 */
	private File[] eventSourceDirs(String serverid) {
		Map result = new HashMap();
		File[] days = d_root.listFiles();
		// A day without a directory for this server, or a plain file, gives null from listFiles
		// and is skipped.
		for (int dindex = 0; days != null && dindex < days.length; dindex++) {
			File[] sources = new File(days[dindex], serverid).listFiles();
			for (int sindex = 0; sources != null && sindex < sources.length; sindex++) {
				// Only directories that already hold an index are returned, so none is created
				// here.
				if (sources[sindex].isDirectory() && IndexReader.indexExists(sources[sindex]))
					result.put(sources[sindex], sources[sindex]);
			}
		}
		return (File[]) result.keySet().toArray(new File[0]);
	}

	/**
	 * Deletes the documents of the chunk from every index of the server.
	 */
	void removeChunkFromIndex(String serverid, File chunk) throws IOException {
		File[] dirs = eventSourceDirs(serverid);
		for (int index = 0; index < dirs.length; index++) {
			// This closes that directory's writer first, because deleting needs the write lock.
			IndexReader ir = getIndexReader(dirs[index]);
			// The term must equal the stored CHUNKNAME value exactly, so chunk's path must be
			// spelled as it was when indexed.
			ir.delete(new Term(Indexer.CHUNKNAME, chunk.getPath()));
			ir.close();
		}
	}

	/**
	 * Removes the locks a crash left on the indexes of the server.
	 */
	void unlockIndex(String serverid) throws IOException {
		File[] dirs = eventSourceDirs(serverid);
		for (int index = 0; index < dirs.length; index++) {
			Directory dir = getDirectory(dirs[index]);
			// The lock is removed whoever holds it, so call this only while no writer has these
			// indexes open.
			if (IndexReader.isLocked(dir)) {
				d_log.message("Unlocking " + dirs[index]);
				IndexReader.unlock(dir);
			}
		}
	}

	/**
	 * Closes the open writers, so that what they hold is written.
	 */
	void flush() throws IOException {
		// Closing writes the buffered documents and frees the lock; the next addDocument opens the
		// writer again.
		for (Iterator dirs = d_writers.keySet().iterator(); dirs.hasNext();) {
			((IndexWriter) d_writers.get(dirs.next())).close();
		}
		d_writers.clear();
	}

	public void close() throws IOException {
		flush();
		// flush runs on every close, while super.close runs only once.
		if (!d_closed) {
			d_closed = true;
			super.close();
		}
	}
}
