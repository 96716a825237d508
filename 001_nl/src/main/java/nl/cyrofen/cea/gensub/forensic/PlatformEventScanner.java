/*
 * Scans chunks of log data into platform events and hands each one to addEvent, optionally limited
 * to registered blocks of line ranges per chunk. doChunks walks chunk files, recursing into
 * directories, and takes a copy of the chunk's block set. It then resets the counters and reads
 * each log source in sub-log-type order, tagging each event with the sub-log name and type.
 * inBlock, endOfBlock and signalBlockListener read and advance the block state against the event
 * counters. inBlock skips lines up to a block's start and marks the sub-log done when blocks run
 * out or change type. Property filters for each source come from an indexer table and are dropped
 * when the source closes.
 */
package nl.cyrofen.cea.gensub.forensic;

import java.io.File;
import java.io.FileFilter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import nl.cyrofen.cea.chunk.ChunkHeader;
import nl.cyrofen.cea.forensic.glue.EventSourceDescribing;
import nl.cyrofen.cea.gensub.generating.GeneratingIF;
import nl.cyrofen.cea.gensub.matching.PlatformEvent;
import nl.cyrofen.cea.gensub.matching.Reservoir;
import nl.cyrofen.cea.gensub.scanning.LogSource;
import nl.cyrofen.cea.gensub.scanning.Scanner;
import nl.cyrofen.cea.gensub.scanning.ScanningInitialisationException;
import nl.cyrofen.cea.gensub.scanning.ScanningService;
import nl.cyrofen.cea.logging.LogSink;
import nl.cyrofen.cea.logging.SimpleLogger;
import nl.cyrofen.util.Table;
import nl.cyrofen.util.TableManager;

public abstract class PlatformEventScanner implements Reservoir {
    
    /**
     * Block size used by blocksize() when no granularity is passed to the constructor.
     */
    public static final int DEFAULT_GRANULARITY = 10000;
    
    /**
     * A range of lines in one sub-log of a chunk, with its start line, size, sub-log type, time
     * span, chunk file and event source; the setters return this so calls chain. Blocks sort by
     * sub-log type, then start, size, chunk file, start time and end time, and equals follows that
     * order, so a TreeSet of blocks lists them per sub-log in line order and keeps one of each
     * equal pair.
     */
    protected static class Block implements Comparable {

        private int d_start, d_size;
        
        /**
         * Stays -1 until type() sets it; inBlock compares it with the current log source's sub-log
         * type.
         */
        private int d_sublogtype = -1;

        private String d_starttime;

        private String d_endtime;
        
        private File d_chunkfile;

        int getStart(){
            return d_start;
        }

        int getSize() {
            return d_size;
        }
        
        int getType(){
            return d_sublogtype;
        }
        
        Block(int start, int size) {
            d_start = start;
            d_size = size;
        }
        
        Block type(int sublogtype){
            d_sublogtype = sublogtype;
            return this;
        }

        Block starttime(String start) {
            d_starttime = start;
            return this;
        }

        String starttime() {
            return d_starttime;
        }
        
        String endtime() {
            return d_endtime;
        }
        
        Block endtime(String end) {
            d_endtime = end;
            return this;
        }

        public boolean equals( Object o ){
            return compareTo(o)==0;
        }

        public int compareTo( Object o ) {
            int result = 0;
            if (o==null)
                return -1;
            if ( !( o instanceof Block ) ) {
                return -1;
            }
            Block other = (Block)o;
            result = d_sublogtype - other.d_sublogtype;
            if (result ==0)
                result = d_start - other.d_start;
            if (result ==0)
                result = d_size - other.d_size;
            if (result == 0)
                if (d_chunkfile!=null)
                    result = d_chunkfile.compareTo( other.d_chunkfile );
            if (result==0 && d_starttime!=null)
                result = d_starttime.compareTo(other.d_starttime);
            if (result==0 && d_endtime!=null)
                result = d_endtime.compareTo(other.d_endtime);
            return result;
        }

        public int hashCode () {
            return new Integer(d_start+d_size).hashCode(); 
        }

