package nl.cyrofen.cea.gensub.generating.model;

/**
 * The configuration store could not be read. Unchecked, so a proxy's constructor or getGslName
 * can pass it on without declaring it.
 */
public class CSPException extends RuntimeException
{
  public CSPException(Throwable cause)
  {
    // Only the cause is kept; the message is taken from the cause.
    super(cause);
  }
}
