/*
 * Runs a parsed query against the Lucene index under a root folder and hands the matching events
 * to a listener. setQuery turns the search term into a Lucene query plus an EventMatcher and
 * checks its fields against the selected event sources. doSearch(ScanningService) opens either a
 * MultiSearcher over the per-source folders or one IndexSearcher on the root, then runs the
 * three-argument doSearch. On the first level, BlockCollector turns hits into blocks for a lazily
 * built indexer, which then processes the chunks; on deeper levels hits become events through
 * addEvent. setRoot and setQuery must come before doSearch, and useCategorizer must come before
 * setQuery, because the parser reads that flag.
 */
package nl.cyrofen.cea.gensub.forensic;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nl.cyrofen.cea.chunk.ChunkHeader;
import nl.cyrofen.cea.forensic.glue.Event;
import nl.cyrofen.cea.forensic.glue.EventSourceDescribing;
import nl.cyrofen.cea.forensic.glue.SearchListening;
import nl.cyrofen.cea.forensic.glue.Searching;
import nl.cyrofen.cea.gensub.generating.model.GensubIniPlatforms;
import nl.cyrofen.cea.gensub.matching.PlatformEvent;
import nl.cyrofen.cea.gensub.scanning.ScanningService;
import nl.cyrofen.cea.gensub.scanning.ScanningServiceImpl;
import nl.cyrofen.util.IniProperties;
import nl.cyrofen.util.inifile.GensubContext;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.HitCollector;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MultiSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Searchable;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/**
 * Main class for the search utility. It reads the command line arguments 
 * and acts accordingly. 
 */
public class Searcher extends PlatformEventScanner implements Searching {
   /**
    * Descriptors keyed by "servername:ix", kept in insertion order; getEventSource fills it,
    * getEventSources reads it, and every first-level search resets each entry.
    */
   Map d_esdcache = new LinkedHashMap();
    
   /**
    * Standard <code>main</code> method which interprets the 
    * command-line arguments and executes a search session against the
    * existing index. 
    * @param args the command line arguments which consist of two items 
    * only: the 
    * name of the directory where the index is stored and the seach
    * terms separated by blanks. 
    */ 
   public static void main(final String[] args) {
      // The whole search term must arrive as one argument, so a term with blanks has to be quoted
      // on the command line.
      if (args.length != 2)
         System.out.println("Usage: Searcher <index-directory> <search term>");
         
      else {
         String directory = args[0];
         // Take from 'gensub.ini'
         IniProperties.setFilename("gensub.ini");
         // Both paths are plain string concatenation on the working folder, so that folder value
         // must already end with a separator.
         GensubIniPlatforms.setFiles(
            new File(GensubContext.getWorkingFolder() + "gensub.ini"),
            new File(GensubContext.getWorkingFolder() + "../config/mappers") 
         );
         
        
         ScanningService scanning = new ScanningServiceImpl();
         // The categorizer flag is set before setQuery because setQuery passes it to the
         // QueryGenerator when parsing.
         Searcher s = new Searcher().useCategorizer(true);
         s.setQuery(args[1]);
         s.useTreeIndexer(true);

         // getDirectories and getMetaIndex both read the root, so it must be set before doSearch.
         s.setRoot(new File(directory));
         try {
            s.doSearch(scanning);
         } catch (Throwable t) {
            System.out.println("Failed to search "  + t);
            t.printStackTrace();
         }
      }
   }

   /**
    * Optional day window for getDirectories; a null start or end leaves that side open, with
    * defaults "19700101" and "99990101".
    */
   private Date d_starttime = null;
   private Date d_endtime = null;
   
   
   /**
    * Used only in tree mode to build a MultiSearcher: one IndexSearcher per event-source folder
    * that passes the time window and descriptor filter, or an empty array when none match.
    */
   Searchable[] getSearchers() throws IOException {
      Directory[] directories = getDirectories(d_starttime, 
         d_endtime, d_descriptors);
      Searchable[] result = new Searchable[directories.length];
      for (int index = 0; index < result.length; index++)
         result[index] = new IndexSearcher(directories[index]);
         
     return result;
   }


   private boolean d_usecategorizer = false;
   private boolean d_usetreeindexer = false;
   private Query d_query;

   Searcher useCategorizer(boolean use) {
      d_usecategorizer = use;
      return this;
   }

