/*
 * Keeps a separate Lucene index for each server under root/meta/<serverid>, holding two kinds of
 * documents. Chunk info documents are keyed by the chunk path in the "chunk name" field and carry
 * the server name, platform index, block count, a STATUS value and numbered GSL file names with
 * their MD5 digests. Event source documents, one per platform index, list index field names with
 * their types. Each write opens a writer on the server's meta directory, adds the document and
 * closes the writer again; deletions go through a reader that is closed before a writer opens.
 * Lookups across servers combine one searcher per meta subdirectory, and resolved descriptors are
 * cached per chunk file until close or clearESDCache.
 */
package nl.cyrofen.cea.gensub.forensic;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import nl.cyrofen.cea.chunk.ChunkHeader;
import nl.cyrofen.cea.forensic.glue.EventSourceDescribing;
import nl.cyrofen.cea.gensub.generating.model.GensubIniPlatforms;
import nl.cyrofen.cea.gensub.generating.model.GensubPlatformException;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.WhitespaceAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.HitCollector;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MultiSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Searchable;
import org.apache.lucene.search.TermQuery;

/*
 * Class MetaIndex
 * 
 * Keeps per-server meta information about indexed chunks and event sources.
 */
class MetaIndex extends TreeIndexWriter {
	// meta data for matching of chunks to platforms:
	static final String PLATFORM_INDEX = "lpi index";
	static final String SERVER_NAME = "server name";
	static final String GSL_FILE_NAME = "GSL";
	static final String GSL_MD5_DIGEST = "md5";
	static final String STATUS = "STATUS";
	// values for STATUS:
	static final String STATUS_INDEXING = "Indexing";
	static final String STATUS_INDEXED = "Indexed";
	static final String STATUS_DELETING = "Deleting";
	static final String STATUS_REINDEXING = "Re-indexing";

	private static final String BLOCKCOUNT = "block count";
	private static final String MI = "MetaIndex: ";

	/**
	 * @param root
	 * @throws IOException
	 */
	MetaIndex(File root) throws IOException {
		// A whitespace analyzer splits text only on spaces, so keyword values such as chunk paths
		// pass through it unchanged.
		super(root, null, true, new WhitespaceAnalyzer());
	}

	File getMetaDir(String serverid) {
		// For root /data and server s1 this gives /data/meta/s1; getGlobalSearcher relies on this
		// layout when it lists root/meta.
		return new File(new File(d_root, "meta"), serverid);
	}

	boolean isMeta(Document doc) {
		// Documents without a DOCTYPE field give null here and so do not count as meta.
		return Indexer.CHUNKINFODOCUMENT.equals(doc.get(Indexer.DOCTYPE));
	}

	boolean chunkAlreadyIndexed(String serverid, File chunk) throws IOException {
		boolean result = false;
		BooleanQuery q = new BooleanQuery();
		// Both clauses are required (true, false), so only chunk info documents for this exact
		// path match.
		q.add(new TermQuery(new Term("chunk name", chunk.getPath())), true,
				false);
		q.add(new TermQuery(new Term(Indexer.DOCTYPE, Indexer.CHUNKINFODOCUMENT)), true,
				false);
		// A NullPointerException raised while opening or searching the index is treated as not
		// indexed rather than passed on.
		try {
			IndexSearcher is = new IndexSearcher(getDirectory(getMetaDir(serverid)));
			Hits hits = is.search(q);
			if (hits.length() > 0) {
				// Only the first hit is checked, and a chunk counts as indexed only when its
				// status is Indexed, so chunks that are Indexing, Deleting or Re-indexing give
				// false.
				String status = hits.doc(0).get(STATUS);
				result = STATUS_INDEXED.equals(status);
			}
			is.close();
		} catch (NullPointerException npe) {
			result = false;
		}
		return result;
	}

