package nl.cyrofen.cea.gensub.scanning;

import java.io.InputStream;
import java.io.Reader;
import java.util.Date;

/**
 * Interface to be supported as source of interpreted data.
 *
 */
public interface Source
{
	/**
	 * Set the sub log type.
	 * @param subtype	Sub log type.
	 */
	public void setSubLogType( int subtype );
	
	/**
	 * Get the sub log type.
	 * @return Sub log type.
	 */
	public int getSubLogType();
	
	/**
	 * Identification of the scanning type.
	 *
	 * @param service
	 *            Scanning type identifier.
	 */
	public void setScanningType( String service );

	public String getScanningType();

	/**
	 * The scanner is the worker-object that will actually process the messages delivered to the {@link Source}.
	 * 
	 * @param value
	 *            Scanner to be used.
	 */
	public void setScanner( Scanner value );

	/**
	 * Set the source. This method is to be invoked before processing is started.
	 * 
	 * @param source
	 */
	public void setSource( String source );

	public void setSource( InputStream source );

	public void setSource( String source, String encoding );

	public void setSource( InputStream source, String encoding );

	public void setSource( Reader source );

	/**
	 * Get the scanner for this source.
	 * 
	 * @return the scanner 
	 */
	public Scanner getScanner();

	public Date getStartTime();
	public void setStartTime(Date startTime);


	/**
	 * Set associated ScanningService.
	 * 
	 * @param service
	 */
	public void setScanningService( ScanningService service );
	
	/**
	 * Name used for the sublogname property and as the table name registered with the
	 * TableManager.
	 */
	public String subLogName();
	
}
