package nl.cyrofen.cea.gensub.scanning;

/**
 * Implementation of the {@link Source} interface for services processing files
 * with fixed and variable-length fields in them. E.g. TANDEM EDIT files / EXPAND files.
 * Supports blocks files, rather than records.
 * 
 *
 */
public class TandemBlockSource extends BinarySource
{
	/**
	 * Records never straddle a 4096-byte block; remaining space in a block is marked by a zero
	 * length.
	 */
	private static final int BLOCK = 4096;
	
	protected Object fetchLine()
	{
		d_bp = 0;
		if ( readBytes( d_fixedlength ) < d_fixedlength )
			return null;

		int length = decodeLength( d_buffer, d_lengthoffset, d_lengthsize );
		// a zero length ends the current block: skip to the first record of the next block
		if ( length == 0 ) {
			d_bp = 0;
			// Skips to the next block boundary plus d_skipbytes; for example, with 5000 bytes read
			// this skips 3192 + d_skipbytes.
			int bytes_to_skip = BLOCK - d_totalbytesread % BLOCK + d_skipbytes ;
			readBytes(bytes_to_skip ) ;
			d_bp = 0;
			readBytes( d_fixedlength );
			length = decodeLength( d_buffer, d_lengthoffset, d_lengthsize );
		} 
		// A length shorter than the fixed header, or a short read, ends the source.
		if ( length >= d_fixedlength && readBytes( length - d_fixedlength ) >= (length - d_fixedlength) ) {
			d_filebyteindex += length;
			byte[] record = new byte[length];
			System.arraycopy( d_buffer, 0, record, 0, length );
			return record;
		} else {
			return null;
		}
	}

}
