package nl.cyrofen.gem2beat;

/**
 * A group of a dimension, known by its name.
 */
public class Group
{
    /**
     * A group is known by its name alone: combo names and Engine's set of known groups compare
     * names only.
     */
    private final String d_name;

    public Group(String name)
    {
        d_name = name;
    }

    public String getName()
    {
        return d_name;
    }
}
