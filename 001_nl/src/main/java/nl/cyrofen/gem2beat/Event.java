package nl.cyrofen.gem2beat;

import java.util.Date;

/**
 * One GEM event as the aggregation reads it: index, time, count, the member index per dimension,
 * and the failure, not-policy and severity columns.
 */
public class Event
{
    private int d_index;
    private Date d_timestamp;
    private int d_count;
    private int d_platformIndex;
    /**
     * Indexed by dimension number; a number outside 0 to count-1 throws
     * ArrayIndexOutOfBoundsException.
     */
    private final Integer[] d_keys = new Integer[Dimension.getExplicitDimensionCount()];
    private int d_failure;
    private int d_notPolicy;
    private int d_severity;

    public int getIndex() { return d_index; }
    public void setIndex(int index) { d_index = index; }

    public Date getTimestamp() { return d_timestamp; }
    public void setTimestamp(Date timestamp) { d_timestamp = timestamp; }

    public int getCount() { return d_count; }
    public void setCount(int count) { d_count = count; }

    /**
     * Read only by toString.
     */
    public void setPlatformIndex(int platformIndex) { d_platformIndex = platformIndex; }

    /** The member index of the event in the dimension. */
    public Integer getKey(int dimension) { return d_keys[dimension]; }
    /**
     * getKey returns null for a dimension until this is called for it.
     */
    public void setKey(int dimension, Integer ix) { d_keys[dimension] = ix; }

    public int getFailure() { return d_failure; }
    public void setFailure(int failure) { d_failure = failure; }

    public int getNotPolicy() { return d_notPolicy; }
    public void setNotPolicy(int notPolicy) { d_notPolicy = notPolicy; }

    public int getSeverity() { return d_severity; }
    public void setSeverity(int severity) { d_severity = severity; }

    public String toString()
    {
        return "event " + d_index + " at " + d_timestamp + " platform " + d_platformIndex;
    }
}
