package nl.cyrofen.cea.gensub.scanning;

import nl.cyrofen.util.Table;

/**
 * Interface to be supported for sources providing a table.
 * 
 *
 */

public interface TableSource extends Source
{
	/**
	 * Retrieve the table provided by this source.
	 * 
	 * @return the table
	 * 
	 * @throws ScanningException
	 */
	public Table getTable() throws ScanningException;
}
