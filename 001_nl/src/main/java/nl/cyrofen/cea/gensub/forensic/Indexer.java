/*
 * Turns a stream of platform events into Lucene documents, grouping a configurable number of
 * consecutive events (the granularity) into one document whose fields hold the distinct values
 * seen per property. addEvent opens, fills and closes documents as the event counter crosses
 * multiples of the granularity, while setChunkHeader, switchSublog and finishLastChunk flush any
 * partial document at sublog and chunk boundaries and record chunk and event-source information in
 * a MetaIndex. Without a Searcher, documents go to a persistent writer, either a TreeIndexWriter
 * under the root or a plain IndexWriter. With a Searcher, each block is indexed into a RAM
 * directory, searched and then discarded. When the static CSV writer is set, each finished
 * document also dumps its retained events as CSV rows.
 */
package nl.cyrofen.cea.gensub.forensic;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nl.cyrofen.cea.chunk.ChunkHeader;
import nl.cyrofen.cea.forensic.glue.EventSourceDescribing;
import nl.cyrofen.cea.gensub.generating.model.GensubIniPlatforms;
import nl.cyrofen.cea.gensub.matching.PlatformEvent;
import nl.cyrofen.cea.gensub.scanning.ScanningService;
import nl.cyrofen.cea.gensub.scanning.ScanningServiceImpl;
import nl.cyrofen.cea.logging.MainLogger;
import nl.cyrofen.util.IniProperties;
import nl.cyrofen.util.inifile.GensubContext;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.RAMDirectory;

/**
 * This class iterates over each platform event present in a chunk and stores them in a lucene index.
 */
public class Indexer extends PlatformEventScanner
{
    /**
     * The name of the property which 
     * contains the sublogtype of the event.
     */
    public static final String SUBLOGTYPE = "sublogtype";
    /**
     * Shared by every Indexer instance: once set, all of them run in CSV mode, which skips
     * property filtering and date-based document splitting and keeps every event for output;
     * finish sets it back to null.
     */
    private static Writer s_output = null;
    /**
     * Running CSV row number; it is static and never reset, so numbering continues across
     * documents, chunks and indexers.
     */
    private static int s_outputNumber = 0;
	
