package nl.cyrofen.gem2beat;

/**
 * A dimension of the GEM model. Its name makes the table and column names: gem_&lt;name&gt;member,
 * gem_&lt;name&gt;group and gem_event.&lt;name&gt;ix in a GEM database; g2b_&lt;name&gt;group,
 * g2b_&lt;name&gt;combo, g2b_&lt;name&gt;c2g and the &lt;name&gt;comboix columns of the fact tables in a g2b
 * database. All dimensions are explicit: each has its member and group tables in the GEM database.
 */
public class Dimension
{
    /**
     * The position sets each dimension's number, 0 to 6, which indexes Event keys and the combo
     * index arrays. Reordering renumbers every dimension.
     */
    private static final String[] NAMES = {
        "period", "object", "eventtype", "source", "platform", "target", "origin"
    };

    private final int d_nr;

    /**
     * @param nr Number of the dimension, 0 to getDimensionCount()-1.
     * @param storage Storage the dimension is read from; not kept.
     */
    public Dimension(int nr, GemStorage storage)
    {
        d_nr = nr;
    }

    public static int getDimensionCount()
    {
        return NAMES.length;
    }

    /**
     * Equal to getDimensionCount because every dimension is explicit; Event sizes its keys by this
     * count.
     */
    public static int getExplicitDimensionCount()
    {
        return NAMES.length;
    }

    public static String getDimensionName(int nr)
    {
        return NAMES[nr];
    }

    public int getNr()
    {
        return d_nr;
    }

    public String getName()
    {
        return NAMES[d_nr];
    }
}