        public Block chunkfile(File chunkfile) {
            d_chunkfile = chunkfile;
            return this;
        }
        
        public File chunkfile(){
            return d_chunkfile;
        }

        /**
         * True when this block's start time sorts before the previous block's end time, compared
         * as strings; a null previous block never overlaps.
         */
        public boolean overlaps(Block previousblock) {
            if (previousblock==null)
                return false;
            return d_starttime.compareTo(previousblock.d_endtime)<0;
        }

        /**
         * Stays -1 until boundaryid(int) sets it.
         */
        int d_boundaryid = -1;

        public Block boundaryid(int id){
            d_boundaryid = id;
            return this;
        }
        
        public int boundaryid(){
            return d_boundaryid;
        }

        public String toString(){
            StringBuffer result = new StringBuffer();
            result.append( "chunk:");
            result.append( d_chunkfile );
            result.append( ":");
            result.append( d_sublogtype);
            result.append( "[");
            result.append( d_start);
            result.append( ",");
            result.append( d_size );
            result.append( "]");
            result.append( "s:");
            result.append( d_starttime);
            result.append( "e:");
            result.append( d_endtime);
            return result.toString();    
        }

        private EventSourceDescribing d_eventsource;
        
        public Block setEventSource(EventSourceDescribing esd) {
            d_eventsource = esd;
            return this;
        }
        
        public EventSourceDescribing getEventSource(){
            return d_eventsource;
        }

        /**
         * Set once the block has been added to its event source's progress, so signalBlockListener
         * counts each block at most once.
         */
        private boolean d_counted;

        public void counted(boolean b) {
            d_counted = b;
            
        }
        
        public boolean counted(){
            return d_counted;
        }

    }
    
    /**
     * Prints to standard output until setLogSink replaces it.
     */
    protected LogSink d_log = new SimpleLogger(System.out);

    /**
     * Registered blocks keyed by chunk File, each value a TreeSet filled by addBlock;
     * doChunks(ScanningService) scans exactly these keys.
     */
    private Map d_blockmap = new HashMap();

    /**
     * Working copy of the current chunk's blocks; inBlock removes finished blocks from it, and
     * null means the chunk has no blocks, so every line is in scope.
     */
    private TreeSet d_blocklist = new TreeSet();

    /**
     * Block being scanned, picked lazily by inBlock from the head of d_blocklist.
     */
    private Block d_currentblock = null;

    /**
     * Events counted since the last resetLocalCounter.
     */
    private int d_counter = 0;

    /**
     * totalCount() at the moment the current block was picked; the block's size is measured from
     * this base.
     */
    private int d_relativeblockstart = 0;

    private int d_granularity;

    public int granularity() {
        return d_granularity;
    }
    
    public int counter() {
        return d_counter;
    }

    /**
     * Folds the local count into the total, so totalCount() keeps its value while counter()
     * restarts at zero.
     */
    public void resetLocalCounter() {
        d_totalcounter  += d_counter;
        d_counter = 0;
    }
    
    public void resetTotalCounter(){
        d_totalcounter = 0;
    }
    
    public int totalCount() {
        return d_totalcounter+d_counter;
    }

    public void incrementCounter() {
        d_counter++;
    }
    
    public PlatformEventScanner(){
        d_granularity = DEFAULT_GRANULARITY;
    }
    
    public PlatformEventScanner(int granularity){
        d_granularity = granularity;
    }

    public PlatformEventScanner(PlatformEventScanner scanner, int granularity){
        d_granularity = granularity;
    }
    
    public void setGenerator(GeneratingIF generator) {
        //NO OP HERE.
    }
    
    PlatformEventScanner setLogSink(LogSink ls) {
        d_log = ls;
        return this;
    }
    
    public GeneratingIF getGenerator(){
        //NO OP HERE.
        return null;
    }
    
    private LogSource d_currentlogsource;
    
    private boolean d_donesublog;


    /**
     * A 1-based position in the sorted log sources; when it is non-zero, doChunks scans only that
     * source, and 0 scans them all. Being static, it applies to every instance.
     */
    public static void setSublogIndex(int ix){
        s_sublogindex  = ix;
    }
    
