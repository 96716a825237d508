/*
 * A Source with no data: it never has a next line, fetchLine yields null, every match or skip
 * returns FAIL, and each setSource overload and close does nothing.
 */
package nl.cyrofen.cea.gensub.scanning;

import java.io.InputStream;
import java.io.Reader;

import nl.cyrofen.cea.gensub.matching.PlatformEvent;

/**
 * Source without any data: it never yields a line and every match fails.
 *
 */
public class NullSource extends AbstractSource
{
	/**
	 * The only result the match methods give; ScanningServiceImpl treats only 0 as a match.
	 */
	public static final int FAIL = -1;
	
	public NullSource()
	{
		d_nextline = null;
	}
	
	public boolean hasNext()
	{
		return false;
	}

	public Object fetchLine()
	{
		return null;
	}

	public int matchNext( PlatformEvent pe )
	{
		return FAIL;
	}

	public int skipNext( PlatformEvent pe )
	{
		return FAIL;
	}

	public int matchNextGreedy( PlatformEvent pe )
	{
		return FAIL;
	}

	/**
	 * Returns 1, so a caller that counts records as line count minus one, as ScanningServiceImpl
	 * does, sees zero.
	 */
	public int getLineCount()
	{
		return 1;
	}

	public void close()
	{
	}

	public void setSource( String source )
	{
	}

	public void setSource( InputStream source )
	{
	}

	public void setSource( Reader source )
	{
	}

	public void setSource( InputStream source, String encoding )
	{
	}

	public void setSource( String source, String encoding )
	{
	}
}
