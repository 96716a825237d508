package nl.cyrofen.gem2beat;

import java.util.List;

/**
 * What the aggregation run reads from a GEM database and writes to its g2b database.
 */
public interface GemStorage
{
    /** Opens the events of the chunks not yet processed. */
    public void openNewEvents() throws BeatException;

    /** @return The next event, or null when there are no more. */
    public Event getNextEvent() throws BeatException;

    /** @return The groups of the member whose index is the one parameter in p. */
    public Group[] getGroupsForDimension(int d, List p) throws BeatException;

    /**
     * Whether the event with this index is flagged for attention; the flag is part of the fact
     * key.
     */
    public boolean isAttention(int eventIndex) throws BeatException;

    /**
     * For each dimension Engine calls open, then getNext until null (or -1 for combos), then
     * close, first for groups and then for combos.
     */
    public void openGroups(Dimension d) throws BeatException;

    /** @return The next group name, or null when there are no more. */
    public String getNextGroupName(Dimension d) throws BeatException;

    public void closeGroups(Dimension d) throws BeatException;

    public void putGroup(Dimension d, Group g) throws BeatException;

    public void openCombos(Dimension d) throws BeatException;

    /** @return The next combo index, or -1 when there are no more. */
    public int getNextComboIndex(Dimension d) throws BeatException;

    public void closeCombos(Dimension d) throws BeatException;

    /**
     * The groups of the combo with index c, from which Engine rebuilds its sorted name.
     */
    public Group[] getComboGroups(Dimension d, int c) throws BeatException;

    /** @return The index of the new combo. */
    public int putCombo(Dimension dim, Group[] grpNames, String combName) throws BeatException;

    /** Empties the fact tables. */
    public void flushFacts() throws BeatException;

    /** Prepares the session for putFacts. */
    public void prepare() throws BeatException;

    /** Adds the fact to the fact tables under the combo index of each dimension. */
    public void putFacts(Fact fact, int[] combo) throws BeatException;

    /**
     * Engine uses status (1 running, 0 ready, 3 failed, 9 taken by consolidation) and offset.
     */
    public void setProperty(String p, int i) throws BeatException;

    /** @return The property, or -1 when it is not set. */
    public int getProperty(String p) throws BeatException;

    public void close() throws BeatException;
}