    public abstract void switchSublog();

    /**
     * Sorts the array in place by ascending sub-log type, the same leading key that orders blocks,
     * so a type's blocks come up while that type's source is open.
     */
    private LogSource[] sort(LogSource[] sources) {
        Arrays.sort( sources, new Comparator(){
            public int compare(Object l, Object r){
                LogSource left = (LogSource) l;
                LogSource right = (LogSource) r;
                return left.getSubLogType()-right.getSubLogType();
            }
        } );
        return sources;
    }
    
    void doChunks(List chunkheaders, ScanningService scanning) {
        Iterator headers = chunkheaders.iterator();
        while (headers.hasNext()) {
            File direntry = (File)headers.next();
            // Directories are recursed into, keeping only subdirectories and files whose name ends
            // in "0".
            if (direntry.isDirectory()){
                //its a directory.
                doChunks(Arrays.asList(direntry.listFiles(new FileFilter() {
                    public boolean accept( File file ){
                        return file.isDirectory() | file.getName().endsWith("0");
                    }
                })), scanning);
                continue;
            }
            ChunkHeader header = new ChunkHeader( direntry.getPath() );
            try {
                // A copy, so removing finished blocks during the scan leaves d_blockmap intact.
                d_blocklist = getBlocks( direntry );
                if (d_blocklist !=null){
                    // The first block's event source supplies the server id for CSPSearcher.
                    Block b = (Block) d_blocklist.first();
                    if (b!=null)
                        CSPSearcher.setServerId( b.getEventSource().getServername() );
                }
                scanning.setChunk( header );
                setChunkHeader(header);
                // Both counters restart per chunk, once setChunkHeader has finished the previous
                // chunk; inBlock() measures block sizes against totalCount().
                this.resetLocalCounter();
                this.resetTotalCounter();
                // Makes inBlock pick the chunk's first block again.
                d_currentblock = null;
                LogSource[] logsources = sort(scanning.getLogSources());
                for (int index = 0; index < logsources.length; index++) {
                    // With a sub-log index of 2, for example, only array index 1 is scanned; other
                    // sources are passed over with no current source and are neither switched to
                    // nor closed.
                    if (s_sublogindex != 0 && s_sublogindex != index+1){
                        d_currentlogsource = null;
                        continue;
                    }

                    // Each source starts with no remembered day, so its first dateHasChanged call
                    // returns false.
                    this.resetDateHasChanged();
                    d_donesublog = false;
                    LogSource ls = logsources[index];
                    configureFilter( ls );
                    d_currentlogsource = ls;
                    PlatformEvent pe = new PlatformEvent(ls.getLineCount());
                    pe.setChunkHeader(header);
                    // Reads until the source reports no match (a non-zero result), inBlock has
                    // marked this sub-log done, or a stop was requested; each match gets a fresh
                    // PlatformEvent built with the current line count.
                    while (ls.matchNextGreedy(pe)==0 && !d_donesublog && !stoprequested()){
                        pe.setProperty( "sublogname", ls.subLogName());
                        pe.setProperty( "sublogtype", new Integer(ls.getSubLogType()));
                        addEvent( pe );
                        pe = new PlatformEvent(ls.getLineCount());
                        pe.setChunkHeader(header);
                    }
                    // switchSublog runs between sources, not after the last one.
                    if (index +1 < logsources.length)
                        switchSublog();
                    closeLogSource();
                }
            } catch ( ScanningInitialisationException gpe ) {
                d_log.error(
                    "PlatformEventScanner could not scan "+direntry+":"+gpe.getMessage()
                );
                closeLogSource();
            } catch ( ChunkAlreadyIndexedException caie ) {
                // The chunk is abandoned at this point, and the loop moves to the next chunk after
                // logging the message.
                closeLogSource();
                d_log.message(caie.getMessage());
                this.resetLocalCounter();
            }
        }
    }
    