   /**
    * Decides both the indexer class in ensureIndexer and whether doSearch searches per-source
    * folders or one root index; changing it after the indexer exists does not replace that
    * indexer.
    */
   Searching useTreeIndexer(boolean use) {
      d_usetreeindexer = use;
      return this;
   }
      
   /**
    * Created on first use by ensureIndexer and dropped by finish, so the next search builds one
    * with the current flags.
    */
   protected Indexer d_indexer = null;
   private EventMatcher d_eventmatcher;
   private String d_searchterm;


   /**
    * Always runs as a first-level search on a searcher supplied by the caller; unlike
    * doSearch(ScanningService) it does not call finish afterwards.
    */
   public void doSearch(org.apache.lucene.search.Searcher indexsearcher, 
      ScanningService scanning) throws IOException {
   
      doSearch(indexsearcher, scanning, true);
   
   }
   
   
   /**
    * First level: status 1, reset descriptor counts, run the query so BlockCollector fills the
    * indexer with blocks, status 2, then let the indexer scan those chunks. Deeper levels skip the
    * reset and chunk scan, and each hit becomes an event.
    */
   protected void doSearch(final org.apache.lucene.search.Searcher indexsearcher, 
      ScanningService scanning, boolean firstlevel) throws IOException {
      
      if (stoprequested())
         return;
      if (firstlevel) {
         // Status runs 1 while the query runs, then 2 after the index pass; finish sets it back to
         // 0.
         d_status = 1;
         clearEventSourceDescriptors();
      }
      ensureIndexer(scanning);
     
      BlockCollector collector = new BlockCollector(indexsearcher,
          firstlevel, this);
      try {
         // When a stop is requested, the collector throws SearchInterruptedException mid-search;
         // catching it here keeps the blocks or events gathered so far.
         indexsearcher.search(d_query, collector); 
      } catch (SearchInterruptedException se) {
         // Just don't proceeed...
         d_log.message("Search was interrupted through the interface");
      } finally {
         // The searcher is closed even on failure, so a caller cannot reuse the one it passed in.
         indexsearcher.close();
      }
      d_status = 2;
      if (firstlevel && !collector.foundSomething())
         d_log.message("No results found for query " + d_query);
      // With field-specific conditions, index hits alone do not settle the match, so every event
      // the indexer holds is sent through addEvent.
      if (!firstlevel && !eventMatcher().isNonSpecific()) {
         // Now need to physically walk through all events to apply any
         // filtering
         Iterator events = d_indexer.getEvents().iterator();
         while (events.hasNext()) {
            PlatformEvent pe = (PlatformEvent)events.next();
            addEvent(pe);
                  
         }
      }
      if (stoprequested())
         return;
      
      // Only the first level scans chunks, using the blocks the collector registered during this
      // search.
      if (firstlevel)
         d_indexer.doChunks(scanning);
   }


   /**
    * Resets each cached descriptor and the meta-index descriptor cache, so block counts from an
    * earlier search do not show up in getEventSources.
    */
   private void clearEventSourceDescriptors() {
      Iterator esds = d_esdcache.values().iterator();
      while (esds.hasNext()) {
         EventSourceDescriptor esd = (EventSourceDescriptor)esds.next();
         esd.clear();
      }
      getMetaIndex().clearESDCache();
   }

   /**
    * Unchecked, so it can leave collect, which declares no checked exceptions, and unwind through
    * Lucene's search to the catch in doSearch.
    */
   private static class SearchInterruptedException extends RuntimeException{}


   /**
    * Receives each hit from Lucene; the stored document fields "granularity", "doc index", "chunk
    * name", "sublogtype", "start time" and "end time" describe one block of a chunk file.
    */
   private class BlockCollector extends HitCollector {
      org.apache.lucene.search.Searcher d_searcher;
      private boolean d_firstlevel;
      private Searcher d_parent;
      private boolean d_foundsomething;
      

      BlockCollector(
          org.apache.lucene.search.Searcher searcher,
          boolean firstlevel, Searcher parent) {
         d_searcher = searcher;
         d_firstlevel = firstlevel;
         d_parent = parent;
      }
      
      public boolean foundSomething() {
         return d_foundsomething;
      }
      