	void verifyChunklog(File chunk, Date date, String servername) {
		try {
			// An IOException during this check is only logged, so the caller carries on and the
			// chunk may be indexed twice.
			if (chunkAlreadyIndexed(servername, chunk)) {
				throw new ChunkAlreadyIndexedException("chunk " + chunk
						+ " : already indexed.");
			}
		}
		catch (IOException e) {
			// what to do if this goes wrong? Simply continue now. It can be indexed
			// twice
			d_log
					.warning("MetaIndex: Could not verify if chunklog is already indexed: "
							+ e);
		}

	}

	/**
	 * Computes the MD5 sums stored with each chunk; findChunksToBeReIndexed compares against them
	 * later.
	 */
	MD5Check d_checker = new MD5Check();

	/**
	 * @param esd
	 * @param chunkheader
	 * @param documentcount
	 */
	void writeChunkInfoDocument(EventSourceDescribing esd,
			ChunkHeader chunkheader, int documentcount) {
		File chunk = new File(chunkheader.getFileName());
		try {
			// The info document is written only when the chunk is not already Indexed, and any
			// earlier documents for the same path are deleted first, so the new document replaces
			// them.
			if (!chunkAlreadyIndexed(esd.getServername(), new File(chunk.toString()))) {
				removeChunk(chunk, esd.getServername());

				Document doc = new Document();
				doc.add(Field.Keyword(Indexer.DOCTYPE, Indexer.CHUNKINFODOCUMENT));
				doc.add(Field.Keyword("chunk name", chunk.toString()));
				doc.add(Field.Keyword(SERVER_NAME, esd.getServername()));
				// Block count and platform index are stored as decimal strings, which
				// lookupDescriptor parses back with Integer.parseInt. No STATUS field is added
				// here, so the chunk does not count as Indexed until setStatus writes one.
				doc.add(Field.Keyword(BLOCKCOUNT, documentcount + ""));
				doc.add(Field.Keyword(PLATFORM_INDEX, esd.getIx() + ""));
				addMD5Data(esd, chunkheader, doc);

				// Uses the three-argument overload, because the two-argument one always throws.
				addDocument(doc, getAnalyzer(), esd.getServername());
			}
		} catch (IOException ioe) {
			this.d_log.error(MI + "Could not add chunk info document to index");
		}
	}

	/**
	 * Adds the name and md5 digest of every existing gsl file of the chunk's
	 * platform to the document.
	 * 
	 * @param doc
	 * @throws IOException
	 */
	private void addMD5Data(EventSourceDescribing esd, ChunkHeader chunk, Document doc)
			throws IOException {
		try {
			// GSL files are numbered from 1. The loop asks for platform#1, platform#2 and so on,
			// and stops when the lookup throws ArrayIndexOutOfBoundsException. A number whose file
			// is missing is skipped but still counted, so each stored suffix matches the
			// platform's own number.
			int index = 1;
			while (true) {
				try {
					String gslFileName = GensubIniPlatforms.gsl(chunk.getPlatformName()
							+ "#" + index, GensubIniPlatforms
							.extractLpiFromChunkName(chunk.getFileName()));
					File gslfile = new File(gslFileName);
					if (gslfile.isFile() && gslfile.exists()) {
						// Field names carry the number, for example GSL1 and md51 for the first
						// file.
						doc.add(Field.Keyword(GSL_FILE_NAME + index, gslFileName));
						doc.add(Field.Keyword(GSL_MD5_DIGEST + index, d_checker
								.getMD5Summ(gslfile)));
					}
					index++;
				} catch (ArrayIndexOutOfBoundsException aioobe) {
					break;
				}
			}
		} catch (GensubPlatformException gpe) {
			// A failed platform lookup is only logged, so the document is still written, with
			// whatever GSL data was added before the failure.
			this.d_log.error(MI + "Could not obtain gsl file name " + gpe);
		}
	}

	/**
	 * @param doc
	 */
	private void addFieldInfo(Document doc) {
		// Writes every gathered index field, in the order it was first seen, as a keyword field
		// mapping its name to its type.
		addFieldInfo(doc, d_indexfields.values());
	}