    /**
     * Closes the current source, if any, and discards its cached filter, so configureFilter
     * rebuilds it the next time the source is scanned.
     */
    private void closeLogSource() {
        if (d_currentlogsource!=null)
            d_currentlogsource.close();
        d_filters.remove( d_currentlogsource );
    }

    /**
     * Scans every chunk that has blocks registered through addBlock, in the HashMap's key order.
     */
    void doChunks(ScanningService scanning) {
        List chunks = new ArrayList(d_blockmap.keySet());
        doChunks(chunks, scanning);
    }
    
    protected static int s_sublogindex = 0;

    /**
     * Decides whether the current line belongs to a block, and returns true when the chunk has no
     * blocks. When no block is current, it picks the head block and records totalCount() as its
     * base. It returns false and marks the sub-log done when blocks are used up or the head block
     * is of another sub-log type. It skips lines up to the block's start and returns false if it
     * had to skip. Once totalCount() passes base plus size, the block is removed and the next one
     * is tried recursively.
     */
    boolean inBlock(){
        if (d_blocklist==null)
            return true;
        if (d_currentblock == null) {
            try {
                d_currentblock = (Block) d_blocklist.first();
                d_current_esd = (EventSourceDescriptor) d_currentblock.getEventSource();
                d_relativeblockstart = this.totalCount();
            } catch ( NoSuchElementException nse ) {
                d_currentblock = null;
            }
        }
        if (d_currentblock == null) {
            d_donesublog = true;
            return false;
        }
        if (d_currentblock.getType()!= d_currentlogsource.getSubLogType()){
            d_donesublog = true;
            return false;
        }
        if (d_currentlogsource.getLineCount() < d_currentblock.getStart()){
            d_log.message( "Skipping to index "+d_currentblock.getStart());
        }
        boolean skipped = false;
        while (d_currentlogsource.getLineCount() < d_currentblock.getStart()){
            d_currentlogsource.skipNext(null);
            skipped  = true;
        }
        if (skipped)
            return false;
        
        // With base 0 and size 50, counts up to 50 stay in the block; at 51 the block is removed
        // and the next one starts with base 51.
        if (this.totalCount() > d_relativeblockstart + d_currentblock.getSize()) {
            d_blocklist.remove( d_currentblock );
            d_currentblock = null;
            return inBlock();
        }
        return true;
    }
    
    PropertyFilter getPropertyFilter(){
        return (PropertyFilter) d_filters.get(d_currentlogsource);
    }
    
    LogSource getLogSource(){
        return d_currentlogsource;
    }
    
