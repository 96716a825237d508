/*
 * Describes one sublog in a chunk: its id, size, record count, a subtype taken from the id, and a
 * free-form string property map. It opens the sublog's file for reading or writing, wrapping it in
 * gzip when the "compression" property is "gzipfile", and falls back to empty in-memory streams
 * when there is no file name. isBinary opens the input and tries to parse one binary line to
 * decide the format.
 */
package nl.cyrofen.cea.chunk;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;

import nl.cyrofen.util.CrmGZIPInputStream;

/**
 * representation of a sublog as contained in a chunk. 
 * This sublog may be empty. Use setProperty(<name>, <value>) to store some information of this sublog. 
 */
public class SubLog {

	/**
	 * names for known sublogs
	 */
	final static Map SUBLOGTYPES = new HashMap();
	static {
		// Keys are full dotted object ids of sublog types, mapped to display names.
		SUBLOGTYPES.put("5.4.3.2.1.0.0.1", "Generic");
		SUBLOGTYPES.put("5.4.3.2.1.0.1.1", "WTMP");
		SUBLOGTYPES.put("5.4.3.2.1.0.1.2", "Failed Logins");
		SUBLOGTYPES.put("5.4.3.2.1.0.1.3", "Audit Log");
		SUBLOGTYPES.put("5.4.3.2.1.0.3.1", "SMF");
		SUBLOGTYPES.put("5.4.3.2.1.0.2.1", "Security Log");
	}
	
	Map namval;
	String d_filename;
	String d_name = null;
	Object d_parent;
	int d_size;
	int d_reccount;
	int d_subtype;
	ObjValItem d_id;
	static Properties s_sublognames = null;

	public SubLog(Object parent, String filename, int size, int reccount, ObjValItem id) {
		d_parent = parent;
		d_size = size;
		d_reccount = reccount;
		d_id = id;
		// The subtype ends up as the last part of the dotted id; an id with no parts leaves it 0.
		Enumeration e = d_id.objidElements();
		while(e.hasMoreElements()) 
			d_subtype = Integer.parseInt(e.nextElement().toString()); 
		
		if(filename != null) {
			d_filename = filename.trim();
			// Replaces the last character of the trimmed name with the subtype, so "log0" with
			// subtype 12 becomes "log12".
			d_filename = new StringBuffer().append(d_filename.substring(0, d_filename.length() - 1)).append(d_subtype).toString();
		}
		namval = new HashMap();
	}

	public ObjValItem id() {
		return d_id;
	}

	public int subtype() {
		return d_subtype;
	}
	
	public int size() {
		return d_size;
	}

	public int recordCount() {
		return d_reccount;
	}

	/**
	 * A null value is stored as the empty string, so getProperty returns null only for absent
	 * names.
	 */
	public void setProperty(String name, String value) {
		if(value == null)
			namval.put(name, "");
		else
			namval.put(name, value);
	}

	public String getProperty(String name) {
		return (String)namval.get(name);
	}

	public void delProperty(String name) {
		namval.remove(name);
	}

	public Map properties() {
		return namval;
	}

	/**
	 * Gzip input gets a 4096-byte buffer and every file stream a 65536-byte buffered wrapper. Any
	 * failure while opening is printed and null is returned.
	 */
	public InputStream openInputStream() {  
		if(filename() != null) {
			InputStream stream = null;
			InputStream rawstream = null;
			String compresstype = getProperty("compression");
			try {
				rawstream = new FileInputStream(filename());
				if(compresstype != null && compresstype.equals("gzipfile"))
					stream = new CrmGZIPInputStream(rawstream,4096);
				else
					stream = rawstream;
				stream = new BufferedInputStream(stream, 65536);
			} catch(Exception e) {
				e.printStackTrace();
			}
			return stream;
		} else {
			byte b[] = new byte[0];
			return new ByteArrayInputStream(b);
		}
	}

	//note that we ignore compression if the filename == null
	public OutputStream openOutputStream() {
		// Failure to open becomes a RuntimeException; without a filename the returned in-memory
		// stream is not kept by this object, so its data is lost.
		if(filename() != null) {
			OutputStream stream = null;
			OutputStream rawstream = null;
			String compresstype = getProperty("compression");
			try {
				rawstream = new FileOutputStream(filename());
				if(compresstype != null && compresstype.equals("gzipfile")) 
					stream = new GZIPOutputStream(rawstream);
				else
					stream = rawstream;
			return stream;
			} catch (java.io.IOException e) {
				throw new RuntimeException("could not open sublog " + filename() + "for writing");
			}
		}
		return new ByteArrayOutputStream();
	}

	/**
	 * tests if the sublog file is binary
	 */
	public boolean isBinary() {
		// Any exception or token error while opening or parsing the first binary line means not
		// binary; the stream is closed in every case.
		ChunkParser parser;
		InputStream in = null;
		try {
			 in = openInputStream();
			 parser = new ChunkParser(in);
			try {
				parser.objBinLine();
			} catch (Exception e) {
				// there is no line to parse
				return false;
			} catch (TokenMgrError e) {
				// parser gives error, not a valid cbl stream
				return false;
			}
		} catch (Exception e) {
			// there is no line to parse
			return false;
		} finally {
			if(in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		return true;
	}

	public String filename() {
		return d_filename;
	}

	public Object getParent() {
		return d_parent;
	}
}
