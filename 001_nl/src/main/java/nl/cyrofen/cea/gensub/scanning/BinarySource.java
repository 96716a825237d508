/*
 * Reads a binary stream as a series of length-prefixed records and returns each record as its own
 * byte[] copy. setScanner loads the record layout from the scanner's table: fixed header size,
 * length field, endianness, leading bytes to skip and optional timestamp and record-type checks.
 * setSource then skips the preamble and prefetches the first record. fetchLine reads the fixed
 * header into d_buffer at index 0. When checks are enabled, findNextHeader slides byte by byte
 * until the header fields are acceptable. fetchLine then decodes the length and reads the rest of
 * the record. d_buffer, d_bp and the byte counters are shared by every reading method.
 */
package nl.cyrofen.cea.gensub.scanning;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import nl.cyrofen.cea.logging.MainLogger;
import nl.cyrofen.util.Table;
import nl.cyrofen.util.TableManager;

/**
 * The Binary Source for the Scanner:
 * Provides ca_objects of type byte[]
 */
public class BinarySource
	extends AbstractSource
	implements LogSource {

	/**
	 * Stream every read goes through; created in setSource and closed by close.
	 */
	BufferedInputStream reader;

	/**
	 * Set the file to read, using default encoding (US_ASCII).
	 */

	public void setSource(String source) {
		setSource(source,"US-ASCII");
	}

	/**
	 * Set the file to read, using this encoding.
	 */

	public void setSource(String source, String encoding) {

		try {
			// Any IOException while opening the file, including a missing file, becomes a
			// ScanningInitialisationException.
			setSource(new FileInputStream(source), encoding);
		} catch (IOException ioe) {
			d_log.printStackTrace(ioe);
			throw new ScanningInitialisationException("Error opening chunk log"+source+":"+ioe);
		}
	}

	/**
	 * Use this InputStream as input, using default encoding (US_ASCII).
	 */

	public void setSource(InputStream source) {
		setSource(source,"US-ASCII");
	}

	/**
	 * Use this InputStream as input, with this encoding.
	 */

	public void setSource(InputStream source, String encoding) {

		d_linecount = 0;
		d_bp = 0;
		reader = new BufferedInputStream(source);
		// The preamble is read into d_buffer from index 0; with skipbytes 0 this reads nothing and
		// returns 0, so it passes.
		if (readBytes(d_skipbytes) < d_skipbytes) {
			throw new ScanningInitialisationException("unexpected end of file");
		}

		// The preamble can hold a length field. For example, with skipbytes 8, offset 4, size 4
		// and a decoded value of 16, a further 16 bytes are consumed before the first record.
		if (d_skipbytes_size > 0) {
			int length = decodeLength(d_buffer, d_skipbytes_offset,d_skipbytes_size);

			if (readBytes(length) < length) {
				throw new ScanningInitialisationException("unexpected end of file");
			}
		}

		// The write position is reset so the first record overwrites the preamble bytes at the
		// start of d_buffer.
		d_bp = 0;
		d_nextline = fetchLine();
		d_linecount++;
	}

	public void close() {
		try {
	        reader.close();
        } catch (IOException ioe) {
        	MainLogger.error("Could not close BinarySource "+ioe);
        }
	}

	/**
	 * Every record starts with a d_fixedlength-byte header; its length field sits at
	 * d_lengthoffset and is d_lengthsize bytes long.
	 */
	int d_fixedlength = 4;
	int d_lengthoffset = 0;
	int d_lengthsize = 4;

	int d_skipbytes = 0;

	/**
	 * Added to the decoded length: a field value of 20 with base 4 gives a 24-byte record.
	 */
	int d_length_base = 0;

	/**
	 * A size of 0 means the preamble holds no length field.
	 */
	int d_skipbytes_size = 0;
	int d_skipbytes_offset = 0;

	public static final int LITTLE_ENDIAN = 1;
	public static final int BIG_ENDIAN = 2;
	/**
	 * Stays 0 until setScanner sets it; decodeLong treats any value other than LITTLE_ENDIAN as
	 * big endian.
	 */
	int d_endianness;

	/**
	 * An offset of -1 disables timestamp checking; UNSET means no timestamp has been accepted yet,
	 * so the first timestamp seen is always valid.
	 */
	public static final int DEF_TIMEOFFSET = -1;
	public static final int DEF_TIMESIZE = 4;
	public static final double DEF_TIMEDIVIDER = 1;
	public static final double DEF_MAXTIMEDIFF = 2500000;
	public static final int UNSET = -2;
	public static final byte BYTE_SIZE = 8;

	int d_timeOffset = DEF_TIMEOFFSET;
	int d_timeSize = DEF_TIMESIZE;
	double d_timeDivider = DEF_TIMEDIVIDER;
	double d_maxTimeDiff = DEF_MAXTIMEDIFF;
	boolean d_enableTimestampChecking = false;
	long d_lastGoodTimestamp = UNSET;

	/**
	 * The offset and value defaults of -1 keep record-type checking disabled, because
	 * recordTypeCheckingEnabled needs a non-negative offset and minimum.
	 */
	public static final int DEF_RTOFFSET = -1;
	public static final int DEF_RTSIZE = 2;
	public static final int DEF_RTVAL = -1;
	public static final int MAX_RTSIZE = 4;

	boolean d_enableRecordTypeChecking = false;
	int d_recordTypeOffset = DEF_RTOFFSET;
	int d_recordTypeSize = DEF_RTSIZE;
	long d_minRecordTypeVal = DEF_RTVAL, d_maxRecordTypeVal = DEF_RTVAL;
	long d_lastGoodRecordTypeVal = DEF_RTVAL;

	public void setScanner(Scanner scanner) {
		super.setScanner(scanner);
		// The layout table is looked up by "BinarySource" plus the scanner's hash code; if none
		// exists, initialisation fails.
		Table table = TableManager.getTableManager().getTable("BinarySource"+scanner.hashCode());
		if (table != null) {
			String integer_encoding;
			String skipbytes_offset;
			String skipbytes_size;
			try {
				// skipbytes has no default here. Any exception while parsing these entries is
				// reported as a single ScanningInitialisationException that includes the table.
				d_fixedlength = Integer.parseInt((String)table.lookup("name", "fixedlength", "value", "4"));
				d_lengthoffset = Integer.parseInt((String)table.lookup("name", "lengthoffset", "value", "0"));
				d_lengthsize = Integer.parseInt((String)table.lookup("name", "lengthsize", "value", "4"));
				integer_encoding = (String)table.lookup("name", "integer_encoding", "value");
				d_skipbytes = Integer.parseInt((String)table.lookup("name", "skipbytes", "value"));
				skipbytes_offset = (String)table.lookup("name", "skipbytesoffset", "value");
				skipbytes_size = (String)table.lookup("name", "skipbytessize", "value");
				d_length_base = Integer.parseInt((String)table.lookup("name", "lengthbase", "value", "0"));

				setTimestampCheckingVars(table);
				setRecordTypeCheckingVars(table);

			} catch (Exception e) {
				throw new ScanningInitialisationException(
					"Table for BinarySource contains errors:\n" +
					table
				);
			}

			// decodeLength returns an int, so length fields wider than 4 bytes are refused.
			if (d_lengthsize > 4) {
				throw new ScanningInitialisationException(
					"Size of lengthfields larger than 4 bytes not supported:"+d_lengthsize);
			}

			// Only these two spellings are accepted; an absent entry falls through to little
			// endian below.
			if (integer_encoding != null &&
				(! (  integer_encoding.equals("big endian") ||
				  integer_encoding.equals("little endian") )
				)
			) {
				throw new ScanningInitialisationException(
					"BinarySource "+integer_encoding+
					"integer encoding not supported:"
				);
			}

			if ("big endian".equals(integer_encoding)) {
				d_endianness = BIG_ENDIAN;
			} else {
				d_endianness = LITTLE_ENDIAN;
			}

			// skipbytesoffset and skipbytessize must be given together or not at all.
			if (   (skipbytes_offset != null && skipbytes_size == null)
				|| (skipbytes_offset == null && skipbytes_size != null)
			) {
				throw new ScanningInitialisationException("BinarySource "+
					"both offset and size should be specified for skipbytes");
			}

			if (skipbytes_offset != null && skipbytes_size != null) {
				d_skipbytes_offset = Integer.parseInt(skipbytes_offset);
				d_skipbytes_size = Integer.parseInt(skipbytes_size);
			}

			// These checks run after d_fixedlength is known, because both fields must lie inside
			// the header.
			checkTimestampCheckingVars();
			checkRecordTypeCheckingVars();

		} else {
			throw new ScanningInitialisationException(
				"Scanner hasn't defined recordlayout for BinarySource");
		}
	}

	/**
	 * d_buffer holds the current record from index 0 and d_bp is the next write index.
	 * d_totalbytesread counts every byte read from the stream. d_filebyteindex sums the lengths of
	 * the records returned.
	 */
	protected int d_buffersize = 256;
	protected byte[] d_buffer = new byte[d_buffersize];
	protected int d_bp  = 0;
	protected int d_totalbytesread = 0;
	protected int d_filebyteindex = 0;

	/**
	 * Appends up to amount bytes at d_bp, looping because a single read may return fewer bytes. It
	 * returns the number read, or -1 if the stream ended before any byte. Callers treat any result
	 * below amount as end of input.
	 */
	protected int readBytes(int amount) {
		int bytesread = 0;
		int total = 0;
		if (amount < 0) {
			throw new ScanningException("tried to read "+
				amount+" bytes");
		}
		try {
			while (total < amount) {
				// Doubles the buffer (256, 512, ...) when full, keeping the bytes already read.
				if (d_bp >= d_buffersize) {
					d_buffersize *= 2;
					byte[] newbuffer = new byte[d_buffersize];
					System.arraycopy(d_buffer, 0, newbuffer, 0, d_buffer.length);
					d_buffer = newbuffer;
				}

				bytesread = reader.read(d_buffer, d_bp,
					Math.min(amount - total, d_buffersize - d_bp));
				if (bytesread < 0) {
					break;
				}
				d_bp += bytesread;
				total += bytesread;
				d_totalbytesread += bytesread;
				// Bytes read during the current header search, used for the log messages.
				d_lastTBR += bytesread;
			}
			if (total == 0 && bytesread < 0) {
				return bytesread;
			}
			return total;
		} catch (IOException ioe) {
			d_log.printStackTrace(ioe);
			throw new ScanningException(
				"Error reading binary data at offset "+
				d_totalbytesread
			);
		}
	}

	/**
	 * The byte-offset in the current file of the object
	 * that is currently returned by the Scanner
	 *
	 * ! This method should only be used when both BinarySource
	 * and FileBundle are used !
	 *
	 * @return int the position.
	 */
	public int getFileByteIndex() {
		// Gives the start offset of the record fetched last. For example, after records of 10 and
		// 20 bytes this is 30 - 20 = 10. Preamble bytes and bytes skipped while searching for a
		// header are not counted.
		return d_filebyteindex - d_bp;
	}

	/**
	 * Maps a signed byte to 0..255, so -1 becomes 255.
	 */
	protected int unsigned(byte data) {
		int result = data;
		if (data < 0) {
			result = 256 + result;
		}

		return result;
	}

	protected int decodeLength(byte[] buffer, int offset, int length) {

		return (int)decodeLong(buffer, offset, length);
	}

	protected Object fetchLine() {
		int length;
		byte[] record;

		if (! findNextHeader()) {
			return null;
		}

		// The length includes the header. For example, big-endian bytes 00 00 00 20 give 32, so 28
		// more bytes are read after a 4-byte header. A length smaller than fixedlength makes
		// readBytes throw.
		length = decodeLength(d_buffer, d_lengthoffset, d_lengthsize) + d_length_base;

		if (readBytes(length - d_fixedlength) < length - d_fixedlength) {
			return null;
		}

		d_filebyteindex += length;
		// Copied because d_buffer is reused for the next record.
		record = new byte[length];
		System.arraycopy(d_buffer, 0, record, 0, length);

		return record;
	}

	/**
	 * Discards the first <offset> bytes of the fixed-length part
	 * by moving the remaining bytes to the start of the buffer
	 */
	protected void unshiftFPTail(int offset) {
		int index;
		int cnt;

		// With fixedlength 8 and offset 3, bytes 3..7 move to 0..4.
		cnt = d_fixedlength - offset;
		for (index = 0; index < cnt; index++) {
			d_buffer[index] = d_buffer[offset+index];
		}
	}

	/**
	 * Discards the bytes skipped so far, then reads the next
	 * <offset> bytes from the input to fill up the fixed-length part
	 * of the buffer again.
	 *
	 */
	protected boolean loadNextPart() throws ScanningException {
		// Realigns the slid header window to index 0 and reads offset more bytes to refill it to
		// fixedlength; it returns false at end of input. For example, with fixedlength 8 and
		// offset 3, 5 bytes are kept, d_bp becomes 5 and 3 bytes are read.
		int offset = d_curBuffOffset;

		unshiftFPTail(d_curBuffOffset);
		d_curBuffOffset = 0;
		d_bp = d_fixedlength - offset;
		if (readBytes(offset) < offset) {
			return false;
		}

		return true;
	}

	protected long decodeLong(byte[] buffer, int offset, int length) {
		long res = 0;
		int i;
		int curpos = offset;
		int incr = 1;

		// Little endian walks backwards from the last byte, so in both orders the most significant
		// byte is shifted in first. For example, bytes 01 02 decode as 0x0201, which is 513.
		if (d_endianness == LITTLE_ENDIAN) {
			curpos = offset + length - 1;
			incr = -1;
		}

		for (i=0; i<length; ++i) {
			res <<= 8;
			res |= unsigned(buffer[curpos]);
			curpos += incr;
		}

		return res;
	}

	protected boolean timestampIsValid(long timestamp) {
		// A timestamp is accepted when the difference from the last accepted one, divided by the
		// divider, is at most the maximum. For example, 1000000 then 3000000 gives 2000000, which
		// is accepted; 4000000 would give 3000000, which is rejected.
		if ((d_lastGoodTimestamp != UNSET &&
			!(Math.abs(d_lastGoodTimestamp - timestamp) /
				d_timeDivider <= d_maxTimeDiff))) {
			return false;
		} else {
			return true;
		}
	}

	protected boolean recordCheckingEnabled() {
		// The header search only happens when at least one check is enabled.
		if (!timestampCheckingEnabled() && !recordTypeCheckingEnabled()) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * d_curBuffOffset is how far the candidate header start has slid from index 0. d_prevTBR is
	 * the total read count when the search began and is logged as the first skipped position.
	 */
	int d_curBuffOffset = 0;
	int d_prevTBR;
	int d_lastTBR;

	public static final int SUCCESS = 1;
	public static final int FAILURE = 0;
	public static final int BUFSIZE = 256;

	protected long readTimestamp() {
		return decodeLong(d_buffer, d_curBuffOffset + d_timeOffset, d_timeSize);
	}

	/**
	 * "Skips" byte, i.e. just increases 'curBuffOffset'. Checks if we get
	 * beyond buffer end, and, if so, tries to load next buffer,
	 * calling 'loadNextPart()'.
	 *
	 * @return boolean false if end-of-file encountered during this procedure
	 */
	protected boolean skipByte() {
		// The window moves by one byte. When a checked field would extend past the header bytes in
		// the buffer, loadNextPart refills it. For example, with fixedlength 8 and a 4-byte
		// timestamp at offset 4, every slide triggers a refill.
		boolean res = true;

		d_curBuffOffset++;
		boolean timestampReadable = !timestampCheckingEnabled() || timestampCanBeRead();
		boolean recordTypeReadable = !recordTypeCheckingEnabled() || recordTypeCanBeRead();

		if (!timestampReadable || !recordTypeReadable) {
			res = loadNextPart();
		}
		return res;
	}

	protected void writeCheckingLogMessage(int reportWhat) {
		StringBuffer message = new StringBuffer(BUFSIZE);
		int bytesSkipped;

		if (reportWhat == SUCCESS) {
			// For example, a search that read 8 header bytes plus 3 refill bytes reports 3
			// skipped, at positions prevTBR to prevTBR+2.
			bytesSkipped = d_lastTBR - d_fixedlength;
			if (bytesSkipped > 0) {
				message.append("Skipped ");
				message.append(bytesSkipped);
				message.append(" byte(s) (on positions from ");
				message.append(d_prevTBR);
				message.append(" to ");
				message.append(d_totalbytesread - d_fixedlength - 1);
				message.append(") to find acceptable header");

				if (timestampCheckingEnabled()) {
					message.append(", valid timestamp found: ");
					message.append(d_lastGoodTimestamp);
				}
				if (recordTypeCheckingEnabled()) {
					message.append(", valid record type found: ");
					message.append(d_lastGoodRecordTypeVal);
				}
				d_log.warning(message.toString());
			}

		} else {
			// On failure, reports the bytes read since the search began for which no header was
			// accepted.
			if (d_lastTBR > 0) {
				message.append("Found no acceptable record in last ");
				message.append(d_lastTBR);
				message.append(" bytes of file ");
				d_log.warning(message.toString());
			}
		}
	}

	protected boolean findNextHeader() throws ScanningException {
		boolean endOfInput = false;

		d_prevTBR = d_totalbytesread;
		d_lastTBR = 0;
		d_bp = 0;
		// Fewer than fixedlength bytes means end of input, and no record is returned.
		if (readBytes(d_fixedlength) < d_fixedlength) {
			return false;
		}

		if (! recordCheckingEnabled()) {
			return true;
		}

		d_curBuffOffset = 0;

		// checkHeader runs before each slide, so a valid header at index 0 needs no skipping.
		while (! checkHeader() && !endOfInput) {
			endOfInput = !skipByte();
		}

		// A header found at a non-zero offset is realigned to index 0, because fetchLine decodes
		// the length from the buffer start.
		if (endOfInput || (d_curBuffOffset != 0 && !loadNextPart())) {
			writeCheckingLogMessage(FAILURE);
			return false;
		} else {
			writeCheckingLogMessage(SUCCESS);
			return true;
		}
	}

	protected void setTimestampCheckingVars(Table table) {

		d_timeOffset =
			Integer.parseInt(
				(String)table.lookup(
					"name", "timeoffset",
					"value", new Integer(DEF_TIMEOFFSET).toString()
				)
			);

		d_timeSize =
			Integer.parseInt(
				(String)table.lookup(
					"name", "timesize",
					"value", new Integer(DEF_TIMESIZE).toString()
				)
			);

		d_timeDivider =
			Double.parseDouble(
				(String)table.lookup(
					"name", "time_divider",
					"value", new Double(DEF_TIMEDIVIDER).toString()
				)
			);

		d_maxTimeDiff =
			Double.parseDouble(
				(String)table.lookup(
					"name", "max_time_diff",
					"value", new Double(DEF_MAXTIMEDIFF).toString()
				)
			);

		// Any casing of "true" enables the check; any other value disables it.
		String ec = ((String)table.lookup("name", "enable_timestamp_checking","value", "false")).toLowerCase();

		if (ec.equals("true")) {
			d_enableTimestampChecking = true;
		} else {
			d_enableTimestampChecking = false;
		}

	}

	protected void setRecordTypeCheckingVars(Table table) {
		String ec = ((String)table.lookup("name", "enable_recordtype_checking",
				"value", "false")).toLowerCase();

		if (ec.equals("true")) {
			d_enableRecordTypeChecking = true;
		} else {
			d_enableRecordTypeChecking = false;
		}

		d_recordTypeOffset =
			Integer.parseInt(
				(String)table.lookup(
					"name", "recordtypeoffset",
					"value", new Integer(DEF_RTOFFSET).toString()
				)
			);

		d_recordTypeSize =
			Integer.parseInt(
				(String)table.lookup(
					"name", "recordtypesize",
					"value", new Integer(DEF_RTSIZE).toString()
				)
			);

		d_minRecordTypeVal =
			Long.parseLong(
				(String)table.lookup(
					"name", "min_recordtype_val",
					"value", new Long(DEF_RTVAL).toString()
				)
			);

		d_maxRecordTypeVal =
			Long.parseLong(
				(String)table.lookup(
					"name", "max_recordtype_val",
					"value", new Long(DEF_RTVAL).toString()
				)
			);
	}

	protected void checkTimestampCheckingVars() {
		if (d_timeSize > 4) {
			throw new ScanningInitialisationException(
				"Size of timestamp fields larger than 4 bytes not supported:" +
				d_timeSize
			);
		}

		// Only checked when the field is in use. For example, fixedlength 8, timeoffset 6 and
		// timesize 4 reach byte 10 and are refused.
		if (d_timeOffset >= 0 && d_timeOffset + d_timeSize > d_fixedlength) {
			throw new ScanningInitialisationException(
				"Timestamp field should not cross boundaries of 'fixedlength' part.\n" +
				"('timeoffset' + 'timesize') should be less or equal to 'fixedlength'."
			);
		}
	}

	protected void checkRecordTypeCheckingVars() {
		if (d_recordTypeSize > MAX_RTSIZE) {
			throw new ScanningInitialisationException(
				"Size of 'record type' field larger than 4 bytes not supported:" +
				d_recordTypeSize
			);
		}

		if (d_recordTypeOffset >= 0 && d_recordTypeOffset + d_recordTypeSize > d_fixedlength) {
			throw new ScanningInitialisationException(
				"'Record type' field should not cross boundaries of 'fixedlength' part.\n" +
				"('recordtypeoffset' + 'recordtypesize') should be less or equal to 'fixedlength'."
			);
		}
	}

	protected boolean timestampCheckingEnabled() {
		if (d_enableTimestampChecking && d_timeOffset >= 0) {
			return true;
		} else {
			return false;
		}
	}

	protected boolean recordTypeCheckingEnabled() {
		// A minimum above the maximum, such as 5 and 3, silently leaves checking off.
		if (d_enableRecordTypeChecking &&
				d_recordTypeOffset >= 0 &&
				d_minRecordTypeVal >= 0 &&
				d_maxRecordTypeVal >= d_minRecordTypeVal) {
			return true;
		} else {
			return false;
		}
	}

	protected boolean checkTimestamp() {
		long ts = readTimestamp();

		if (timestampIsValid(ts)) {
			// The accepted timestamp becomes the reference for the next header.
			d_lastGoodTimestamp = ts;
			return true;
		} else {
			return false;
		}
	}

	protected boolean timestampCanBeRead() {
		// True when the field still fits in the header bytes after sliding d_curBuffOffset
		// positions.
		if (d_curBuffOffset + d_timeOffset + d_timeSize <= d_fixedlength) {
			return true;
		} else {
			return false;
		}
	}

	protected boolean recordTypeCanBeRead() {
		if (d_curBuffOffset + d_recordTypeOffset + d_recordTypeSize <= d_fixedlength) {
			return true;
		} else {
			return false;
		}
	}

	protected long readRecordType() {
		return decodeLong(d_buffer, d_curBuffOffset + d_recordTypeOffset, d_recordTypeSize);
	}

	protected boolean recordTypeIsValid(long rt) {
		// Both bounds are inclusive.
		if (rt >= d_minRecordTypeVal && rt <= d_maxRecordTypeVal) {
			return true;
		} else {
			return false;
		}
	}

	protected boolean checkRecordType() {
		long rt = readRecordType();

		if (recordTypeIsValid(rt)) {
			d_lastGoodRecordTypeVal = rt;
			return true;
		} else {
			return false;
		}
	}

	/**
	 *
	 * @return true if timestamp and recordtype are both valid (or checking disabled)
	 * for the current position in input
	 */
	protected boolean checkHeader() {
		// Both checks are evaluated, so an accepted timestamp updates d_lastGoodTimestamp even
		// when the record type is rejected.
		boolean tsValid = !timestampCheckingEnabled() || checkTimestamp();
		boolean rtValid = !recordTypeCheckingEnabled() || checkRecordType();

		if (tsValid && rtValid) {
			return true;
		} else {
			return false;
		}
	}
}
