/*
 * Encodes values onto a wrapped OutputStream in XDR form, most significant byte first. Booleans,
 * ints and floats take 4 bytes; hypers and doubles take 8, with floats and doubles written as
 * their raw IEEE bit patterns. Opaque data is padded with zero bytes to a multiple of 4, and the
 * variable-length and string forms write a 4-byte length first. Nothing is buffered here, so flush
 * only forwards to the wrapped stream.
 */
package nl.cyrofen.cea.chunk;

import java.io.IOException;
import java.io.OutputStream;

public class XDROutputStream {
	private OutputStream out;
	
	public XDROutputStream(OutputStream out) {
		this.out = out;
	}
	
	public void flush() throws IOException {
		out.flush();	
	}
	
	public void xdr_void() {
	
	}
	
	public void xdr_boolean(boolean b) throws IOException {
		xdr_integer(b?1:0);
	}
	
	public void xdr_integer(int n) throws IOException {
		// Example: 0x01020304 is written as 01 02 03 04, and -1 as four 0xff bytes; the unsigned
		// shift plus mask keeps each written value in 0..255.
		out.write((n>>>24)&0xff);
		out.write((n>>>16)&0xff);
		out.write((n>>> 8)&0xff);
		out.write((n>>> 0)&0xff);
	}
	
	public void xdr_hyper(long l) throws IOException {
		out.write((int)(l>>>56)&0xff);
		out.write((int)(l>>>48)&0xff);
		out.write((int)(l>>>40)&0xff);
		out.write((int)(l>>>32)&0xff);
		out.write((int)(l>>>24)&0xff);
		out.write((int)(l>>>16)&0xff);
		out.write((int)(l>>> 8)&0xff);
		out.write((int)(l>>> 0)&0xff);
	}
	
	public void xdr_float(float f) throws IOException {
		xdr_integer(Float.floatToIntBits(f));
	} 
	
		
	public void xdr_double(double d) throws IOException {
		xdr_hyper(Double.doubleToLongBits(d));
	} 
	
	
	public void xdr_fixed_opaque(byte[] bytes) throws IOException {
		out.write(bytes);
		// Pads to the next multiple of 4: 5 bytes get 3 zero bytes (i runs 5, 6, 7), 8 bytes get
		// none, and an empty array writes nothing.
		for (int i = bytes.length;(i % 4)!=0; i++) {
			out.write(0);
		}	
	} 

	public void xdr_variable_opaque(byte[] bytes) throws IOException {
		xdr_integer(bytes.length);
		xdr_fixed_opaque(bytes);
	}

	public void xdr_string(String str) throws IOException {
		// getBytes uses the platform default charset, so the length prefix counts encoded bytes,
		// not characters.
		byte[] ascii = str.getBytes();
		xdr_variable_opaque(ascii);
	}
	
	public void xdr_string_nullterminated(String str) throws IOException {
		// The appended char 0 is counted in the length: "ab" is sent as length 3, then bytes a, b,
		// 0 and one pad byte.
		String withnull = str+((char)0);
		byte[] ascii = withnull.getBytes();
		xdr_variable_opaque(ascii);
	}	
	
	
}
