package nl.cyrofen.cea.gensub.generating.gemdbstate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import nl.cyrofen.cea.gensub.generating.model.AbstractGemItemService;
import nl.cyrofen.cea.gensub.generating.model.EventAnalyzer;
import nl.cyrofen.cea.gensub.generating.model.EventInfo;
import nl.cyrofen.cea.gensub.generating.model.GemAspectMember;
import nl.cyrofen.cea.gensub.generating.model.GemDbStateIF;
import nl.cyrofen.cea.gensub.generating.model.GemDimension;
import nl.cyrofen.cea.gensub.generating.model.GemField;
import nl.cyrofen.cea.gensub.generating.model.GemGroup;
import nl.cyrofen.cea.gensub.generating.model.GemItem;
import nl.cyrofen.cea.gensub.generating.model.GemMember;
import nl.cyrofen.cea.gensub.generating.model.GemMeta;
import nl.cyrofen.cea.gensub.generating.model.GemTable;
import nl.cyrofen.cea.gensub.generating.model.Reference;
import nl.cyrofen.cea.logging.LogSink;
import nl.cyrofen.cea.logging.MainLogger;
import nl.cyrofen.cea.logging.SimpleLogger;
import nl.cyrofen.rdbms.Rdbms;
import nl.cyrofen.rdbms.RdbmsException;
import nl.cyrofen.rdbms.RdbmsFactory;
import nl.cyrofen.util.CacheMap;
import nl.cyrofen.util.IniProperties;

import org.w3c.tools.dbm.jdbm;

/**
 * In order to record state presence (like the last index handled), gemsubs
 * implement a <code>GemDbStateIF</code>, which keeps track of all seen
 * <code>GemItem</code>. In principle all state is kept here (in RAM), though
 * items are pushed to disk in FIFO order once the key limit is reached. In
 * order to be able to persist state, a copy of the state is kept in database
 * tables that are <em>not</em> owned by the gemsub.
 *
 * Seen items are each represented by a unique <code>Key</code>, and stored
 * in <code>Reference</code> objects.
 *@see GemDbStateIF
 *@see Key
 *@see Reference
 */
