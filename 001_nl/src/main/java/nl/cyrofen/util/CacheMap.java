package nl.cyrofen.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache map can be used as an LRU cache. Based on an access ordered LinkedHashMap. 
 */
public class CacheMap extends LinkedHashMap {

    /**
     * The default constructor uses 10 * 100 = 1000 as the initial capacity.
     */
    static final int INITIAL_RATIO = 10;

    static final int DEFAULT_MAX = 10000;
    
    static final float DEFAULT_LOADFACTOR = 0.75f;
    
    int maxEntries;
    
    protected boolean removeEldestEntry(Map.Entry eldest) {
        // Runs after each insert, so the map never holds more than maxEntries entries. A
        // maxEntries of 0 or less removes every new entry.
        return size() > maxEntries;
    }

    public CacheMap() {
        this(INITIAL_RATIO * 100, DEFAULT_MAX);
    }
    
    /**
     * @param initialCapacity - initial capacity
     * @param maxCapacity - maximum capacity
     */
    public CacheMap(int initialCapacity, int maxCapacity) {
        this(initialCapacity, maxCapacity, DEFAULT_LOADFACTOR);
    }

    /**
     * @param initialCapacity - initial capacity
     * @param maxCapacity - maximum capacity
     * @param loadFactor - load factor
     */
    public CacheMap(int initialCapacity, int maxCapacity, float loadFactor) {
        // The true argument gives access order, so get() also moves an entry to the end. The
        // eldest entry is then the least recently used.
        super(initialCapacity, loadFactor, true);
        this.maxEntries = maxCapacity;
    }

}
