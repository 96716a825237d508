package nl.cyrofen.beat;

import nl.cyrofen.gem2beat.Combo;
import nl.cyrofen.gem2beat.TranslGroup;

/**
 * A combo with its index in the aggregation database (g2b) and in the consolidation database
 * (beat); both start at -1, not known.
 */
public class TranslCombo extends Combo
{
    /**
     * Neither setter checks its value, so -1 only means unknown while the caller keeps to that
     * rule.
     */
    private int d_g2bIndex = -1;
    private int d_beatIndex = -1;

    /**
     * The order of the groups does not matter for lookups through Cache.
     */
    public TranslCombo(TranslGroup[] groups)
    {
        super(groups);
    }

    public int getG2bIndex()
    {
        return d_g2bIndex;
    }

    public void setG2bIndex(int g2bIndex)
    {
        d_g2bIndex = g2bIndex;
    }

    public int getBeatIndex()
    {
        return d_beatIndex;
    }

    public void setBeatIndex(int beatIndex)
    {
        d_beatIndex = beatIndex;
    }
}