    /**
     * Both formats are fixed to UTC, so day and timestamp strings do not depend on the host time
     * zone.
     */
    static final DateFormat TIMESTAMP = new SimpleDateFormat("yyyyMMdd/HH:mm:ss");
    static {
        TIMESTAMP.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    
    protected static final DateFormat MAKEADAY = new SimpleDateFormat("yyyyMMdd");

    static {
        MAKEADAY.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public static final String EVENTSOURCEDOCUMENT = "event source document";

    /**
     * Joins the elements with single spaces in iteration order and writes Date elements in
     * TIMESTAMP form.
     */
    protected String joinSet(Set s) {
        StringBuffer result = new StringBuffer(10000);
        Iterator i = s.iterator();
        while (i.hasNext()) {
            Object next = i.next();
            if (next instanceof Date)
                next = TIMESTAMP.format( (Date)next );
            result.append( next);
            if (i.hasNext())
                result.append( " ");
        }
        return result.toString();
    }

    /**
     * Returns a copy of the chunk's block set, or null when no block was added for that chunk.
     */
    TreeSet getBlocks(File chunk) {
        TreeSet result = (TreeSet) d_blockmap.get( chunk );
        if (result!=null)
            result = new TreeSet( result );
        return result;
    }
    
    /**
     * Creates the chunk's set on first use; a block that compares equal to one already present is
     * not added again.
     */
    void addBlock(File chunk, Block block) {
        TreeSet set = (TreeSet) d_blockmap.get( chunk );
        if (set==null){ 
            set = new TreeSet();
            d_blockmap.put( chunk, set );
        }
        set.add( block );
    }

    /**
     * One PropertyFilter per LogSource, filled by configureFilter and removed per source by
     * closeLogSource.
     */
    Map d_filters = new HashMap();

    /**
     * Builds a filter only when the source has a scanner and a table named "Indexer" plus the
     * scanner's hash code exists. Each oldname row maps to its newname, and "do_not_index" maps to
     * null, which makes PropertyFilter.filter delete that property. Without such a table nothing
     * is cached and getPropertyFilter returns null.
     */
    void configureFilter(LogSource l) {
        Scanner s = l.getScanner();
        if (s!=null){
            PropertyFilter pf = (PropertyFilter) d_filters.get( l );
            if (pf == null) {
                pf = new PropertyFilter();
                Table t = TableManager.getTableManager().getTable(
                    "Indexer"+s.hashCode()
                );
                if (t!=null){
                    Iterator fields = t.getAll( "oldname" ).iterator();
                    while ( fields.hasNext() ) {
                        String oldname = (String) fields.next();
                        String newname = (String) t.lookup( 
                            "oldname", 
                            oldname, 
                            "newname" );
                        if (newname.equals( "do_not_index" )){
                            pf.replace( oldname, null );
                        } else {  
                            pf.replace( oldname, newname );
                        }
                    }
                    d_filters.put( l, pf );
                }
            }
        }
    }
    
    /**
     * @return true if we are at the last event of a block.
     */
    protected boolean endOfBlock(){
        // With base 0 and size 50, this is true exactly when totalCount() is 51, the count at
        // which inBlock moves on.
        if (d_currentblock==null)
            return false;
        return totalCount() 
                == d_relativeblockstart + d_currentblock.getSize() + 1;
    }

    /** 
     * @return the size you want the current block to be 
     *  (and perhaps dividable by granularity). 
     */
    protected int blocksize() {
        // Gives the remainder of the local counter, or the full granularity when it divides
        // evenly: with 10000, a counter of 25000 gives 5000, and 20000 or 0 give 10000.
        if (counter() % d_granularity == 0)
            return d_granularity;
        return counter() % d_granularity;
    }

    private String d_previousday = null;

    /**
     * Returns true when the UTC day of date differs from the day seen on the previous call, and
     * records the new day; the first call after resetDateHasChanged only records it.
     */
    public boolean dateHasChanged(Date date){
        String day = MAKEADAY.format( date );
        if (d_previousday==null) {
            d_previousday = day;
            return false;
        }
        if (!day.equals( d_previousday)){
            d_previousday = day;
            return true;
        }
        return false;
    }
    
    /** to be invoked at the start of each log source */
    void resetDateHasChanged(){
        d_previousday = null;
    }
    
    /**
     * The default listener does nothing; subscribe replaces it, so only one listener is kept.
     */
    private BlockListener d_blocklistener = new BlockListener(){
        public void processed( PlatformEventScanner.Block block, PlatformEventScanner scanner ) {}
    };
    
    public void subscribe(BlockListener bl){
        d_blocklistener  = bl;
    }

    private EventSourceDescriptor d_current_esd;
    
    EventSourceDescribing currentEventSource(){
        return d_current_esd;
    }

    protected boolean d_stoprequested;

    /**
     * Adds one to the event source's block progress the first time a block is signalled, then
     * notifies the listener even when no block is current.
     */
    protected void signalBlockListener() {
        if (d_current_esd!=null && d_currentblock!=null 
                && !d_currentblock.counted() ) {
            d_current_esd.incrementBlockProgress();
            d_currentblock.counted( true );
        }
        d_blocklistener.processed( d_currentblock, this );
    }
    
    protected boolean stoprequested(){
        return d_stoprequested;
    }

    protected EventSourceDescriptor getCurrentESD() {
        return d_current_esd;
    }

    /**
     * Events from earlier counting rounds, added here by resetLocalCounter.
     */
    private int d_totalcounter = 0;

    /**
     * Checked by the doChunks loop after each match, so scanning stops without adding the next
     * matched event.
     */
    public void requestStop() {
        d_stoprequested = true;
    }

}