	/**
	 * @param doc
	 */
	public void addDocument(Document doc, Analyzer analyzer) {
		// Every meta document belongs to a server, so the inherited form without a server id is
		// refused.
		throw new RuntimeException("Must provide servername parameter");
	}

	void addDocument(Document doc, Analyzer analyzer, String serverid)
			throws IOException {
		// The writer is opened and closed within this one call, so no writer stays open between
		// calls.
		IndexWriter iw = getIndexWriter(getMetaDir(serverid));
		iw.addDocument(doc, analyzer);
		closeIndexWriter(getMetaDir(serverid));
	}

	private Query getESDQuery(EventSourceDescribing esd) {
		BooleanQuery q = new BooleanQuery();
		// Matches the event source document of one platform: DOCTYPE and PLATFORM_INDEX, the
		// latter as the decimal index, are both required.
		q.add(new TermQuery(new Term(Indexer.DOCTYPE, PlatformEventScanner.EVENTSOURCEDOCUMENT)), true,
				false);
		q.add(new TermQuery(new Term(PLATFORM_INDEX, esd.getIx() + "")), true, false);
		return q;
	}

	/**
	 * Insertion-ordered, so fields are written in the order they were first gathered.
	 */
	private Map d_indexfields = new LinkedHashMap();
	final Categorizer INDEXFIELD = new Categorizer();

	/**
	 * Only the first type seen for a name is kept, and later entries with the same key are
	 * ignored. Keys go through String.valueOf, so a null key becomes "null".
	 */
	void gatherIndexField(Map.Entry entry) {
		String name = String.valueOf(entry.getKey());
		if (!d_indexfields.containsKey(name)) {
			String type = INDEXFIELD.categorize(entry.getValue());
			d_indexfields.put(name, new IndexField(name, type));
		}
	}

	/**
	 * After clearing, setEventSourceDocument writes only the fields already stored in the index.
	 */
	void clearIndexFieldInfo() {
		d_indexfields.clear();
	}

	IndexReader getIndexReader(EventSourceDescribing esd) throws IOException {
		File dir = getMetaDir(esd.getServername());
		return getIndexReader(dir);
	}

	IndexWriter getIndexWriter(EventSourceDescribing esd) throws IOException {
		File dir = getMetaDir(esd.getServername());
		return getIndexWriter(dir);
	}

	private IndexSearcher getIndexSearcher(EventSourceDescribing esd)
			throws IOException {
		File dir = getMetaDir(esd.getServername());
		return new IndexSearcher(getDirectory(dir));
	}

	/**
	 * Replaces the platform's event source document. Each existing one is read, its fields are
	 * collected as name/type pairs, and it is deleted through a reader. A new document is then
	 * written with the gathered fields plus the stored pairs not among them. The reader is closed
	 * before the writer opens, and the index is optimized before the writer closes.
	 */
	public void setEventSourceDocument(EventSourceDescribing esd) throws IOException {
		IndexSearcher is = getIndexSearcher(esd);
		Hits hits = is.search(getESDQuery(esd));
		IndexReader ir = getIndexReader(esd);
		Set fields = new HashSet();
		for (int index = 0; index < hits.length(); index++) {
			Document doc = hits.doc(index);
			Enumeration docfields = doc.fields();
			while (docfields.hasMoreElements()) {
				Field f = (Field) docfields.nextElement();
				if (f.name().indexOf(" ") != -1) {
					// This is not a user defined index field, but an index
					// internal field
					;
				}
				fields.add(new IndexField(f.name(), f.stringValue()));
			}
			ir.delete(hits.id(index));
		}
		Document doc = new Document();
		doc.add(Field.Keyword(Indexer.DOCTYPE, PlatformEventScanner.EVENTSOURCEDOCUMENT));
		doc.add(Field.Keyword(PLATFORM_INDEX, esd.getIx() + ""));
		addFieldInfo(doc);
		// Stored pairs that equal a gathered IndexField are dropped, so such a pair is written
		// only once.
		fields.removeAll(d_indexfields.values());
		addFieldInfo(doc, fields);
		ir.close();
		IndexWriter iw = getIndexWriter(esd);
		iw.addDocument(doc);
		iw.optimize();
		closeIndexWriter(getMetaDir(esd.getServername()));
		is.close();
	}

