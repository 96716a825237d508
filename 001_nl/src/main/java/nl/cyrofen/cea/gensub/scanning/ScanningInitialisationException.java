package nl.cyrofen.cea.gensub.scanning;

/**
 * An exception indicating that an error occurred while initialising a processor.
 * The processor could for instance be missing.
 */

public class ScanningInitialisationException extends RuntimeException
{
	public ScanningInitialisationException()
	{
		super();
	}

	/**
	 * Unchecked; thrown from factory methods and setSource when a source or scanner cannot be
	 * built.
	 */
	public ScanningInitialisationException( String message )
	{
		super( message );
	}

	public ScanningInitialisationException( String message, Throwable cause )
	{
		super( message, cause );
	}

	public ScanningInitialisationException( Throwable cause )
	{
		super( cause );
	}
}
