package nl.cyrofen.util;

import java.math.BigInteger;

/**
 * Byte helpers for the matching function IntToNetworkAddress and the scanning debug output.
 */
public class ByteUtils {

	/**
	 * A byte[] as it is; a BigInteger or other Number as its big-endian bytes without a leading
	 * sign byte.
	 */
	public static byte[] asByteArray(Object o) {
		if (o instanceof byte[])
			return (byte[]) o;
		// A null here fails with NullPointerException and any other non-Number with
		// ClassCastException; a Double loses its fraction through longValue.
		BigInteger big = o instanceof BigInteger ? (BigInteger) o : BigInteger.valueOf(((Number) o).longValue());
		byte[] bytes = big.toByteArray();
		// toByteArray adds a zero sign byte when the top bit is set, so 255 gives 00 FF and is
		// returned as FF; the single 00 for zero stays.
		if (bytes.length > 1 && bytes[0] == 0) {
			byte[] rest = new byte[bytes.length - 1];
			System.arraycopy(bytes, 1, rest, 0, rest.length);
			return rest;
		}
		return bytes;
	}

	/** Two upper-case hex digits. */
	public static String hexbyte(byte b) {
		// The mask stops sign extension: without it, -1 would print as FFFFFFFF instead of FF.
		return String.format("%02X", b & 0xff);
	}

	/** Two hex digits per byte of a byte[]; any other value as String.valueOf. */
	public static String hexString(Object o) {
		if (!(o instanceof byte[]))
			return String.valueOf(o);
		byte[] bytes = (byte[]) o;
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < bytes.length; i++)
			result.append(hexbyte(bytes[i]));
		return result.toString();
	}
}
