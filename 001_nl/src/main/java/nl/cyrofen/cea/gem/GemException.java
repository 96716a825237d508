/*
 * Checked exception carrying a message, thrown by the GEM model classes.
 */
package nl.cyrofen.cea.gem;

public class GemException extends Exception
{
    public GemException(String str)
    {
        super(str);
    }
}