	private void addFieldInfo(Document doc, Collection indexfields) {
		Iterator fields = indexfields.iterator();
		while (fields.hasNext()) {
			IndexField ifield = (IndexField) fields.next();
			doc.add(Field.Keyword(ifield.name(), ifield.type()));
		}
	}

	/**
	 * Returns the fields of the platform's first event source document whose names contain no
	 * space; names with a space, such as "lpi index", are internal. When no such document exists,
	 * hits.doc(0) throws, which is logged, and an empty array is returned.
	 */
	public IndexField[] getFields(EventSourceDescribing esd) throws IOException {
		IndexSearcher is = getIndexSearcher(esd);
		IndexField[] result = new IndexField[0];
		try {
			Query q = getESDQuery(esd);
			Hits hits = is.search(q);
			Document doc = hits.doc(0);
			ArrayList fieldlist = new ArrayList();
			Enumeration fields = doc.fields();
			while (fields.hasMoreElements()) {
				Field f = (Field) fields.nextElement();
				if (f.name().indexOf(" ") == -1) {
					fieldlist.add(new IndexField(f.name(), f.stringValue()));
				} else {
					// This is not a user defined index field, but an index
					// internal field
					;
				}
			}
			result = (IndexField[]) fieldlist.toArray(new IndexField[0]);
		} catch (IndexOutOfBoundsException ioobe) {
			this.d_log.error(MI + "event source document was not found");
		} catch (IOException e) {
			this.d_log.error(MI + "Could not read directory to obtain field info");
		}
		is.close();
		return result;
	}

	/**
	 * Maps chunk File to its resolved descriptor, so each chunk's block count is added to the
	 * descriptor only once until the cache is cleared.
	 */
	Map d_esdcache = new HashMap();

	/**
	 * The cache is tried first. On a miss, the chunk info document is looked up across every
	 * server's meta index, and its server name and platform index are passed to the Searcher to
	 * get the descriptor. Returns null when no info document exists, and that null is not cached.
	 */
	public EventSourceDescribing lookupDescriptor(File chunk, Searcher s)
			throws IOException {
		EventSourceDescriptor result = (EventSourceDescriptor) d_esdcache.get(chunk);
		if (result != null) {
			return result;
		}
		MultiSearcher searcher = getGlobalSearcher();
		Query q = getChunkQuery(chunk);
		Hits results = searcher.search(q);
		if (results.length() != 0) {
			Document chunkinfo = results.doc(0);
			String servername = chunkinfo.get(SERVER_NAME);
			String lpi = chunkinfo.get(PLATFORM_INDEX);
			// The platform index must be all digits, for example "3", before it is parsed; a
			// missing server name or a non-numeric index is reported as missing metadata.
			if ((servername == null) || (lpi == null) || (!lpi.matches("\\d+"))) {
				throw new RuntimeException(
						"Index does not contain metainformation for chunk indexerLog: "
						+ chunk);
			}
			int blockcount = Integer.parseInt(chunkinfo.get(BLOCKCOUNT));
			int lpiix = Integer.parseInt(lpi);
			result = (EventSourceDescriptor) s.getEventSource(servername, lpiix);
			result.addBlockCount(blockcount);
			d_esdcache.put(chunk, result);
		}
		searcher.close();
		return result;
	}

	private Query getChunkQuery(File chunk) {
		BooleanQuery q = new BooleanQuery();
		q.add(new TermQuery(new Term(Indexer.DOCTYPE, Indexer.CHUNKINFODOCUMENT)), true,
				false);
		q.add(new TermQuery(new Term("chunk name", chunk.toString())), true,
				false);
		return q;
	}

	private IndexSearcher getSearcherForServer(String serverid) throws IOException {
		return new IndexSearcher(getDirectory(getMetaDir(serverid)));
	}

