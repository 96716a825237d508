/*
 * Cuts strings so their UTF-8 form fits a column size looked up by table and column. Sizes are
 * kept in fieldsSizesMap under keys built by getInternalMapKey. fix returns the default for null
 * input, for empty input when nonull is set, and for sizes of zero or below. Otherwise it gets the
 * size from getRealLength, which throws FieldNotFoundException when a name is null or no size is
 * stored. fixStringToLength then keeps the longest byte prefix that still decodes.
 */
package nl.cyrofen.cea.mainmapper;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.util.HashMap;
import java.util.Map;

import nl.cyrofen.cea.gensub.generating.model.StringFixer;

public class BaseStringFixer implements StringFixer {

	/**
	 * Values are read back as Integer. setFieldsSizesMap stores the caller's map itself, so later
	 * changes to that map show up here.
	 */
	protected Map fieldsSizesMap = new HashMap();

	private final static String DIVIDER = "+";

	public BaseStringFixer() {
	}

	public int getRealLength(String tablename, String columnname) {
		if (tablename == null || columnname == null) {
			throw new FieldNotFoundException(tablename, columnname);
		}
		String map_key = getInternalMapKey(tablename, columnname);
		Integer realLength = (Integer) fieldsSizesMap.get(map_key);
		if (realLength == null) {
			throw new FieldNotFoundException(tablename, columnname);
		}
		return realLength.intValue();
	}

	public Map getFieldsSizesMap() {
		return fieldsSizesMap;
	}

	public void setFieldsSizesMap(Map mapping) {
		this.fieldsSizesMap = mapping;
	}

	public static String getInternalMapKey(String tablename, String columnname) {
		// Lower-casing both parts makes lookups ignore case: ("Orders", "ID") gives "orders+id".
		return new StringBuffer().append(tablename.toLowerCase()).append(DIVIDER).append(columnname.toLowerCase()).toString();
	}

	public String fix(String string, boolean nonull, String def, String tablename, String columnname) {

		if (string == null) {
			return def;
		}

		// With nonull set, an empty string is treated like null and replaced by the default.
		if (nonull && string.equals("")) {
			return def;
		}

		int length = getRealLength(tablename, columnname);

		if (length <= 0) {
			return def;
		}

		return fixStringToLength(string, length);
	}


	public static String fixStringToLength(String value, int length) {
		byte[] str = null;
		try {
			str = value.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		// The limit is in bytes, not chars: a 5-char string of 7 UTF-8 bytes is cut when length is
		// 6.
		if (str.length <= length) {
			return value;
		}

		ByteBuffer inbuf = null;
		CoderResult cr = null;
		CharBuffer out = CharBuffer.allocate(value.length());
		Charset utf8set = Charset.forName("UTF-8");
		CharsetDecoder utf8dec = utf8set.newDecoder();

		// Report malformed input so a cut-off multi-byte sequence is detected
		utf8dec.onMalformedInput(CodingErrorAction.REPORT);
		// Tries prefixes from length bytes downward until one decodes. For "héllo" (6 bytes) and
		// length 2, the 2-byte prefix ends inside the two-byte é and fails, so the 1-byte prefix
		// gives "h".
		for (int i = length; i >= 0; i--) {
			inbuf = ByteBuffer.wrap(str, 0, i);
			cr = utf8dec.decode(inbuf, out, true);
			if (cr.isError()) {
				out.clear();
			} else {
				return out.flip().toString();
			}
		}
		return "";
	}

}