public class GemDbStateService extends AbstractGemItemService implements
    GemDbStateIF {

    /** Maximum number of swappable keys kept in memory. */
    int d_keylimit = 1000000;

    /** Use compression for storage. */
    boolean d_compression = false;

    Properties d_properties = null;

    LogSink d_log = new SimpleLogger(System.out);

    ReferenceService d_reference = null;

    /** References in memory, by key. */
    Map d_gemitems = new HashMap();

    SwapList d_swaplist = null;

    String d_gem_database = null;

    /** Calendar used to read timestamps as UTC. */
    private static Calendar utcCalendar =
        Calendar.getInstance(TimeZone.getTimeZone("UTC"));

    /**
     * Instantiate GemDbState without swap space.
     */
    public GemDbStateService() {
        d_reference = new ReferenceService();
    }

    /** The gem_data path. */
    String d_path = null;

    /** Cache that many buckets with each jdbm state file. */
    private int d_buckets_to_cache = 512;

    /**
     * Instantiate GemDbState for persistence with a max number of elements
     * in memory.
     *
     * @param path
     *            the path
     */
    public GemDbStateService(String path) {
        this();
        d_gem_database = path;
        d_path = path;
        d_properties =
            new IniProperties("SubMapper", "nl.cyrofen.cea.gensub.SubMapper");
        if (d_gem_database != null) {
            // Settings from the database-specific section override the general SubMapper section.
            d_properties
                .putAll(new IniProperties("SubMapper." + d_gem_database,
                    "nl.cyrofen.cea.gensub.SubMapper"));
        }
        String bucketcache = d_properties.getProperty("buckets_to_cache",
            String.valueOf(d_buckets_to_cache));
        d_compression = d_properties.getProperty("compression") != null;
        try {
            // On a non-numeric value the default of 512 is kept, and the logged value after this
            // is the one in effect.
            d_buckets_to_cache = Integer.valueOf(bucketcache);
        } catch (NumberFormatException nfe) {
            MainLogger
                .error("gensub.ini [SubMapper]: buckets_to_cache: Value must be numeric, specified was "
                        + " buckets_to_cache = " + bucketcache + ": " + nfe);
        }
        MainLogger.message("gensub.ini [SubMapper] buckets_to_cache = "
                + d_buckets_to_cache);
        String keylimit = d_properties.getProperty("keylimit",
            String.valueOf(d_keylimit));
        try {
            d_keylimit = Integer.valueOf(keylimit);
        } catch (NumberFormatException nfe) {
            MainLogger
                .error("gensub.ini [SubMapper]: keylimit: Value must be numeric, specified was "
                        + "keylimit = " + keylimit + ": " + nfe);
        }
        MainLogger.message("gensub.ini [SubMapper] keylimit = " + d_keylimit);
        // A keylimit of zero or less disables swapping, and all keys then stay in d_gemitems.
        if (d_keylimit > 0) {
            d_swaplist = new SwapList(path, d_keylimit);
        }
    }

    /** The analyzer. */
    EventAnalyzer d_analyzer = EventAnalyzer.NULL;

    /** The lru list. */
    private CacheMap d_lrulist = new CacheMap(10000, 1000);

    // GemDbState interface
    /**
     * @param analyzer the analyzer that receives finished events
     */
    public void setAnalyzer(EventAnalyzer analyzer) {
        d_analyzer = analyzer;
    }

    /**
     * @param log the log sink to derive the local log sink from
     */
    public void setLogSink(LogSink log) {
        d_log = log.getLocalLogSink(CrmCat.getProperties());
    }

    /**
     * @param item
     * @return reference
     */
    public Reference getReference(GemItem item) {
        Key key = d_reference.getKey(item);
        return getReference(item, key);
    }

    Reference getReference(GemItem item, Key key) {
        Reference result = null;
        if (key == null) {
            return null;
        }
        // The table name is set on the key, so keys from different tables stay distinct.
        key = key.tablename(item.getTableName());
        // Permanent keys always stay in d_gemitems. Cachable keys go to the LRU map. All other
        // keys go to the swap list, and a lookup there may read from disk.
        if (d_swaplist != null && !key.permanent()) {
            if (key.cachable()) {
                result = (Reference)d_lrulist.get(key);
            } else {
                result = d_swaplist.retrieve(key);
            }
        } else {
            result = (Reference)d_gemitems.get(key);
        }
        return result;
    }

    /**
     * @param item
     * @return the new reference, or null if none was created
     */
    public Reference create(GemItem item) {

        Reference reference = null;

        reference = d_reference.newReference(item);
        if (reference != null) {
            Key key = d_reference.getKey();
            setReference(item, key, reference);
        }
        return reference;
    }

    /**
     * @param item
     * @param key
     * @param reference
     */
    public void setReference(GemItem item, Key key, Reference reference) {
        if (reference == null) {
            throw new NullPointerException("key =" + key + ", reference = "
                    + reference);
        }
        if (key != null) {

            // The return value is not kept here, unlike in getReference, so this relies on
            // tablename changing the key it is called on.
            key.tablename(item.getTableName());

            if (d_swaplist != null && !key.permanent()) {
                if (key.cachable()) {
                    d_lrulist.put(key, reference);
                } else {
                    d_swaplist.add(key, reference);
                }
            } else {
                d_gemitems.put(key, reference);
            }
        }
    }

    /**
     * @param event
     */
    public void finishEvent(GemTable.Event event) {
        EventInfo eventinfo = new EventInfo(event);
        eventinfo.setEventState(this);
        d_analyzer.analyze(eventinfo);
    }

    /**
     * @return the reference for the next event
     */
    public Reference getNextEvent() {
        return d_reference.getNextEvent();
    }

    /**
     * Save the swap space to disk.
     */
    public void flush() {
        if (d_swaplist != null) {
            d_swaplist.flush();
        }
    }

    /**
     * Close the swap space and flush the analyzer.
     */
    public void finish() {
        if (d_swaplist != null) {
            d_swaplist.finish();
            d_swaplist = null;
        }
        // The analyzer is flushed even when no swap list exists. The swap list is set to null so
        // that a second finish does not close it again.
        d_analyzer.flush(true);
    }

    // swapspace
    /**
     * Not an LRUlist but a list of keys with discernible lifetime. Implemented
     * as a fixed size circular buffer since we know the lifetime of the key a
     * priori.
     * <p>
     * Examples of keys that would be treated in FIFO order: origin keys of a
     * loading cycle, streamix, eventix, timezone (in short: keys that live for
     * only one loadcycle).
     * 
     * It is assumed that these kind of keys do not need additional overhead to
     * rebuild references.
     */
    private class SwapList {

        Key[] d_swaparray;

        int d_keyindex = 0;

        int d_index = 0;

        int d_keylimit;

        int d_keycount = 0;

        /** Swap space database. */
        jdbm d_jdbm;

        /** Path to the swap space database. */
        File d_databasefile;

        /**
         * Instantiates a new swap list.
         * 
         * @param path
         *            to the database
         * @param keylimit
         *            to the list
         */
        public SwapList(String path, int keylimit) {
            d_databasefile = new File(path + "/gemitems");
            if (d_databasefile.exists()) {
                // Swap data never carries over between runs; an existing file is deleted first,
                // and a failed delete aborts construction.
                if (!d_databasefile.delete()) {
                    throw new RuntimeException("GemDbStateService: database "
                            + d_databasefile + " could not be removed");
                }
            }
            try {
                d_jdbm = new jdbm(d_databasefile).setCacheSize(d_buckets_to_cache);
            } catch (IOException ioe) {
                throw new RuntimeException("GemDbStateService: database "
                        + d_databasefile + " could not be opened");
            }
            d_keylimit = keylimit;
            d_swaparray = new Key[d_keylimit];
        }

        /**
         * Increment.
         * 
         * @param index
         *            the index
         * @return the next index, wrapping around at the key limit
         */
        private int increment(int index) {
            // The index wraps to 0 at d_keylimit, so the array is used as a ring.
            return (index + 1) % d_keylimit;
        }

        /**
         * Adds the key to a circular buffer. Fill order from the beginning in
         * case the list is not entirely full. Once the circular buffer is full
         * empty the position pointed to by the d_keyindex pointer before
         * overwriting it.
         * 
         * @param key
         *            the key
         * @param reference
         *            the reference
         */
        void add(Key key, Reference reference) {
            if (key == null || reference == null) {
                throw new NullPointerException("key=" + key + ",reference="
                        + reference);
            }
            // A key already in memory keeps its existing reference; the new one is dropped and the
            // key takes no new slot in the ring.
            if (d_gemitems.containsKey(key)) {
                return; // so new value not set
            }
            // put into hash, to be fast
            d_gemitems.put(key, reference);

            // rotate index in keylist
            d_swaparray[d_index] = key;
            d_index = increment(d_index);
            ++d_keycount;
            if (d_keycount >= d_keylimit) {
                // swap out from front of list
                key = d_swaparray[d_keyindex];

                // The evicted key may point to an entry that another path has already removed from
                // d_gemitems; that case is logged, and reference.getItem() then throws inside the
                // try.
                reference = (Reference)d_gemitems.get(key);
                if (reference == null) {
                    MainLogger.warning("Hashtable d_gemitems returned null "
                            + "for key " + key);
                }
                try {
                    // A restored key was itself read from swap space, so its item is already
                    // stored there and is not written again.
                    if (!key.restored()) {
                        // put it to swap space, gemitem was not restored from
                        // swap space
                        write(key, reference.getItem());
                    }
                } catch (Throwable t) {
                    MainLogger.message("clearing[" + d_keyindex + "] " + key);
                    throw new RuntimeException("Failed to write gemitem", t);
                }
                d_swaparray[d_keyindex] = null;
                // remove item from memory
                d_gemitems.remove(key);
                --d_keycount;
                d_keyindex = increment(d_keyindex);
            }
        }

        /** The deserializer. */
        private DeSerializer d_deserializer = new DeSerializer();

        /**
         * Retrieve the reference indicated by the key from memory, or, when
         * the list is full, from the swap space database. A restored item is
         * added to the list again under its restored key.
         *
         * @param key the key
         * @return the reference
         */
        public Reference retrieve(Key key) {

            Reference reference = (Reference)d_gemitems.get(key);

            if (reference == null && d_keycount + 1 >= d_keylimit) {
                /*
                 * Get the gemitem from the swap space; it needs to go in again
                 * to update the swap list and hash, although the key value
                 * does not change.
                 */
                GemItem item = (GemItem)read(key);
                if (item != null) {
                    reference = new Reference(d_deserializer.restore(item));
                    // reference to restored item
                    key =
                        d_reference.getKey(item).restoredKey();
                    add(key, reference);
                }
            }

            return reference;
        }

        ByteArrayOutputStream d_baos =
            new ByteArrayOutputStream(256);

        /** Persistence. */
        void write(Key key, Object object) {
            try {
                ObjectOutputStream oos = null;
                if (d_compression) {
                    // Compression is raw deflate with no header, as the true flag sets, and read
                    // must use an Inflater with the same nowrap setting. Toggling compression
                    // makes any earlier swap data unreadable.
                    Deflater deflater =
                        new Deflater(Deflater.BEST_SPEED, true);
                    DeflaterOutputStream gos =
                        new DeflaterOutputStream(d_baos, deflater);
                    oos = new ObjectOutputStream(gos);
                } else {
                    oos = new ObjectOutputStream(d_baos);
                }
                oos.writeObject(object);
                // Closing finishes the deflate stream, so the buffer holds the complete bytes
                // before they are stored.
                oos.close();
                d_jdbm.store(key.toString(), d_baos.toByteArray(), 1);
                // The shared buffer is reset only after a successful store. After a failed write
                // it keeps the partial bytes until the next reset.
                d_baos.reset();
            } catch (IOException ioe) {
                throw new RuntimeException(
                    "GemDbStateService could not store " + key + ":" + ioe);
            }
        }

        /**
         * Read.
         * 
         * @param key
         *            the key
         * @return the object stored under the key, or null if none
         */
        Object read(Key key) {
            try {
                byte[] databytes = d_jdbm.fetchBytes(key.toString());
                if (databytes == null) {
                    return null;
                }
                ByteArrayInputStream bios = new ByteArrayInputStream(databytes);
                ObjectInputStream ois = null;
                if (d_compression) {
                    InflaterInputStream gis =
                        new InflaterInputStream(bios, new Inflater(true));
                    ois = new ObjectInputStream(gis);
                } else {
                    ois = new ObjectInputStream(bios);
                }
                return ois.readObject();
            } catch (IOException ioe) {
                throw new RuntimeException(
                    "GemDbStateService could not fetch " + key + ":" + ioe);
            } catch (ClassNotFoundException cnfe) {
                throw new RuntimeException(
                    "GemDbStateService could not fetch " + key + ":" + cnfe);
            }
        }

        /**
         * Save the database.
         */
        public void flush() {
            try {
                d_jdbm.save();
            } catch (IOException ioe) {
                throw new RuntimeException(
                    "GemDbStateService could not save database: " + ioe);
            }
        }

        /**
         * Close the db.
         */
        public void finish() {
            try {
                d_jdbm.finish();
            } catch (IOException ioe) {
                throw new GemDbStateException(
                    "GemDbStateService could not close database: " + ioe);
            }
        }

    }

    /**
     * Restores the references of an item read from swap space: the groups of
     * a dimension, and the type of an object or platform, are replaced by
     * the instances known in the state.
     */
    private class DeSerializer extends AbstractGemItemService {

        /**
         * Restore.
         * 
         * @param item
         *            the item
         * @return the GEM item
         */
        public GemItem restore(GemItem item) {
            item.accept(this);
            return item;
        }

        /**
         * Restore groups.
         * 
         * @param dimensiongroups
         *            the dimensiongroups
         */
        private void restoreGroups(List dimensiongroups) {
            GemGroup group;
            ListIterator groups = dimensiongroups.listIterator();
            while (groups.hasNext()) {
                group = (GemGroup)groups.next();
                Reference reference = GemDbStateService.this.getReference(group);
                if (reference != null) {
                    // Groups in the deserialized item are replaced in place by the instances
                    // already held in state, so the item shares objects with the state.
                    groups.set(reference.asGroup());
                }
            }
        }

        /**
         * @param dimension
         */
        public void handleDimension(GemDimension dimension) {
            restoreGroups((List)dimension.getGroups());
        }

        /**
         * @param object
         */
        public void handle(GemDimension.Object object) {
            handleDimension(object);
            GemTable.ObjectType objecttype = object.type().asObjectType();
            Reference reference = GemDbStateService.this.getReference(objecttype);
            if (reference != null) {
                object.type().setItem(reference.getItem());
            }
        }

        /**
         * @param platform
         */
        public void handle(GemDimension.Platform platform) {
            handleDimension(platform);
            GemTable.PlatformType platformtype =
                platform.type().asPlatformType();
            Reference reference = GemDbStateService.this.getReference(platformtype);
            if (reference != null) {
                platform.type().setItem(reference.getItem());
            }
        }
    }
    // state recovery from GEMDATA

    /** Recovery map by tag + primary index. */
    private Map d_references = new HashMap();

    /** List of the gem_data chunks. */
    private Set d_loadedchunks = new LinkedHashSet();

    Map d_objectaspects = new HashMap();

    /**
     * Gets the loaded chunks.
     * 
     * @return the loaded chunks
     */
    public Set loadedChunks() {
        return d_loadedchunks;
    }

    /**
     * Wraps SQL exceptions raised while reading a result set.
     */
    static class LocalException extends RuntimeException {

        /**
         * Instantiates a new local exception.
         * 
         * @param e
         *            the e
         */
        LocalException(Exception e) {
            super(e);
        }
    }

    /**
     * Load one table from a GEM database into the GemDbState.
     * 
     * Resolve references in the visit method. Save references to objects
     * (dimensions...) so that they may be referred to by other objects
     * (members).
     * 
     * Makes use of select *: the order of the fields in the resultset is
     * the column order of the database table.
     * 
     * Hard-coded for correct use of each column in the resultSet.
     * 
     * This means some care when adjusting the columns in the database. Columns
     * are added at the end so to keep the result columns consistent.
     */
    private class TableLoader extends AbstractGemItemService {

        ResultSet d_results;

        long d_maximum_index = -1;

        GemTable d_item;

        String d_reference_key = null;

        /** Table name. */
        private String d_tablename;

        /**
         * Instantiates a new table loader.
         * 
         * @param results
         *            the results
         */
        public TableLoader(ResultSet results) {
            d_results = results;
        }

        /**
         * Sets the key under which the current item is recorded as reference.
         * 
         * @param reference_key
         *            the reference_key
         * @return the table loader
         */
        private TableLoader refKey(String reference_key) {
            d_reference_key = reference_key;
            return this;
        }

        /**
         * Set the index of the current item from the result set and record it
         * as a reference if a reference key was set.
         * 
         * @return the gem item
         */
        public GemItem addGemItem() {

            if (d_item != null) {
                if (d_item instanceof GemDimension) {
                    // In member queries, column 1 is the group index and d.* starts at column 2,
                    // so a dimension's own index is read from column 2.
                    d_item.setIndex(getLong(2));
                } else {
                    d_item.setIndex(getLong(1));
                }
                d_tablename = d_item.getTableName();
                if (d_reference_key != null) {
                    d_references.put(d_reference_key + ":" + d_item.getIndex(),
                        new Reference(d_item));
                    d_reference_key = null;
                }
            }
            return d_item;
        }

        /**
         * Save the gemitem to the state.
         * 
         * @param item
         *            the item
         */
        void saveToState(GemItem item) {
            if (item != null) {
                Key key = d_reference.getKey(item);
                GemDbStateService.this.setReference(item, key, new Reference(item));
                d_maximum_index = Math.max(d_maximum_index, item.getIndex());
            }
        }

        /**
         * Return maximum primary key.
         * 
         * @return the maximum
         */
        public long maximum() {
            return d_maximum_index;
        }

        /**
         * Gets the string.
         * 
         * @param index
         *            the index
         * @return the string
         */
        public String getString(int index) {
            try {
                return d_results.getString(index);
            } catch (SQLException se) {
                throw new LocalException(se);
            }
        }

        /**
         * Gets the int.
         * 
         * @param index
         *            the index
         * @return the int
         */
        public int getInt(int index) {
            try {
                return d_results.getInt(index);
            } catch (SQLException se) {
                throw new LocalException(se);
            }
        }

        /**
         * Gets the long.
         * 
         * @param index
         *            the index
         * @return the long
         */
        public long getLong(int index) {
            try {
                return d_results.getLong(index);
            } catch (SQLException se) {
                throw new LocalException(se);
            }
        }

        /**
         * Gets the date.
         * 
         * @param index
         *            the index
         * @return the date
         */
        public Date getDate(int index) {
            try {
                return d_results.getTimestamp(index, utcCalendar);
            } catch (SQLException se) {
                throw new LocalException(se);
            }
        }

        /**
         * Checks if is null.
         * 
         * @param index
         *            the index
         * @return true, if is null
         */
        public boolean isNull(int index) {
            try {
                return d_results.getObject(index) == null;
            } catch (SQLException se) {
                throw new LocalException(se);
            }
        }

        /**
         * Used to retrieve optional aspect names and values per dimension
         * from the database.
         * 
         * @return [name, value] from the last two columns of the resultset,
         *         or null if either is missing
         */
        public String[] getAspectValues() {
            try {
                int columncount = d_results.getMetaData().getColumnCount();
                String value =
                    d_results.getString(columncount);
                String name =
                    d_results.getString(columncount - 1);
                if (name == null || value == null) {
                    return null;
                }
                return new String[] {
                    name, value
                };
            } catch (SQLException se) {
                throw new LocalException(se);
            }
        }

        /**
         * Retrieve a reference recorded while loading. Used to retrieve the
         * reference that a type or group attribute points to.
         *
         * @param root the root
         * @param primary_key the primary key
         * @return the reference, or null if none was recorded
         */
        private Reference getReference(String root, long primary_key) {
            Reference result = null;
            result =
                (Reference)d_references.get(root + ":" + primary_key);
            return result;
        }

        /**
         * @param event
         */
        public void handle(GemTable.Event event) {
            d_maximum_index = getLong(1);
        }

        /**
         * @param chunk
         */
        public void handle(GemTable.Chunk chunk) {
            d_item =
                new GemTable.Chunk(getString(2), getDate(3), getDate(4));
            d_loadedchunks.add(new File(getString(2)));
        }

        // indexes into the resultset correspond to the select * fields !
        /**
         * Handle Platform record from the database. References are resolved.
         * 
         * @param platform
         *            the platform
         */
        public void handle(GemDimension.Platform platform) {
            Reference pt_ix =
                getReference("pt", getLong(4));
            d_item =
                new GemDimension.Platform(getString(3), pt_ix);
        }

        /**
         * Handle Origin record from the database. References are resolved.
         * 
         * @param origin
         *            the origin
         */
        public void handle(GemDimension.Origin origin) {
            Reference pt_ix =
                getReference("pt", getLong(4));
            d_item =
                new GemDimension.Origin(getString(3), pt_ix);
        }

        /**
         * Handle Target record from the database. References are resolved.
         * 
         * @param target
         *            the target
         */
        public void handle(GemDimension.Target target) {
            Reference pt_ix =
                getReference("pt", getLong(4));
            d_item =
                new GemDimension.Target(getString(3), pt_ix);
        }

        /**
         * @param eventtype
         * 
         */
        public void handle(GemDimension.EventType eventtype) {
            Reference sc_ix =
                getReference("sc", getLong(5));
            d_item =
                new GemDimension.EventType(getString(4), getString(3), sc_ix);
        }

        /**
         * @param period
         * 
         */
        public void handle(GemDimension.Period period) {
            Reference tz_ix =
                getReference("tz", getLong(4));
            d_item =
                new GemDimension.Period(getDate(3), tz_ix);
        }

        /**
         * @param object
         * 
         */
        public void handle(GemDimension.Object object) {
            Reference ot_ix =
                getReference("ot", getLong(3));

            d_item =
                new GemDimension.Object(ot_ix, getString(4),
                    getString(5));

        }

        /**
         * @param source
         * 
         */
        public void handle(GemDimension.Source source) {
            d_item = new GemDimension.Source(getString(3), getString(4));
        }

        /**
         * @param stream
         */
        public void handle(GemTable.Stream stream) {
            d_maximum_index = getLong(1);
        }

        /**
         * @param successclass
         */
        public void handle(GemTable.SuccessClass successclass) {
            d_item = new GemTable.SuccessClass(getString(2));
            refKey("sc");
        }

        /**
         * @param aspect
         */
        public void handle(GemTable.Aspect aspect) {
            d_item = new GemTable.Aspect(getString(2), getString(3));
        }

        /**
         * @param objecttype
         */
        public void handle(GemTable.ObjectType objecttype) {
            d_item = new GemTable.ObjectType(getString(2));
            refKey("ot");
        }

        /**
         * @param platformtype
         */
        public void handle(GemTable.PlatformType platformtype) {
            d_item = new GemTable.PlatformType(getString(2));
            refKey("pt");
        }

        /**
         * @param detail
         */
        public void handle(GemTable.TimeDetail detail) {
            d_item =
                new GemTable.TimeDetail(getString(2), getDate(3));
        }

        /**
         * @param detail
         */
        public void handle(GemTable.EventDetail detail) {
            d_maximum_index = getLong(1);
        }

        /**
         * @param group
         */
        public void handle(GemGroup.Platform group) {
            d_item =
                new GemGroup.Platform(getString(2), getInt(3));
            refKey("plg");
        }

        /**
         * @param group
         */
        public void handle(GemGroup.Origin group) {
            d_item =
                new GemGroup.Origin(getString(2), getInt(3));
            refKey("org");
        }

        /**
         * @param group
         */
        public void handle(GemGroup.Target group) {
            d_item =
                new GemGroup.Target(getString(2), getInt(3));
            refKey("tag");
        }

        /**
         * @param group
         */
        public void handle(GemGroup.Source group) {
            d_item =
                new GemGroup.Source(getString(2), getInt(3));
            refKey("sog");
        }

        /**
         * @param group
         */
        public void handle(GemGroup.EventType group) {
            d_item =
                new GemGroup.EventType(getString(2), getInt(3));
            refKey("evg");
        }

        /**
         * @param group
         */
        public void handle(GemGroup.Period group) {
            d_item = new GemGroup.Period(getString(2), getInt(3));
            refKey("peg");
        }

        /**
         * @param group
         */
        public void handle(GemGroup.Object group) {
            d_item =
                new GemGroup.Object(getString(2), getInt(3));
            refKey("obg");
        }

        /**
         * @param tz
         */
        public void handle(GemTable.TimeZone tz) {
            d_item =
                new GemTable.TimeZone(getString(2), getString(3), getInt(5),
                    // note indices 5 and 4 !
                    getInt(4) > 0);
            refKey("tz");

        }

        /**
         * @param rule
         */
        public void handle(GemMeta.AttentionRule rule) {
            d_item =
                new GemMeta.AttentionRule(getString(10),
                    getInt(9), getString(11),
                    getInt(12) != 0,
                    new GemGroup[] {
                        getReference("evg", getLong(2)).asGroup(),
                        getReference("peg", getLong(3)).asGroup(),
                        getReference("sog", getLong(4)).asGroup(),
                        getReference("obg", getLong(5)).asGroup(),
                        getReference("plg", getLong(6)).asGroup(),
                        getReference("org", getLong(7)).asGroup(),
                        getReference("tag", getLong(8)).asGroup()});
        }

        /**
         * @param rule
         */
        public void handle(GemMeta.PolicyRule rule) {
            d_item =
                new GemMeta.PolicyRule("id not supported yet", getString(8),
                    false,
                    new GemGroup[] {
                        getReference("evg", getLong(1)).asGroup(),
                        getReference("peg", getLong(2)).asGroup(),
                        getReference("sog", getLong(3)).asGroup(),
                        getReference("obg", getLong(4)).asGroup(),
                        getReference("plg", getLong(5)).asGroup(),
                        getReference("org", getLong(6)).asGroup(),
                        getReference("tag", getLong(7)).asGroup()});
        }

        /**
         * Adds the group of the current row to the dimension, if it is a new
         * one, and raises the dimension's significance to the group's.
         * 
         * @param dimension
         *            the dimension being rebuilt
         * @param groupkey
         *            the reference key of the group
         */
        private void setGroup(GemDimension dimension, String groupkey) {
            long groupix = getLong(1);
            // Column 1 holds the group index from the member table, and it is null for a dimension
            // with no groups. getLong returns 0 for null, so the null is checked explicitly. A
            // repeat of the same group, caused by several aspect rows, is added only once.
            if (!isNull(1) && isNewGroup(groupix)) {

                GemGroup group =
                    getReference(groupkey, groupix)
                        .asGroup();
                if (group.getSignificance() > dimension.getSignificance()) {
                    dimension.setSignificance(group.getSignificance());
                }
                dimension.getGroups().add(group);
            }

            // This is set after handleAspects has compared against the previous group, so the
            // comparison sees the group of the row before.
            d_prev_group_ix = groupix;
        }

        long d_prev_dimension_ix = -1;

        long d_prev_group_ix = -1;

        boolean d_done_aspects = false;

        /**
         * Handle Member record from the database. References are resolved.
         * 
         * There are n rows for each dimension: one per group and aspect.
         * The dimension is only recreated when its index changes.
         *
         * @param member the member
         */
        public void handleMember(GemMember member) {
            long dimensionix = getLong(2);
            long groupix = getLong(1);

            // Member rows come sorted by dimension index, so a change of index starts a new
            // dimension. Visiting dependsOn()[1] rebuilds the dimension from the d.* columns into
            // d_item.
            if (dimensionix != d_prev_dimension_ix) {

                // new set of groupmembers
                d_prev_group_ix = -1;
                d_done_aspects = false;
                d_item = null;

                // retrieve dimension
                member.dependsOn()[1].accept(this);
            }

            handleAspects(groupix);
            d_prev_dimension_ix = dimensionix;
        }

        private void handleAspects(long groupix) {
            // The condition reads as (prev group set AND new group) OR aspects done, because &&
            // binds tighter than ||. Aspect rows are recorded only while the first group of a
            // dimension repeats; once the group changes, the aspects are marked done so the same
            // name/value pairs are not added again for every further group row.
            if (d_prev_group_ix != -1 && isNewGroup(groupix) || d_done_aspects) {
                if (d_prev_group_ix != -1) {
                    d_done_aspects = true;
                }
            } else {
                String[] aspectvalues = getAspectValues();
                if (aspectvalues != null) {
                    @SuppressWarnings("unchecked")
                    GemDimension dimension = (GemDimension)d_item;
                    dimension.getAspects().put(aspectvalues[0], aspectvalues[1]);
                }
            }
        }

        private boolean isNewGroup(long groupix) {
            return groupix != d_prev_group_ix;
        }

        /**
         * @param member
         */
        public void handle(GemMember.EventType member) {
            handleMember(member);
            setGroup((GemDimension)d_item, "evg");
        }

        /**
         * @param member
         */
        public void handle(GemMember.Period member) {
            handleMember(member);
            setGroup((GemDimension)d_item, "peg");
        }

        /**
         * @param member
         */
        public void handle(GemMember.Source member) {
            handleMember(member);
            setGroup((GemDimension)d_item, "sog");
        }

        /**
         * @param member
         */
        public void handle(GemMember.Object member) {
            handleMember(member);
            setGroup((GemDimension)d_item, "obg");
        }

        /**
         * @param member
         */
        public void handle(GemMember.Platform member) {
            handleMember(member);
            setGroup((GemDimension)d_item, "plg");
        }

        /**
         * @param member
         */
        public void handle(GemMember.Origin member) {
            handleMember(member);
            setGroup((GemDimension)d_item, "org");
        }

        /**
         * @param member
         */
        public void handle(GemMember.Target member) {
            handleMember(member);
            setGroup((GemDimension)d_item, "tag");
        }

        /**
         * Convenience routine for the log message.
         * 
         * @param table
         *            the table
         * @return the table name
         */
        public String getTableName(GemTable table) {
            if (d_tablename == null && table != null) {
                return table.getTableName();
            }
            return d_tablename;
        }
    }

    /**
     * Return the query used to retrieve the entire base table (each table
     * needs its own query).
     * 
     * Streams, events and event details only need their maximum index.
     * Members are retrieved joined with their dimension and its aspects,
     * ordered by dimension, group and aspect.
     * 
     * @param table
     *            for which a query is made.
     * @return the load query
     */
    private String getLoadQuery(GemTable table) {
        String query = null;
        if (table instanceof GemTable.Stream) {
            query = "select max(streamix) from " + table.getTableName();
        } else if (table instanceof GemTable.Event) {
            query = "select max(eventix) from " + table.getTableName();
        } else if (table instanceof GemTable.EventDetail) {
            query = "select max(eventaspectix) from " + table.getTableName();
        } else if (table instanceof GemMember && 
                !(table instanceof GemAspectMember)) {
            GemMember member = (GemMember)table;
            GemDimension dimension = (GemDimension)member.dependsOn()[1];
            // dependsOn()[0] is the group, dependsOn()[1] is the dimension

            GemAspectMember am =
                dimension.newAspectMember(new Reference(dimension), new Reference(GemTable.ASPECT));
            // The member column and the dimension columns come first, and a.name and a.value are
            // always last, which getAspectValues relies on. The order by brings each dimension's
            // rows together, grouped by group and aspect.
            query =
                "select m."
                        + getColumn(member, 0) + ", d.*, a.name, a.value from "
                        + member.getTableName() + " m right outer join "
                        + dimension.getTableName() + " d"
                        + " on m."
                        + getColumn(member, 1) + " = d." + getColumn(dimension, 0)
                        + " left outer join " + am.getTableName()
                        + " am on am."
                        + getColumn(am, 0) + " = d." + getColumn(dimension, 0)
                        + " left outer join gem_aspect a on am."
                        + getColumn(am, 1) + " = a.aspectix"
                        + " order by d." + getColumn(dimension, 0)
                        + ", m." + getColumn(member, 0) + ", a.aspectix";

        } else {
            query = "select * from " + table.getTableName();
        }

        return query;
    }

    /** Convenience routine, gets the key column name of a table. */
    private final String getColumn(GemTable table, int index) {
        GemField[] columns = table.getKeyFields();
        if (columns != null) {
            return columns[index].name();
        } else {
            // A table without its own key fields uses the first key field of the table it depends
            // on.
            return table.dependsOn()[index].getKeyFields()[0].name();
        }
    }

    /**
     * Load all tables from a GEM database into the state, and set the
     * starting index of each table to one past its maximum.
     * 
     * Tables are loaded in a fixed order, so that referenced items are
     * loaded before the items referring to them. The result column fields
     * (index!) are consistent with the column order of each table.
     * <p>
     * Meaning of parameters:
     * <ol>
     * <li>server: the connect string (without the user name and password)
     * <li>database: the owner name of the tables, the database to read from
     * <li>user: the user name to connect with
     * <li>password:
     * </ol>
     *
     * @param server the connect string
     * @param database the database to read from
     * @param user the user name to connect with
     * @param password the password
     */
    public void load(String server, String database, String user,
        String password) {
        Exception exception = null;
        // Placeholder reference for the constructors of the table prototypes.
        Reference X = new Reference(0L);
        // The order matters. Type and group tables must be loaded before the dimensions, rules and
        // members that look up their "pt", "ot", "evg" and other reference keys in d_references.
        GemTable[] tables =
            new GemTable[] { new GemTable.Aspect("name", "value"),
                new GemTable.Chunk("path", new Date(1l), new Date(2l)),
                new GemTable.EventDetail("name", "value"),
                new GemTable.ObjectType("type"), new GemTable.PlatformType("type"),
                new GemTable.Stream(X, "description"), new GemTable.SuccessClass("class"),
                new GemTable.TimeDetail("name", new Date(4l)),
                new GemTable.TimeZone("name","dst",0, false),
                new GemGroup.EventType("group"), new GemGroup.Period("group"),
                new GemGroup.Source("group"), new GemGroup.Platform("group"),
                new GemGroup.Origin("group"),
                new GemGroup.Target("group"), new GemGroup.Object("group"), 
                new GemTable.Event(new Date (5l),X, X, X, X, X, X, X, X, 1),
                new GemMeta.PolicyRule("i", "d", false, new GemGroup[0]),
                new GemMeta.AttentionRule("i", 0, "d", false, new GemGroup[0]), 
                new GemMember.EventType(X, X), 
                new GemMember.Period(X, X), 
                new GemMember.Source(X, X),
                new GemMember.Platform(X, X),
                new GemMember.Origin(X, X), 
                new GemMember.Target(X, X), 
                new GemMember.Object(X, X) };

        try {
            Rdbms rdbms = RdbmsFactory.getRdbms(server);
            rdbms.openConnection(user, password);
            rdbms.changeDatabase(database);
            // temporary references for access to members
            d_references.clear();
            d_loadedchunks.clear();
            for (int index = 0; index < tables.length; index++) {
                GemTable table = tables[index];
                String query = getLoadQuery(table);
                // Each table starts at index 1, so a table without rows begins numbering at 1
                // after the load.
                d_reference.setIndex(table, 1l);
                ResultSet results = rdbms.getResultSet(query);
                TableLoader loader = new TableLoader(results);
                GemItem previous_item = null;
                GemItem item = null;
                // A member query uses a right outer join, so a dimension without groups still
                // gives one row, with column 1 null.
                while (results.next()) {
                    table.accept(loader);
                    item = loader.addGemItem();
                    // an item spanning several rows is saved once the next
                    // item starts
                    if ( item != previous_item) {
                        loader.saveToState(previous_item);
                        previous_item = item;
                    }
                }
                // The loop saves only on change, so the last item is still pending here. For an
                // empty result set item is null and nothing is saved.
                loader.saveToState(item); // put the last one into the state
                rdbms.release(results);
                // -1 means no row set an index, such as an empty table. Then the index stays at 1,
                // as set before the query.
                if (loader.maximum() != -1) {
                    // The next index is one past the largest seen. With a maximum of 41 the table
                    // continues at 42.
                    d_reference.setIndex(item != null ? item : table, loader.maximum()+1);
                    d_log
                    .message("Loaded table "
                        + loader.getTableName(table)
                        + " from GEM database, starting index at "
                        + (loader.maximum() + 1));
                }
            }
            rdbms.closeConnection();
        } catch (Exception e) {
            exception = e;
        } finally {
            // remove all temporary references
            d_references.clear();
            // On any failure everything recovered so far is dropped and the swap file is recreated
            // empty, so no state is left half loaded when the exception is thrown.
            if (exception != null) {
                // remove all references/gemitems recovered, start clean!
                d_loadedchunks.clear();
                d_reference = new ReferenceService();
                if (d_swaplist != null) {
                    d_swaplist.finish();
                    // The SwapList constructor deletes the existing gemitems file before opening a
                    // new one.
                    d_swaplist = new SwapList(d_path, d_keylimit);
                }
                d_gemitems = new HashMap();
                d_log.printStackTrace(exception);
                throw new GemDbStateException("Could not recover state from "
                        + database + " on " + server, exception);
            }
        }

    }

    /** Items changed since the last processChanges. */
    private List d_list_of_changes =
        new ArrayList();

    /**
     * Record the change, the entire item will be saved in one update query.
     *
     * @param item the item
     */
    public void reportChange(GemItem item) {
        d_list_of_changes.add(item);
        // update item and save to current reference
        Reference reference = new Reference(item);
        // find correct key by the class of the item
        Key key = d_reference.getKey(item);
        setReference(item, key, reference);
    }

    /**
     * Build a list of "name = value" assignments joined by the infix.
     * String values are quoted and escaped.
     * 
     * @param fields
     *            the fields
     * @param infix
     *            the infix
     * @return the string
     */
    private final String sqlList(GemField[] fields, String infix) {
        if (fields == null) {
            // A null field list yields the literal X, so the statement is still built.
            return "X";
        }
        StringBuffer result = new StringBuffer();
        for (int index = 0; index < fields.length; index++) {
            GemField field = fields[index];
            result.append(field.name());
            result.append(" = ");
            switch (field.type()) {
            case 0:
                result.append(field.value());
                break;
            case 1:
                result.append("'");
                // Single quotes are doubled so that string values cannot end the SQL literal
                // early.
                result.append(field.value().replaceAll("'", "''"));
                result.append("'");
                break;
            default:
                // other field types get no value
            }
            if (index + 1 != fields.length) {
                result.append(infix);
            }
        }
        return result.toString();
    }

    /**
     * Generate a SQL update statement for the table: value fields are set,
     * key fields select the row.
     */
    String updateSQL(GemTable table) {
        StringBuffer result = new StringBuffer("update ");
        result.append(table.getTableName()).append(" set ");
        result.append(sqlList(table.getValueFields(), ", "));
        result.append(" where ");
        result.append(sqlList(table.getKeyFields(), " and "));
        return result.toString();
    }

    /**
     * Write the reported changes to the gem repository tables. A failed
     * update is logged and the next one is tried on a new connection.
     * 
     * Meaning of parameters:
     * <ol>
     * <li>server: the connect string (without the user name and password)
     * <li>database: the owner name of the tables
     * <li>user: the user name to connect with
     * <li>password:
     * </ol>
     *
     * @param server the connect string
     * @param database the owner name of the tables
     * @param user the user name to connect with
     * @param password the password
     */
    public void processChanges(String server, String database, String user,
        String password) {
        d_log
            .message("GemDbStateService: processing updates to database");
        Rdbms rdbms = null;
        for (int index = 0; index < d_list_of_changes.size(); index++) {
            GemTable table = (GemTable)d_list_of_changes.get(index);
            String update = updateSQL(table);
            try {
                if (rdbms == null) {
                    rdbms = RdbmsFactory.getRdbms(server);
                    rdbms.openConnection(user, password);
                    rdbms.changeDatabase(database);
                }
                rdbms.execute(update);
                rdbms.release(update);
                // The connection is closed only after the last change succeeds.
                if ((index + 1) == d_list_of_changes.size()) {
                    rdbms.closeConnection();
                }
            } catch (RdbmsException re) {
                d_log.error("Update  failed:" + update);
                d_log.message("Reason of failure:" + re.getMessage());
                // reconnect for the next change
                if (rdbms != null) {
                    try {
                        rdbms.closeConnection();
                    } catch (Exception e) {
                        d_log.message("Close failed:" + e.getMessage());
                    }
                }
                rdbms = null;
            }
        }
        // All reported changes are cleared, including any update that failed.
        d_list_of_changes.clear();
    }
}
