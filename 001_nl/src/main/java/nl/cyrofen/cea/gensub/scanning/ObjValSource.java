/*
 * Reads records from a binary chunk stream, which is wrapped in a character reader with the
 * requested encoding and parsed by ChunkParser. Each parsed entry yields its second element as the
 * line. The string and stream setSource overloads default to US-ASCII, build the parser and
 * pre-fetch the first line into d_nextline, counting it, so hasNext can answer before any match.
 * close releases the chunk stream, or the file stream when no parser was built.
 */
package nl.cyrofen.cea.gensub.scanning;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.List;

import nl.cyrofen.cea.chunk.BinaryChunkStream;
import nl.cyrofen.cea.chunk.ChunkParser;
import nl.cyrofen.cea.chunk.ParseException;
import nl.cyrofen.cea.logging.MainLogger;

/**
 * Log source reading object/value lines from a binary chunk stream.
 *
 */
public class ObjValSource extends AbstractSource implements LogSource
{
	ChunkParser d_parser;

	protected Object fetchLine()
	{
		List entry;
		try {
			entry = d_parser.objBinLine();
		}
		catch ( ParseException pe ) {
			d_log.printStackTrace( pe );
			throw new ScanningException( "error reading " + d_source );
		}
		// Null from the parser ends the data; otherwise the entry's element at index 1 is itself a
		// list, and that inner list is the line.
		if ( entry != null ) {
			return (List)entry.get(1 );
		} else {
			return null;
		}
	}

	public void setSource( String source )
	{
		setSource( source, "US-ASCII" );
	}

	BinaryChunkStream d_bs = null;
	private ChunkParser getChunkParser( InputStream is, String encoding )
	{
		try {
			d_bs = new BinaryChunkStream( is );
			return  new ChunkParser( new InputStreamReader( d_bs, encoding ) );
		}
		catch ( UnsupportedEncodingException uee ) {
			throw new ScanningInitialisationException( "Encoding " + encoding + "not supported:" + uee );
		}
	}

	FileInputStream d_fis = null;
	
	public void setSource( String source, String encoding )
	{
		try {
			d_fis = new FileInputStream( source );
			// An empty file builds no parser and leaves no next line, so close then closes the
			// file stream directly.
			if ( d_fis.available() > 0 ) {
				d_parser = getChunkParser( d_fis, encoding );
				d_nextline = fetchLine();
				d_linecount++;
			} else {
				d_nextline = null;
			}
		}
		catch ( IOException ioe ) {
			d_log.printStackTrace( ioe );
			throw new ScanningInitialisationException( "could not open " + source );
		}
	}
	
	Object d_source;
	
	public void setSource( InputStream source )
	{
		setSource( source, "US-ASCII" );
	}
	
	public void close()
	{
		try {
			if ( d_bs != null ) {
				d_bs.close();
			} else {
				d_fis.close();
			}
			d_parser = null;
		}
		catch ( IOException ioe ) {
			MainLogger.error( "Could not close ObjValSource:" + ioe );
		}
	}

	public void setSource( InputStream source, String encoding )
	{
		d_source = source;
		d_parser = getChunkParser( source, encoding );
		d_nextline = fetchLine();
		d_linecount++;
	}
}
