package nl.cyrofen.gem2beat;

/**
 * The names a GEM storage works on: the GEM database read, the g2b database written, and the
 * server name found in the GEM database.
 */
public abstract class AbstractGemStorage
{
    protected String d_gemDBName;
    protected String d_g2bDBName;
    protected String d_strCeAServer;

    /**
     * Returns null until a subclass sets the name, since the field is not set here.
     */
    public String getG2bDBName()
    {
        return d_g2bDBName;
    }
}