      /**
       * Marks a hit as found before the chunk is checked, so a hit whose chunk file is missing
       * still counts for foundSomething.
       */
      public void collect(final int docid, float score) {
         if (Searcher.this.stoprequested())
            throw new SearchInterruptedException();
         d_foundsomething = true;
         Document doc = null;
         try {
            doc = d_searcher.doc(docid);
         } catch (IOException ioe) {
            throw new RuntimeException(
            "Could not get Document " + docid, ioe);
         }
         int granularity = Integer.parseInt(doc.getField("granularity").stringValue());
         int docindex = Integer.parseInt(doc.getField("doc index").stringValue());
         // On deeper levels, "doc index" names an event the indexer already holds, so it goes
         // straight to addEvent.
         if (!d_firstlevel) {
            PlatformEvent pe = d_indexer.getEvent(docindex);
            addEvent(pe);
            return;
         }
         String chunkname = doc.getField("chunk name").stringValue();
         int sublogtype = Integer.parseInt(doc.getField("sublogtype").stringValue());

         // Document.get yields null for an absent field; times are set on the block only when both
         // are present.
         String starttime = doc.get("start time");
         String endtime = doc.get("end time");

         File chunk = new File(chunkname);
         
         if (chunk.exists()) {
            PlatformEventScanner.Block newblock = new PlatformEventScanner.Block(docindex, granularity)
               .type(sublogtype);
            if (starttime != null && endtime != null)
               newblock.starttime(starttime).endtime(endtime);
            
            newblock.chunkfile(chunk);
            EventSourceDescriptor esd;
            try {
               // Counting the block on the descriptor is what makes getEventSources report this
               // source afterwards.
               esd = ((EventSourceDescriptor)getMetaIndex().lookupDescriptor(chunk, d_parent));
               esd.addBlocksFound();  
            } catch (IOException e) {
               throw new RuntimeException("Could not determine EventSourceDescriptor for " + chunk, e);
            }
            newblock.setEventSource(esd);
         
            d_indexer.addBlock(chunk, newblock);
         } else {
            // The hit is skipped when its chunk file no longer exists on disk.
            d_log.warning("Searcher: chunk " + chunk + " does not exist");
         }
      }

   }

   private void ensureIndexer(ScanningService scanning) {
      if (d_indexer == null) {
         if (d_usetreeindexer)
            d_indexer = new MergingIndexer(this).useCategorizer(d_usecategorizer);
         else
            d_indexer = new Indexer(this).useCategorizer(d_usecategorizer); 
         d_indexer.setScanning(scanning);
      }
   }


   Searcher() {
      // Generated queries can expand into many clauses; an unlimited count keeps Lucene from
      // rejecting them.
      BooleanQuery.setMaxClauseCount(Integer.MAX_VALUE);
   }

   Searcher(String searchterm) {
      this();
      setQuery(searchterm);
   }
   
   
   /**
    * One term becomes two forms: a Lucene query for the index and an EventMatcher for single
    * events, which treats fields that are not specific as matching. validateFields runs last
    * because it reads the matcher's fields. An InvalidFieldsException keeps its own message; any
    * other failure is rewrapped with a prettified parser message.
    */
   public void setQuery(String searchterm) {
      try {
         d_query = new QueryGenerator().useCategorizer(d_usecategorizer)
                  .parse(searchterm);
         d_eventmatcher = new EventMatcher();
         d_eventmatcher.setQuery(searchterm);
         d_eventmatcher.assumeNonSpecificFieldsMatch(true);
         d_searchterm = searchterm;
         validateFields();
      } catch (InvalidFieldsException ife) {
         throw new RuntimeException(ife.getMessage(), ife);
      } catch (Exception e) {
         throw new RuntimeException(
            "Could not parse query '" + searchterm + "': " + 
               prettifyMessage(e.getMessage()), e);
      }
   }
   
   /**
    * For HTML display: "Encountered <EOF>\n" becomes "Encountered <b>EOF</b>\n", then
    * "<b>EOL</b>", then "Encountered <b>EOL</b><br>".
    */
   String prettifyMessage(String message) {
      String result = message.replaceAll("<(\\w+)>", "<b>$1</b>");
      result = result.replaceAll("EOF", "EOL");
      result = result.replaceAll("\\n", "<br>");
      return result;
   }
   

   public void setChunkHeader(ChunkHeader ch) {
   }

   /**
    * Each event carries its descriptor in the property "e s d"; it is removed before the event is
    * wrapped and sent on, and the descriptor's progress count goes up.
    */
   public void addEvent(final PlatformEvent pe) {
      EventSourceDescriptor esd = 
         (EventSourceDescriptor)pe.getProperty("e s d");
      pe.delProperty("e s d");
      esd.incrementEventProgress();
      
      d_searchlistener.receiveEvent(
          new PlatformEventAdapter(pe, esd));
     
    
   }