    /**
     * Simple main method for debugging purposes only.
     */
    public static void main(String[] args)
    {
        // Needs the index directory plus at least one chunk file or chunk directory.
        if(args.length<2)
        {
            System.out.println("Usage: Indexer <directory>  <chunkname|chunkdir>+");
        }
        else
        {
            try
            {
                File directory=new File(args[0]);
                IniProperties.setFilename("gensub.ini");
                GensubIniPlatforms.setFiles(new File("gensub.ini"), new File("../config/mappers"));
             
                // Granularity 10000 with an FS directory and the tree indexer; the same directory
                // also serves as root for the meta index.
                Indexer m = new Indexer(10000, directory, true);
                m.setRoot(directory);
                // The server id is the host part of a UNC-style directory, otherwise this
                // machine's host name.
                m.setServerId(m.getServername(directory.toString()));
                m.useCategorizer(true);
                // Unlocks the meta index and the tree index for this server id before any document
                // is written; unlockIndex casts the writer, so it needs the tree indexer chosen
                // above.
                m.metaIndex().unlockIndex(m.getServerId());
                m.unlockIndex();
                List chunks= new ArrayList();
                for(int i=1;i<args.length;i++)
                {
                    chunks.add(new File(args[i]));
                }
                ScanningService scanning = new ScanningServiceImpl();
                m.doChunks(chunks, scanning);
                m.finish();
            }
            catch(Throwable t)
            {
                System.out.println("Error while indexing: "+ t);
                // The stack trace is printed only when no CSV writer is set.
                if(s_output == null)
                {
                	t.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Sets the output stream to write the forensic
     * items to (for testing purposes).
     * @param output
     */
    public static void setOutput(Writer output) 
    {
        s_output=output;
    }
    
    /**
     * When output is present, write a line of csv values. 
     * @throws IOException
     */
    public void outputPlatformEvents() throws IOException
    {
        // Distinct property names in first-seen order; they fix the column order of every row
        // written by this call.
        Collection sevents= new ArrayList();
        String delim=",";
        
        // Without a writer, or with no retained events, nothing is written, not even a header.
        if(s_output == null || getEvents().size()==0) return;
        
        // print header
        for(Iterator events = getEvents().iterator(); events.hasNext(); )
        {
            PlatformEvent pe = (PlatformEvent)events.next();
            for(Iterator keys=pe.getProperties().keySet().iterator();keys.hasNext();)
            {
                String key=(String)keys.next();
                if(! sevents.contains(key))
                {
                    sevents.add(key);
                    // Each name is preceded by the delimiter, so the first column, which holds the
                    // row number in value lines, stays unnamed; keys user and host give the header
                    // ",user,host".
                    s_output.write(delim+key);
                }
            }
        }
        s_output.write("\n");
        
        // print values
        for(Iterator events = getEvents().iterator(); events.hasNext(); )
        {
            PlatformEvent pe = (PlatformEvent)events.next();
            
            s_outputNumber++;
            // Example: with columns user,host and an event lacking host, row 7 is written as
            // "7,alice,".
            s_output.write(Integer.toString(s_outputNumber));
            for(Iterator keys=sevents.iterator();keys.hasNext();)
            {
                Object valobj=pe.getProperty((String)keys.next());
                // A missing property writes only the delimiter, so the columns stay in place.
                s_output.write(delim);
                if(valobj != null)
                {
                    String value=valobj.toString();
                    // Only values containing the delimiter are quoted, with inner quotes doubled:
                    // a,"b" becomes "a,""b""".
                    if(value.indexOf(delim)!=-1)
                    {
                        value=value.replaceAll("\"","\"\"");
                        value= "\""+value +"\"";
                    }
                    s_output.write(value);
                }
            }
            s_output.write("\n");
        }
        s_output.flush();
    }
    
    
    /**
     * Creates the default indexer. 
     * @param root
     * @return  the default indexer.
     */
    public static Indexer createDefaultIndexer(File root)
    {
        // Same setup as main, except that the ini paths are resolved against the working folder
        // and the server id keeps its default.
        IniProperties.setFilename("gensub.ini");
        GensubIniPlatforms.setFiles(new File(GensubContext.getWorkingFolder() + "gensub.ini"), new File(GensubContext.getWorkingFolder() + "../config/mappers"));
     
        // FS directory at root, tree indexer, granularity 10000; setRoot then builds the meta
        // index for that root.
        Indexer m = new Indexer(10000, root, true);
        m.setRoot(root);
        m.useCategorizer(true);
        return m;
    }
    
    /**
     * Null when indexing; when set, events are matched before indexing and each block is searched
     * and then discarded.
     */
    protected Searcher d_searcher=null; 
	
    
    private Date d_starttime;
    private Date d_endtime;
    /**
     * Built lazily by getIndexWriter and nulled by newIndexWriter, so the first call after a close
     * creates a fresh writer.
     */
    private IndexWriter d_indexwriter;
 
    private Directory d_directory; //the directory where the current index lives
    /**
     * The document being built; non-null between startDocument and finishDocument.
     */
    private Document d_doc;

    /**
     * Constructs an Indexer with  granularity, using a RAMDirectory
     */
    Indexer(int granularity)
    {
        // No searcher and a RAM directory, so the empty path is never used for storage.
        this(granularity,new File(""),null,true,false);
    }
    
    /**
     * Constructs an Indexer with the granularity and in the directory
     */
    Indexer(int granularity, File directory, Searcher searcher, boolean ramdir, boolean usetreeindexer)
    {
        super(searcher,granularity);
        try
        {
        	if(ramdir)
        	{
        	    d_directory=new RAMDirectory();
        	}
        	else
        	{
        		// An existing directory is opened as is; a missing one is created.
        		boolean create=!directory.exists();
        	    d_directory=FSDirectory.getDirectory(directory, create);
        	}
            d_searcher=searcher;
            d_usetreeindexer = usetreeindexer;
            // No writer is opened here; getIndexWriter creates one on first use.
            newIndexWriter();
        }
        catch(IOException e)
        {
            throw new RuntimeException("Could not write to " + directory, e);
        }
        d_starttime=new Date();
    }

    /**
     * Constructs an Indexer with  granularity
     */
    Indexer(int granularity, File directory, boolean usetreeindex)
    {
    	this(granularity, directory, null, false, usetreeindex);
    }

    /**
     * Constructs an Indexer with  granularity
     */
    Indexer(int granularity, File directory, Searcher searcher, boolean ramdir)
    {
    	this(granularity, directory, searcher, ramdir, false);
    }

    /**
     * Constructs an Indexer  for searching with granularity 1  using a RAMDirectory
     */
    public Indexer(Searcher searcher)
    {
        // Granularity 1 makes every matching event its own document, and with a searcher set
        // process keeps each event in d_events under its line count so getEvent can return it.
        this(1,  new File(""), searcher, true);
    }

    /**
     * Returns the directory where the lucene data is stored
     */
    public Directory getDirectory()
    {
	   return d_directory;
    }
 
    /**
     * For the open document, maps each field key (or category) to the ordered set of its distinct
     * values; startDocument replaces it with a HashMap, so field order in the document follows
     * hash order.
     */
    private Map d_values= new LinkedHashMap();
    private boolean d_donotindex=false;
    protected ScanningService d_scanning;
    /**
     * Property filters keyed by sublog name, consulted before the inherited default filter.
     */
    private Map d_filters = new HashMap();
    
    private PropertyFilter d_propertyfilter;
    private File d_root=new File(".");
    /**
     * Default server id, passed to the TreeIndexWriter, the meta index and built event source
     * descriptors.
     */
    private String d_serverid = "11111111";
    /**
     * Chunk being read; its info goes to the meta index when the next chunk header arrives or
     * finishLastChunk runs.
     */
    private ChunkHeader d_currentchunk;

    /**
     * Indexes the event, parsing it with forensic fields and values.
     */
    public void addEvent(PlatformEvent pe)
    {
        // An event is indexed only when indexing is enabled, the inherited scanner reports it
        // inside the current block, and prefiltered keeps it.
        if(!d_donotindex && inBlock() && ! prefiltered(pe))
        {
            // Evaluated for every indexed event, before the branch conditions are checked.
            boolean date_changed = dateHasChanged(pe.getDate());
            // With the tree indexer in indexing mode, a date change closes the open document early
            // and starts a new one for this event, so one document does not mix two dates; the
            // granularity cycle still follows the total count.
            if(d_doc != null && d_searcher == null && d_usetreeindexer && date_changed && s_output == null) //if indexing and last doc not yet finished
            {
                finishDocument();
                d_log.message("The date has changed to " + pe.getDate());
                startDocument(pe);
            }
            else if(totalCount() % granularity() == 0)
            {
                startDocument(pe);
            }
            process(pe);
            incrementCounter();
            if(  totalCount() % granularity() == 0)
            {
                finishDocument();
            }
        }
        else //not in block, so don't do anything
        {
            incrementCounter(); //increment counter anyway since searcher depends on correct linenumbers
        }
        // At the end of a block, searching mode searches what was indexed and starts over; in
        // indexing mode searchAndRenewIndex does nothing.
        if(endOfBlock()) 
        {
            searchAndRenewIndex();
        }
    }
    
    
    private boolean prefiltered(PlatformEvent pe)
    {
        // Stores the filter for the current sublog in d_propertyfilter, where process picks it up
        // for the same event.
        d_propertyfilter = getPropertyFilter(getLogSource().subLogName());
        // In CSV mode events are left unfiltered.
        if(s_output == null)
            d_propertyfilter.filter(pe);
        if(d_searcher == null)
            return false;
        // True means skip: only a searcher's matcher can reject an event, so in indexing mode
        // every event passes.
        return ! d_searcher.eventMatcher().match(pe);
    }

    private void searchAndRenewIndex()
    {
        if(d_searcher!=null)
        {
            try
            {
                // The writer is closed first so its documents are in the directory when the
                // IndexSearcher opens it.
                closeIndexWriter();
                d_searcher.doSearch(new IndexSearcher(getDirectory()), d_scanning, false);
                newIndexWriter();
                signalBlockListener();
                // The directory is replaced only after the search has read the old one, and events
                // are cleared last, so they stay in d_events until doSearch has returned.
                d_directory=new RAMDirectory();
                d_events.clear();
            }
            catch(IOException e)
            {
                throw new RuntimeException("Could not search ", e);
            }
        }
    }

    private void closeIndexWriter() throws IOException 
    {
        // Goes through getIndexWriter, so closing when no writer exists first creates one and then
        // closes it.
        getIndexWriter().close();
        newIndexWriter();
    }
    void setRoot(File root)
    {
        d_root=root;
        try
        {
            // Replaces any meta index with one rooted at the new root; unlike metaIndex(), this
            // attaches no log sink.
            d_metaindex=new MetaIndex(root);
        }
        catch(IOException ioe)
        {
            throw new RuntimeException("Could not obtain meta index",ioe);
        }
    }

    Indexer setMetaIndex(MetaIndex mi)
    {
        // Lets a prebuilt meta index be injected; returns this for chaining.
        d_metaindex=mi;
        return this;
    }    
    
    void setServerId(String name)
    {
        d_serverid=name;
    }
    
    IndexWriter getIndexWriter() throws IOException
    {
        if(d_indexwriter == null)
        {
            // The choice is made when the writer is created, so useTreeIndexer affects only
            // writers created afterwards.
            if(d_usetreeindexer)
            {
                // The tree writer does not use d_directory; it writes under d_root for d_serverid.
                d_indexwriter = new TreeIndexWriter(d_root,d_serverid, false).setLogSink(d_log);
            }
            else
            {
                // With create set to true, Lucene starts a new empty index in the directory each
                // time a writer is created here.
                d_indexwriter = new IndexWriter(getDirectory(), getAnalyzer(), true);
            }
            // maxFieldLength caps the terms indexed per field, which matters because one field can
            // hold the values of up to granularity events.
            d_indexwriter.minMergeDocs = 100;
            d_indexwriter.maxFieldLength = 10000000; //max number of terms
            
        }
        return d_indexwriter;
    }
    
    protected static Analyzer getAnalyzer()
    {
        return getAnalyzer(null);
    }

    protected static Analyzer getAnalyzer(Searcher searcher)
    {
        ForensicAnalyzer result = new ForensicAnalyzer();
        if(searcher != null)
        {
            try
            {
                result.setQuery(searcher.getSearchterm());
            }
            catch(ParseException pe)
            {
            	// On a parse error the analyzer is still returned, only without a query.
            	MainLogger.error("could not evaluate query :" + searcher.getSearchterm());
            }
        }
        return result;
    }
    
    private void newIndexWriter()
    {
        d_indexwriter=null; //drop the previous writer; a new one is created on demand
    }
    
   

    private void startDocument(PlatformEvent pe)
    {
        // When indexing, the first document of a sublog or chunk (counter at zero) checks the
        // chunk against the meta index using the chunk file, the first event's date and the server
        // id.
        if(this.totalCount() == 0 && d_searcher == null)
        {
            metaIndex().verifyChunklog(new File(pe.getChunkHeader().getFileName()), pe.getDate(), d_serverid);
        }
        d_doc= new Document();
        // Each document is keyed by the line count of its first event.
        d_doc.add(Field.Keyword(DOCINDEX,"" + pe.getLineCount())); //doc index
        // Chunk name and sublogtype keywords are added only for multi-event documents; a missing
        // sublogtype is stored as "null".
        if(granularity()>1)
        {
            d_doc.add(Field.Keyword(CHUNKNAME, pe.getChunkHeader().getFileName())); //chunkname
            d_doc.add(Field.Keyword(SUBLOGTYPE, String.valueOf(pe.getProperty(SUBLOGTYPE))));
        }
        d_values= new HashMap();
    }
    
    private PropertyFilter getPropertyFilter(String name)
    {
        // Lookup order is the filter registered for this sublog, then the inherited default, then
        // a new PropertyFilter, so the result is never null.
        PropertyFilter result = (PropertyFilter) d_filters.get(name);
        if(result == null )
        {
            result = getPropertyFilter();
        }
        if(result == null)
        {
            return new PropertyFilter();
        }
        else
        {
            return result;
        }
    }

    /**
     * Events by line count in arrival order, for getEvent and CSV output; filled only when
     * searching with granularity 1 or in CSV mode, and cleared per block or per CSV document.
     */
    Map d_events = new LinkedHashMap(10000);
    private Categorizer d_categorizer;
	private boolean d_usetreeindexer=false;
    private MetaIndex d_metaindex;
    /**
     * Documents finished for the current chunk, including ones not added when searching; written
     * into the chunk info document and reset per chunk.
     */
    private int d_documentcount;
    static final String START_TIME = "start time";
    static final String END_TIME = "end time";
    public static final String CHUNKNAME = "chunk name";
    public static final String CHUNKINFODOCUMENT = "chunk info document";
    public static final String DOCTYPE = "doc type";
    public static final String DOCINDEX = "doc index";
    public static final String LPIINDEX = "lpi index";


    Indexer useCategorizer(boolean use)
    {
        if(use)
        {
            // The categorizer turns each value into a key that replaces the property name in
            // process.
            d_categorizer = new Categorizer.Simple();
        }
        else
        {
            d_categorizer = null;
        }
        return this;
    }
    
    boolean usingCategorizer()
    {
        return d_categorizer!=null;
    }

    Indexer useTreeIndexer(boolean use)
    {
        d_usetreeindexer=use;
        return this;
    }    
    
    MetaIndex metaIndex()
    {
        // Created lazily at d_root with this indexer's log sink; setRoot and setMetaIndex set it
        // directly.
        if(d_metaindex==null)
        {
            try
            {
                d_metaindex=new MetaIndex(d_root);
                d_metaindex.setLogSink(d_log);
            }
            catch(IOException e)
            {
                throw new RuntimeException("Could not establish metaindex");
            }
        }
        return d_metaindex;            
    }

    private void process(PlatformEvent pe)
    {
        pe.clearTemporaries();
        EventSourceDescriptor esd= getCurrentESD();
        if(esd != null)
        {
            // The event source descriptor becomes a property, so it is gathered and indexed like
            // any other field.
            pe.setProperty("e s d", esd);
        }
        if(d_propertyfilter != null && s_output == null)
        {
        	// Unlike in prefiltered, the filter's result replaces pe here, so the properties
        	// indexed below are the filtered ones.
        	pe = d_propertyfilter.filter(pe);
        }

        for(Iterator fields=pe.propertyIterator();fields.hasNext();)
        {
            Map.Entry entry = (Map.Entry)fields.next();
            String key=String.valueOf(entry.getKey());
            // Every property is reported to the meta index under its own key, before any
            // categorizing.
            metaIndex().gatherIndexField(entry);
            if(d_categorizer != null)
                 key=d_categorizer.categorize(entry.getValue());
            Set value = (Set)d_values.get(key);
            if(value == null)
            {
                value= new LinkedHashSet();
            }
            // Example: three events with user alice, bob and alice give the set {alice, bob} for
            // key user, in first-seen order.
            value.add(entry.getValue());
            d_values.put(key, value);
        }
        // Parsed as (granularity 1 and searching) or CSV mode.
        if(granularity() == 1 && d_searcher != null || s_output !=null)
        {
            d_events.put(new Integer(pe.getLineCount()), pe);
        }
    }


    private void finishDocument()
    {
        if(!d_donotindex)
        {
            try
            {
               for(Iterator endvalues= d_values.entrySet().iterator();endvalues.hasNext();)
               {
                   Map.Entry entry=(Map.Entry)endvalues.next();
                   String key=String.valueOf(entry.getKey());
                   Set compoundvalue=(Set)entry.getValue();
                   if(key!=null) //can be null when categorizing
                   {
                       // Compares the number of distinct values with the writer's term limit;
                       // Lucene stops indexing a field beyond maxFieldLength terms, so this only
                       // warns.
                       if(compoundvalue.size()>getIndexWriter().maxFieldLength) 
                       {
                           d_log.warning("Warning maximum number of terms ("+getIndexWriter().maxFieldLength+") exceeded:"+compoundvalue.size());
                       }
                       // Field flags store false, index true, tokenize true: the values are
                       // searchable but not stored in the index.
                       d_doc.add(new Field(key,joinSet(compoundvalue),false,true, true));
                   }
               }
               d_doc.add(Field.Keyword("granularity", "" + blocksize()));
               // In searching mode the document is added only when the matcher is non-specific.
               if(d_searcher == null || d_searcher.eventMatcher().isNonSpecific()) //no need to store doc if there are no terms to search on
               {
                    getIndexWriter().addDocument(d_doc);
               }
               // Counted even when the document is not added, so the chunk info reflects every
               // finished document.
               d_documentcount++;
               d_doc=null;
               // Resetting the local counter and the value map lets the next startDocument begin
               // clean.
               resetLocalCounter();
               d_values.clear();
               // In CSV mode the events of this document are written and dropped, so each CSV
               // section matches one document.
               if(s_output != null)
               {
                   outputPlatformEvents();
                   d_events.clear();
               }
            }
            catch(IOException e)
            {
                throw new RuntimeException("Could not finish document " + d_doc, e);
            }
        }
    }


    
    

    /**
     * Sets the chunkheader for the extraction process.
     */
    public void setChunkHeader(ChunkHeader ch)
    {
        // Flushes the previous sublog's partial document and resets the counter first, so the
        // chunk info written below includes that document.
        switchSublog();
        // Before switching chunks, the chunk info and event source of the previous chunk are
        // written to the meta index when indexing, once its last document is finished.
        if(d_searcher == null && d_currentchunk != null )  //saves some resources when searching
        {
            metaIndex().writeChunkInfoDocument(currentEventSource(), d_currentchunk, d_documentcount);
            try
            {
                metaIndex().setEventSourceDocument(currentEventSource());
            }
            catch(IOException ioe)
            {
               d_log.error("Could not write fields to metaindex: " + ioe);
               d_log.printStackTrace(ioe);
            }
            d_documentcount=0;
        }
        if(ch != null)
        {
            // Field info for the meta index is gathered per chunk.
            metaIndex().clearIndexFieldInfo();
            d_starttime = new Date();
            String filename=ch.getFileName();
            if(s_output != null)
            {
            	// In CSV mode the last character of the name is dropped; the adjusted name only
            	// feeds the log message below.
            	filename = filename.substring(0, filename.length() -1 );
            }
            if(s_sublogindex != 0)
            {
            	filename=filename+s_sublogindex;
            }

            d_log.message("Reading chunk "+ filename);
            d_currentchunk = ch;
        }        
    }

    /**
     * Writes the meta data for the last processed chunk
     */
    public void finish()
    {
        // The last partial document is flushed and meta data written before the writers are
        // closed.
        finishLastChunk();
        closeIndexes();
        // Clears the shared CSV writer so later indexers run in normal mode.
        s_output=null;
    }

    protected void closeIndexes()
    {
        try
        {
            // Separate try blocks let the meta index close even when closing the writer fails.
            closeIndexWriter();
        }
        catch(IOException ioe)
        {
            d_log.error("Could not close lucene indexer "+ioe);
        }

        try
        {
            metaIndex().close();
        }
        catch(IOException ioe)
        {
            d_log.error("Could not close meta index "+ioe);
        }
    }


    protected void finishLastChunk()
    {
        try
        {
            // A count that is not a multiple of the granularity means a document is still open;
            // granularity 10000 and 25000 events leave one with 5000 events.
            if(  totalCount() % granularity() != 0)
            {
                finishDocument();
            }
            // When the block has just ended, addEvent has already searched it.
            if(!endOfBlock())
            {
                searchAndRenewIndex();
            }
            if(d_searcher== null)
            {
                if(currentEventSource() != null) //check if any reads were done from this logsource
                {
                    metaIndex().setEventSourceDocument(currentEventSource());
                    metaIndex().writeChunkInfoDocument(currentEventSource(), d_currentchunk, d_documentcount);
                }
                d_documentcount=0; 
            }
        }
        catch(ChunkAlreadyIndexedException caie)
        {
            // An already indexed chunk is reported as a message, and statistics are still logged
            // below.
            d_log.message(caie.getMessage());
        }
        catch(IOException ioe)
        {
            d_log.error("Could not write fields to metaindex: " + ioe);
            d_log.printStackTrace(ioe);
        }
       
        d_endtime = new Date();
        d_log.message("Finished:" +  d_endtime);
        logStatistics(d_endtime);
        // The last document is finished, so the next chunk of this indexer (the daemon's command
        // processor indexes one chunk after another) starts without one pending.
        resetTotalCounter();
    }

    private void logStatistics(Date currenttime)
    {
        if(getLogSource() != null)
        {
            // The line count minus one is taken as the record count: 101 lines give 100 records,
            // and 2000 ms elapsed gives 20 ms per record.
            int recordcount =getLogSource().getLineCount()-1;
            d_log.message("# records "+recordcount);
            d_log.message("# platformevents "+totalCount());
            if(totalCount()>0)
            {
                d_log.message("Time per record of "+getLogSource().subLogName()+":"+(float)(currenttime.getTime()-d_starttime.getTime())/recordcount+" ms.");
            }
        }
    }


    public boolean donotindex()
    {
        return d_donotindex;
    }

    /**
     * Sets whether no new documents will be added to the index.
     * @param donotindex
     * @return the current Indexer
     */
    public Indexer donotindex(boolean donotindex)
    {
        // When true, addEvent only advances the counter and finishDocument adds nothing.
        d_donotindex=donotindex;
        return this;
    }


    /**
     * Switches the sublog of the chunk which is being read.
     * Forwards the necessary resets.
     */
    public void switchSublog()
    {
        // A sublog without events leaves nothing to flush or search.
        if( totalCount() > 0) //don't commit last fraction when this sublog was empty
        {
            if(  totalCount() % granularity() != 0)
            {
                finishDocument();
            }
            if(!endOfBlock())
            {
                searchAndRenewIndex();
            }
        }
        logStatistics(new Date());
        d_starttime=new Date();
        // Resetting the counter makes the next sublog's first event open a new document and, in
        // indexing mode, verify the chunk again.
        resetTotalCounter();
    }


    /**
     * Adds a property filter for a certain sublogtype.
     * @param sublogtype
     * @param filter
     */
    public void addPropertyFilter(String sublogtype, PropertyFilter filter)
    {
        // A later call with the same sublogtype replaces the earlier filter.
        d_filters.put(sublogtype, filter);
    }
    
    /**
     * Returns the event for the provided docindex.
     */
    public PlatformEvent getEvent(int docindex)
    {
       // Returns null for events that were not retained, as in indexing mode without CSV output,
       // or after their block was cleared.
       return (PlatformEvent) d_events.get(new Integer(docindex));
    }
        
    /**
     * In case of searching, this method returns the Searcher object.
     */
    public Searcher getSearcher()
    {
        return d_searcher;
    }

    /**
     * Sets the scanning service in case findings require extraction of extra information in the chunks.
     */
    public void setScanning(ScanningService scanning)
    {
        d_scanning=scanning;
    }

    /**
     * Returns the servername for the provided UNC name.
     * @param uncname
     */
    public String getServername(String uncname)
    {
        String result = null;
        
        // For a UNC or slash-prefixed path, "\\\\host\\share\\logs" splits into "", "", "host" and
        // "share\\logs", so the result is host; the limit 4 keeps the rest in one piece.
        if(uncname.startsWith("\\\\") || uncname.startsWith("//"))
        {
            result = uncname.split("[\\\\/]",4 )[2]; //split on \\ or /
        }
        else
        {
            try
            {
                // Any other path counts as local and uses this machine's host name, falling back
                // to "localhost".
                result = InetAddress.getLocalHost().getHostName();
            }
            catch(UnknownHostException e)
            {
                result = "localhost";
            }
        }
        return result;
    }

    /**
     * Gets the eventsource description enriched with chunkname as index for use in the metaindex.
     */
    EventSourceDescribing currentEventSource()
    {
        EventSourceDescribing result = super.currentEventSource();
        // Without a source from the scanner, a descriptor is built from the server id and the
        // digits after the last dot of the chunk's parent directory; /logs/app.3/c0 gives index 3,
        // and a non-numeric suffix or no parent gives 0.
        if(result == null && d_currentchunk != null)
        {
            File chunk = new File(d_currentchunk.getFileName());
            String dir = chunk.getParent();
            if(dir == null)
            {
                dir = ".";
            }
            String index= dir.substring(dir.lastIndexOf('.') + 1);
            int ix = 0;
            if(index.matches("\\d+"))
            {
                ix = Integer.parseInt(index);
            }
            result = new EventSourceDescriptor(d_serverid, ix);
        }
        return result;
    }


    /**
     * Indexes the chunks at the provided path.
     */
    public void indexChunks(File chunkpath, ScanningService scanning)
    {
        try
        {
            List chunks = new ArrayList();
            chunks.add(chunkpath);
            scanning.setLogSink(d_log);
            this.doChunks(chunks, scanning);
            // Flushes and records the chunk but leaves the writers open, so further chunks can
            // follow until finish closes them.
            finishLastChunk();
        }
        catch(Throwable t)
        {
            // Any failure, errors included, is rethrown wrapped in a RuntimeException.
            throw new RuntimeException("Error while indexing", t);
        }
    }


    /**
     * Returns the server id for the current Indexer.
     */
    public String getServerId()
    {
        // setServerId accepts null, so the check happens on read.
        if(d_serverid == null)
            throw new NullPointerException("Servername may not be null");
        return d_serverid;
    }


    /**
     * Returns the root directory of the treeindex.
     */
    public File getRoot()
    {
        return d_root;
    }


    /**
     * Removes documents that occur in the provided chunk from the index
     * @param chunk
     * @throws IOException 
     */
    public void removeChunkFromIndex(File chunk) throws IOException
    {
        // Only single chunk files whose name ends in 0 are accepted.
        if(chunk.isDirectory() || ! chunk.getName().endsWith("0"))
        {
            throw new IllegalArgumentException("Illegal chunk name:" + chunk);
        }
        else
        {
            // The writer is cast to TreeIndexWriter, so this works only when the tree indexer is
            // in use.
            d_log.message("Deleting "+chunk+" from index");
            ((TreeIndexWriter)getIndexWriter()).removeChunkFromIndex(d_serverid, chunk);
        }
    }

    /**
     * Casts the writer, so it needs a TreeIndexWriter; getIndexWriter may create that writer here.
     */
    void unlockIndex() throws IOException
    {
        ((TreeIndexWriter)getIndexWriter()).unlockIndex(d_serverid);
        d_log.message("Indexer: Unlocking index");            
    }
    
    /**
     * Returns the events that match the search constraints.
     */
	public Collection getEvents() 
	{
		// A live view of d_events in line order, which empties whenever a block or CSV document is
		// cleared.
		return d_events.values();
	}


    /**
     * Flushes the written chunks to the index.
     */
    public void flush() throws IOException
    {
        ((TreeIndexWriter)getIndexWriter()).flush();
    }
}
