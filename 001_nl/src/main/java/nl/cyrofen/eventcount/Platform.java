package nl.cyrofen.eventcount;

/**
 * A platform by name and platform type name, the key of the platformtime table.
 */
public class Platform
{
    private final String d_name;
    private final String d_type;

    public Platform(String name, String type)
    {
        d_name = name;
        d_type = type;
    }

    public String getName()
    {
        return d_name;
    }

    public String getType()
    {
        return d_type;
    }

    /**
     * Shows name and type, e.g. a platform host1 of type unix prints as "host1 (unix)".
     */
    public String toString()
    {
        return d_name + " (" + d_type + ")";
    }
}