	protected MultiSearcher getGlobalSearcher() throws IOException {
		File[] indexes = new File(d_root, "meta").listFiles();
		List searcherList = new ArrayList();
		// Each entry under root/meta is taken as a server id and gets its own searcher.
		for (int index = 0; index < indexes.length; index++) {
			searcherList.add(getSearcherForServer(indexes[index].getName()));
		}
		return getMultiSearcher(searcherList);
	}

	/**
	 * @param searcherList
	 * @return a searcher over all searchers in the list
	 * @throws IOException
	 */
	protected MultiSearcher getMultiSearcher(Collection searcherList) throws IOException {
		// MultiSearcher takes an array, so the list is copied into a Searchable array; an element
		// that is not Searchable makes arraycopy throw ArrayStoreException.
		Object[] src = searcherList.toArray();
		Searchable[] searchers = new Searchable[src.length];
		System.arraycopy(src, 0, searchers, 0, src.length);
		return new MultiSearcher(searchers);
	}

	/**
	 * @throws IOException
	 */
	public void close() throws IOException {
		super.close();
		// With the cache cleared, later descriptor lookups query the index again.
		d_esdcache.clear();
	}

	/**
	 * @param serverid
	 * @param chunk
	 * @throws IOException
	 */
	public boolean chunkIsPresent(String serverid, File chunk) throws IOException {
		IndexSearcher is = new IndexSearcher(getDirectory(getMetaDir(serverid)));
		Hits hits = is.search(getChunkQuery(chunk));
		// Unlike chunkAlreadyIndexed, any info document for the path counts here, whatever its
		// status.
		boolean present = hits.length() > 0;
		is.close();
		return present;
	}

	/**
	 * @param serverid
	 * @param status
	 * @throws IOException
	 */
	public Vector findChunks(String serverid, String status) throws IOException {
		// Collects the chunk file of every info document that has the given status, skipping
		// documents without a chunk name. An IOException while reading a hit is rethrown
		// unchecked, because collect cannot throw checked exceptions.
		final Vector searchResult = new Vector();
		BooleanQuery q = new BooleanQuery();
		q.add(new TermQuery(new Term(Indexer.DOCTYPE, Indexer.CHUNKINFODOCUMENT)), true,
				false);
		q.add(new TermQuery(new Term(STATUS, status)), true, false);
		final IndexSearcher is = new IndexSearcher(getDirectory(getMetaDir(serverid)));
		is.search(q, new HitCollector() {
			public void collect(int doc, float score) {
				try {
					String currentChunk = is.doc(doc).get("chunk name");
					if (currentChunk != null) {
						searchResult.addElement(new File(currentChunk));
					}
				} catch (IOException e) {
					throw new RuntimeException("error collecting doc with id=" + doc, e);
				}
			}
		});
		is.close();
		return searchResult;
	}

	/**
	 * @param chunk
	 * @param serverid
	 */
	public void removeChunk(File chunk, String serverid) {
		try {
			IndexReader ir = getIndexReader(getMetaDir(serverid));
			// Deletes every document in the server's meta index whose chunk name equals the path,
			// whatever its type or status.
			ir.delete(new Term("chunk name", chunk.toString()));
			ir.close();
		} catch (IOException e) {
			throw new RuntimeException("Could not remove chunk " + chunk, e);
		}
	}

