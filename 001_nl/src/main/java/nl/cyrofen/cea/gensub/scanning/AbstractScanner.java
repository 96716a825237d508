/*
 * Keeps four display flags and two record counters for Scanner implementations to reuse. The flags
 * are plain get/set pairs that act on nothing in this class. Subclasses raise the protected
 * counters directly, and clearCounters resets both together.
 */
package nl.cyrofen.cea.gensub.scanning;

/**
 * Abstract implementation of {@link Scanner} for reuse scanner implementations.
 */
public abstract class AbstractScanner implements Scanner {
    
    /**
     * All four flags start false, so a scanner shows nothing per record or as statistics until a
     * setter turns the matching flag on.
     */
    private boolean d_showEachDropped = false;
    
    private boolean d_showEachFiltered = false;
    
    private boolean d_showDroppedStat = false;
    
    private boolean d_showFilteredStat = false;

    /**
     * This counter and the filtered one below are protected so subclasses can increment them in
     * place; this class itself only reads and resets them.
     */
    protected int d_droppedRecordsCount = 0;
    
    protected int d_filteredRecordsCount = 0;

    /*
     * (non-Javadoc)
     * 
     * @see nl.cyrofen.cea.gensub.scanning.Scanner#getShowEachDropped()
     */
    public boolean getShowEachDropped() {
        return d_showEachDropped;
    }

    /*
     * (non-Javadoc)
     * 
     * @see nl.cyrofen.cea.gensub.scanning.Scanner#getShowEachFiltered()
     */
    public boolean getShowEachFiltered() {
        return d_showEachFiltered;
    }

    /*
     * (non-Javadoc)
     * 
     * @see nl.cyrofen.cea.gensub.scanning.Scanner#getShowDroppedStat()
     */
    public boolean getShowDroppedStat() {
        return d_showDroppedStat;
    }

    /*
     * (non-Javadoc)
     * 
     * @see nl.cyrofen.cea.gensub.scanning.Scanner#getShowFilteredStat()
     */
    public boolean getShowFilteredStat() {
        return d_showFilteredStat;
    }

    /*
     * (non-Javadoc)
     * 
     * @see nl.cyrofen.cea.gensub.scanning.Scanner#setShowEachDropped(boolean)
     */
    public void setShowEachDropped(boolean bShow) {
        d_showEachDropped = bShow;
    }

    /*
     * (non-Javadoc)
     * 
     * @see nl.cyrofen.cea.gensub.scanning.Scanner#setShowEachFiltered(boolean)
     */
    public void setShowEachFiltered(boolean bShow) {
        d_showEachFiltered = bShow;
    }

    /*
     * (non-Javadoc)
     * 
     * @see nl.cyrofen.cea.gensub.scanning.Scanner#setShowDroppedStat(boolean)
     */
    public void setShowDroppedStat(boolean bShow) {
        d_showDroppedStat = bShow;
    }

    /*
     * (non-Javadoc)
     * 
     * @see nl.cyrofen.cea.gensub.scanning.Scanner#setShowFilteredStat(boolean)
     */
    public void setShowFilteredStat(boolean bShow) {
        d_showFilteredStat = bShow;
    }

    /*
     * (non-Javadoc)
     * 
     * @see nl.cyrofen.cea.gensub.scanning.Scanner#getDroppedRecordsCount()
     */
    public int getDroppedRecordsCount() {
        // Gives the count since the scanner was created or since the last clearCounters call,
        // whichever came later.
        return d_droppedRecordsCount;
    }

    /*
     * (non-Javadoc)
     * 
     * @see nl.cyrofen.cea.gensub.scanning.Scanner#getFilteredRecordsCount()
     */
    public int getFilteredRecordsCount() {
        return d_filteredRecordsCount;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see nl.cyrofen.cea.gensub.scanning.Scanner#clearCounters()
     */
    public void clearCounters() {
        // Both counters are zeroed in the same call so dropped and filtered totals always cover
        // the same span; the display flags keep their values.
        d_droppedRecordsCount = 0;
        d_filteredRecordsCount = 0;
    }
}
