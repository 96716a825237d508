package nl.cyrofen.cea.chunk;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class XDRInputStream {
    protected InputStream in;

    public XDRInputStream(InputStream in) {
        this.in =  in;
    }

    public void xdr_void() {
        return; // always works
    }

    
    public boolean xdr_boolean() throws IOException {
        // Any nonzero word counts as true, not just 1.
        return xdr_integer() != 0;
    }

    /**
     * Big-endian 4-byte signed int. All four reads happen before the check, and any -1 (EOF) makes
     * the OR negative.
     */
    public int xdr_integer() throws IOException {
        int ch4 = in.read(); 
        int ch3 = in.read();
        int ch2 = in.read();
        int ch1 = in.read();
        if ((ch4 | ch3 | ch2 | ch1) < 0)
            throw new EOFException();
        
        return (ch4 << 24) + (ch3 << 16) + (ch2 << 8) + (ch1 << 0);
    }

    public long xdr_hyper() throws IOException {
        int ch8 = in.read(); 
        int ch7 = in.read();
        int ch6 = in.read();
        int ch5 = in.read(); 
        int ch4 = in.read(); 
        int ch3 = in.read();
        int ch2 = in.read();
        int ch1 = in.read();
        // As for xdr_integer, EOF in any of the eight bytes is caught by the single OR test.
        if ((ch8 | ch7 | ch6 | ch5 | ch4 | ch3 | ch2 | ch1) < 0)
            throw new EOFException();
        
        return ((long) ch8 << 56) + ((long) ch7 << 48) + ((long) ch6 << 40) + ((long) ch5 << 32) +
               ((long) ch4 << 24) + (ch3 << 16) + (ch2 <<  8) + (ch1 <<  0);
    }

    public float xdr_float() throws IOException {
        return Float.intBitsToFloat(xdr_integer());
    }

    public double xdr_double() throws IOException {
        return Double.longBitsToDouble(xdr_hyper());
    }

    public byte[] xdr_fixed_opaque(int octets) throws IOException {
        int nbytesread = 0;
        byte[] octetstr = new byte[octets];

        // read may return fewer bytes than asked, so loop until the full count is in.
        while (nbytesread < octets) {
            int nread = in.read(octetstr, nbytesread, octets - nbytesread);
            if (nread < 0)
                throw new EOFException();
            nbytesread += nread;
        }
        // XDR pads opaque data to a 4-byte boundary. For octets = 5, npad = 3 and 8 bytes are
        // consumed; the padding is discarded.
        if (octets % 4 != 0) {
            byte[] dummy = new byte[4];
            int npad = 4 - (octets % 4);
            int nbytesread2 = 0;
            while (nbytesread2 < npad) {
                int nread = in.read(dummy, nbytesread2, npad - nbytesread2);
                if (nread < 0)
                    throw new EOFException();
                nbytesread2 += nread;
            }
        }
        return octetstr;
    }
    
    public byte[] xdr_variable_opaque() throws IOException {
        int noctets;

        // variable length opaque have a length followed by an opaque array
        noctets = xdr_integer();

        // A negative length from the stream makes the array allocation throw
        // NegativeArraySizeException.
        return xdr_fixed_opaque(noctets);
    }
    
    public String xdr_string() throws IOException {
        byte[] str = xdr_variable_opaque();
        return new String(str, "ascii");
    }

    public String xdr_string_nullterminated() throws IOException {
        // this is a lazy approach to getting the string value. 
        // there will never be a string of more than 7 bits length. 
        // we will therefore interpret is as ASCII.
        byte[] str = xdr_variable_opaque();
        String str8 = new String(str, "ASCII7");
        // if "this is a string" is sent as nullterminated string
        // the str will contain "this is a string\0"
        // so we drop the trailing \0
        return str8.substring(0, str8.length()-1);
    }
}
