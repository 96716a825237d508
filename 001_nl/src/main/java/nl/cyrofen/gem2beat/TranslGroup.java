package nl.cyrofen.gem2beat;

/**
 * A group with its index in an aggregation database (g2b) and in the consolidation database
 * (beat); -1 where it is not known.
 */
public class TranslGroup extends Group
{
    private int d_g2bIndex;
    private int d_beatIndex;

    public TranslGroup(String name, int g2bIndex, int beatIndex)
    {
        super(name);
        d_g2bIndex = g2bIndex;
        d_beatIndex = beatIndex;
    }

    /**
     * Swaps the two indexes, for a group read as (name, -1, index) from an aggregation database.
     */
    public void swapIndex()
    {
        // Calling it twice restores the original order; after one call, (name, -1, 5) holds g2b
        // index 5 and beat index -1.
        int ix = d_g2bIndex;
        d_g2bIndex = d_beatIndex;
        d_beatIndex = ix;
    }

    public void setBeatIndex(int beatIndex)
    {
        d_beatIndex = beatIndex;
    }
}
