/*
 * Unchecked exception for failures while reading a source, such as parse errors; each constructor
 * passes straight to RuntimeException.
 */
package nl.cyrofen.cea.gensub.scanning;

public class ScanningException extends RuntimeException
{
	public ScanningException()
	{
		super();
	}

	public ScanningException( String message )
	{
		super( message );
	}

	public ScanningException( Throwable cause )
	{
		super( cause );
	}

	public ScanningException( String message, Throwable cause )
	{
		super( message, cause );
	}
}