	/**
	 * Sets a chunk's status by replacing its info document. The existing document is reused, or a
	 * minimal one with chunk name, DOCTYPE and STATUS is built. All documents for the path are
	 * deleted, and the document is re-added with the new status. The searcher and reader are
	 * closed before the writer opens.
	 */
	public void setStatus(File chunk, String serverid, String status)
			throws IOException {
		final Vector searchResult = new Vector();
		File metadir = getMetaDir(serverid);
		IndexSearcher is = new IndexSearcher(getDirectory(metadir));
		Hits hits = is.search(getChunkQuery(chunk));
		Document doc;
		if (hits.length() > 0) {
			doc = hits.doc(0);
		} else {
			doc = new Document();
			doc.add(Field.Keyword("chunk name", chunk.toString()));
			doc.add(Field.Keyword(Indexer.DOCTYPE, Indexer.CHUNKINFODOCUMENT));
			doc.add(Field.Keyword(STATUS, status));
			searchResult.add(doc);
		}
		is.close();

		IndexReader ir = getIndexReader(metadir);
		ir.delete(new Term("chunk name", chunk.toString()));
		ir.close();

		IndexWriter iw = getIndexWriter(metadir);
		WhitespaceAnalyzer analyzer = new WhitespaceAnalyzer();
		// Removes the old STATUS value before the new one is added.
		doc.removeField(STATUS);
		doc.add(Field.Keyword(STATUS, status));
		iw.addDocument(doc, analyzer);
		closeIndexWriter(metadir);
	}

	/**
	 * @param serverid
	 * @return List of Files
	 * @throws IOException
	 */
	protected List findChunksToBeReIndexed(String serverid) throws IOException {
		// Finds Indexed chunks whose GSL files changed. For each numbered entry, from 1 up to the
		// first number with a missing field, the GSL file name is resolved again from the reread
		// chunk header and the file's current MD5 is compared with the stored one. Chunks whose
		// file no longer exists are never returned.
		final List result = new ArrayList();
		d_log.message(MI + "Checking for changed gsl");
		BooleanQuery q = new BooleanQuery();
		q.add(new TermQuery(new Term(Indexer.DOCTYPE, Indexer.CHUNKINFODOCUMENT)), true,
				false);
		q.add(new TermQuery(new Term(STATUS, STATUS_INDEXED)), true, false);
		final org.apache.lucene.search.Searcher is = new IndexSearcher(getDirectory(getMetaDir(serverid)));
		is.search(q, new HitCollector() {

			public void collect(int docindex, float score) {
				try {
					Document doc = is.doc(docindex);
					for (int index = 0;; index++) {
						String md5 = doc.get(GSL_MD5_DIGEST + (index + 1));
						String gsl = doc.get(GSL_FILE_NAME + (index + 1));
						String chunkPath = doc.get("chunk name");
						if ((md5 == null) || (gsl == null) || (chunkPath == null)) {
							break;
						}
						File chunk = new File(chunkPath);
						if (!chunk.exists()) {
							continue;
						}
						try {
							ChunkHeader chunkheader = new ChunkHeader(chunkPath);
							// Either a differently resolved file name or a different digest counts
							// as a change. For example, if the stored md51 differs from the
							// current sum of GSL1's file, the chunk is added once and its
							// remaining entries are skipped. Errors for one entry are logged, and
							// the loop moves on to the next number.
							if (!GensubIniPlatforms.gsl(
									chunkheader.getPlatformName() + "#" + (index + 1),
									GensubIniPlatforms.extractLpiFromChunkName(chunkPath))
									.equals(gsl)
									|| !md5.equals(d_checker.getMD5Summ(new File(gsl)))) {
								result.add(chunk);
								break;
							}
						} catch (Exception e) {
							d_log
									.error(MI + "Error processing chunk " + chunkPath);
							d_log.printStackTrace(e);
						}
					}
				} catch (IOException e) {
					throw new RuntimeException("MetaIndex could not obtain document "
							+ docindex, e);
				}
			}
		});
		is.close();
		return result;
	}

	/**
	 * @param serverid
	 */
	public void unlockIndex(String serverid) {
		File metadir = getMetaDir(serverid);
		try {
			// Forces the lock off the server's meta directory, then opens and closes a writer on
			// it.
			IndexReader.unlock(getDirectory(metadir));
			getIndexWriter(metadir);
			closeIndexWriter(metadir);
		} catch (IOException ioe) {
			throw new RuntimeException("Could not unlock index in " + metadir,
					ioe);
		}

	}

	void clearESDCache() {
		// Drops cached descriptors without closing the index.
		d_esdcache.clear();
	}
}