   /**
    * Drops the indexer, clears the stop flag and sets status 0, so the same Searcher can run
    * another search.
    */
   public void finish() {
      if (d_indexer != null) {
         d_indexer.finish();
         d_indexer = null;
      }
      d_stoprequested = false;
      d_status = 0;
   }


   public void switchSublog() {
   }


   /**
    * Every key is indexed.
    */
   public boolean needToIndex(String key) {
      return true;
   }

   File d_root = null;
   private MetaIndex d_metaindex;


   /**
    * Walks root/day/server/source: day folders must be eight digits in range start..end, server
    * folders are unfiltered, and source folders must match ".+\.\d*$" and the descriptor filter.
    * No matching day folders gives an empty array.
    */
   Directory[] getDirectories(Date starttime, Date endtime, final EventSourceDescriptor[] esds) throws IOException {
      Directory[] result = new Directory[0];
      ArrayList intermediates = new ArrayList();
      String start = "19700101";
      if (starttime != null)
         start = MAKEADAY.format(starttime);
      String end = "99990101";
      if (endtime != null)
         end = MAKEADAY.format(endtime);
   
      EventSourceDescriptor[] ess = esds;
      // A null descriptor array is handled as an empty one.
      if (ess == null) 
         ess = new EventSourceDescriptor[0];
      File[] timelevel = d_root.listFiles(
         new CombineFilter(
            new DirFilter("\\d\\d\\d\\d[0-1][0-9][0-3][0-9]"), 
            new RangeFilter(start, end)
         )
      );      
      if (timelevel == null || timelevel.length == 0)
         return result;
      for (int tindex = 0; tindex < timelevel.length; tindex++) {
         File[] serverlevel = timelevel[tindex].listFiles();
         if (serverlevel == null || serverlevel.length == 0)
            continue;
         for (int sindex = 0; sindex < serverlevel.length; sindex++) {
            File[] eventsources = serverlevel[sindex].listFiles(
               new CombineFilter(
                  new DirFilter(".+\\.\\d*$"), 
                  new EventSourceFilter(serverlevel[sindex], ess)
               )
            );
            if (eventsources == null || eventsources.length == 0)
               continue;
            for (int eindex = 0; eindex < eventsources.length; eindex++) {
               // The false flag opens the existing folder without creating a new index.
               intermediates.add(FSDirectory.getDirectory(eventsources[eindex], false));
            }
         }
      }
      if (intermediates.size() != 0)
         result = (Directory[])intermediates.toArray(new Directory[0]);
      return result;
   }


   /**
    * Built on first use from the root, so setRoot must come first; an IOException becomes a
    * RuntimeException.
    */
   MetaIndex getMetaIndex() {
      if (d_metaindex == null) {
         try {
            d_metaindex = new MetaIndex(d_root);
         } catch (final IOException ioe) {
            throw new RuntimeException("Could not obtain metaindex ", ioe);
         }
      }
      return d_metaindex;
   }




   void setMetaIndex(MetaIndex mi) {
      d_metaindex = mi;
   }

   public File getRoot() {
      return d_root;
   }

   public void setRoot(File root) {
      d_root = root;
   }

   public String getQuery() {
      return d_query.toString();
   }

   public void setStartTime(Date start) {
      d_starttime = start;
   }

   public void setEndTime(Date end) {
      d_endtime = end;
   }

   private EventSourceDescriptor[] d_descriptors = new EventSourceDescriptor[0];
   /**
    * By default each event is printed to standard output; setListener replaces this.
    */
   private SearchListening d_searchlistener = new SearchListening() {
      public void receiveEvent(Event e) {
         System.out.println(e.toString());
      }
   };
   private int d_status = 0;

   /**
    * "\\\\srv1\\share" split on either slash with limit 4 gives ["", "", "srv1", "share"], so
    * index 2 is the server. Any other path is local: the local host name, or "localhost" if the
    * lookup fails.
    */
   public String getServername(String uncname) {
      String result = null;
      if (uncname.startsWith("\\\\") || uncname.startsWith("//"))
         result = uncname.split("[\\\\/]", 4)[2];
      else 
         try {
            result = InetAddress.getLocalHost().getHostName();
         } catch (UnknownHostException e) {
            result = "localhost";
         }
      return result;
   }



   /**
    * Duplicates are dropped in their first order and each element is mapped to its cached
    * descriptor. Null or empty input keeps the previous selection. setQuery validates against this
    * selection, so call this first.
    */
   public void setEventSources(EventSourceDescribing[] esds) {
      if (esds == null || esds.length <= 0)
         return;
      Set values = new LinkedHashSet(Arrays.asList(esds));
      d_descriptors = new EventSourceDescriptor[values.size()];
      int index = 0;
      for (Iterator esd = values.iterator(); esd.hasNext();) {
         EventSourceDescribing element = (EventSourceDescribing)esd.next();
         d_descriptors[index++] = 
            (EventSourceDescriptor)getEventSource(element.getServername(), element.getIx());
      }
   }

   /**
    * Only sources where the last search found at least one block are returned.
    */
   public EventSourceDescribing[] getEventSources() {
      List result = new ArrayList();
      for (Iterator it = d_esdcache.values().iterator(); it.hasNext();) {
         
         EventSourceDescriptor current = (EventSourceDescriptor)it.next();
         if (current.blocksFound() > 0)
            result.add(current);
      }
      Object[] src = result.toArray();
      EventSourceDescriptor[] esdArray = new EventSourceDescriptor[src.length];
      System.arraycopy(src, 0, esdArray, 0, src.length);
      return esdArray; 
   }


   public void setListener(SearchListening sl) {
      d_searchlistener = sl;
   }


   /**
    * Key example: server "srv1", ix 3 gives "srv1:3"; a miss creates and caches a descriptor, and
    * each call sets this searcher on it.
    */
   public EventSourceDescribing getEventSource(String servername, int ix) {
      String key = servername + ":" + ix;
      EventSourceDescriptor result = (EventSourceDescriptor)d_esdcache.get(key);
      if (result == null) {
         result = new EventSourceDescriptor(servername, ix);
         d_esdcache.put(key, result);
      }
      result.setSearcher(this);
      return result;
   }



   /**
    * Ends with finish, so the indexer is dropped and status returns to 0 once chunk scanning
    * returns.
    */
   public void doSearch(ScanningService scanning) 
      throws IOException {
      org.apache.lucene.search.Searcher s;
      if (d_usetreeindexer)
         s = new MultiSearcher(getSearchers());
      else 
         s = new IndexSearcher(FSDirectory.getDirectory(getRoot(), false));

      doSearch(s, scanning, true);
      finish();
   
   }


   /**
    * The stop is passed on to the indexer so chunk processing halts as well as the query.
    */
   public void requestStop() {
      super.requestStop();
      if (d_indexer != null)
         d_indexer.requestStop();
   }

   public int getStatus() {
      return d_status;
   }

   public void setWorkingFolder(String str) {
      GensubContext.setWorkingFolder(str);
   }
   
   public String getWorkingFolder() {
      return GensubContext.getWorkingFolder();
   }


   EventMatcher eventMatcher() {
      return d_eventmatcher;
   }

   String getSearchterm() {
      return d_searchterm;
   }
   
   public void setStatus(int status) {
      d_status = status;
   }
   
   /**
    * Collects the field names of all selected sources; query fields outside that set raise an
    * exception. With no sources selected, nothing is checked.
    */
   protected void validateFields() throws InvalidFieldsException {
      if (d_descriptors == null)
         return;
      Set allowedFields = new HashSet();
      Set wrongFields = new HashSet();
      for (int i = 0; i < d_descriptors.length; i++) {
         allowedFields.addAll(Arrays.asList(d_descriptors[i].getFieldnames()));
      }
      wrongFields.addAll(d_eventmatcher.fields());
      wrongFields.removeAll(allowedFields);
      if (wrongFields.size() != 0 && d_descriptors.length != 0)
         throw new InvalidFieldsException(
            this, "Invalid field(s) " + wrongFields);
   }
   
   public static class InvalidFieldsException extends Exception {
      public InvalidFieldsException(Searcher owner) {
         super();
         this.owner = owner;
      }
      
      public InvalidFieldsException(Searcher owner, String message) {
         super(message);
         this.owner = owner;
      }
      
      public InvalidFieldsException(Searcher owner, Throwable cause) {
         super(cause);
         this.owner = owner;
      }
      
      public InvalidFieldsException(Searcher owner, String message,
         Throwable cause) {

         super(message, cause);
         this.owner = owner;
      }

      private final Searcher owner;

   }

}
