/*
 * Reads a whole stream into memory in the constructor, removes trailing spaces, tabs, CR and LF,
 * appends two CR/LF pairs and serves the result from a byte array. Every read, skip, mark and
 * reset call goes to that in-memory stream, so mark and reset work whatever the source supported.
 */
package nl.cyrofen.util;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * A decorator for InputStream that buffers the stream, trims trailing
 * whitespace and appends two CR/LF line ends
 * 
 */
public class InputStreamDecorator extends InputStream {
		
	protected InputStream target;
	
	public InputStreamDecorator( String filename ) throws IOException {
		
		this( new FileInputStream( filename ) );  
	}
	
	public InputStreamDecorator( InputStream stm ) throws IOException {
		
		// Bytes are held as the ints returned by read(), each from 0 to 255, until they are turned
		// back into bytes.
		int[] bytes = getStreamAsIntArray(stm);
		int[] nb = trimStreamArr(bytes);
		byte[] b = getByteArr(nb);
		
		target = new ByteArrayInputStream( b ) ;	
	}
	
	protected int[] getStreamAsIntArray( InputStream stm ) throws IOException {
		
		// A null stream gives empty content, which still ends up as the two line ends.
		if( stm == null ) return new int[0];
		
		// The array is sized from available() and grows when the stream yields more bytes than
		// that, so available() need not give the full length.
		int[] arr = new int[stm.available()];
		int ch = -1;
		int i = 0;
		while( (ch = stm.read() ) != -1 ) { 
			if( i == arr.length ) arr = Arrays.copyOf( arr, arr.length * 2 + 16 );
			arr[i++] = ch;
		};
		return Arrays.copyOf( arr, i );
	}
	
	protected int[] trimStreamArr( int[] stream ) {		
		int i = stream.length-1;
		// Scans back to the last byte that is not whitespace. Index 0 is never tested, so input
		// made only of whitespace keeps its first byte.
		for( ; i>0; i-- ) {
			int sym = stream[i];
			if (      '\n' != sym
			       && '\r' != sym
			       && '\t' != sym
			       && ' '  != sym  ) {
				break;
			}
		}
		// Example: 'a', 'b', space, LF (length 4) stops at i = 1 and yields a, b, CR, LF, CR, LF.
		// Empty input gives i = -1 and only the four line-end values.
		int[] res = new int[i+1+2+2];
		int j = 0;
		for( ; j<=i; j++ ) {
			res[j] = stream[j];
		}
		res[j++] = '\r';
		res[j++] = '\n';
		res[j++] = '\r';
		res[j++] = '\n';
				
		return res;
	}
	
	protected byte[] getByteArr( int[] iArr ) {
		byte[] bArr = new byte[iArr.length];
		int j = 0;
		for( int i=0; i< iArr.length; i++ ) {
			byte[] bs = int2ByteArr(iArr[i]);
				// Keeps the lowest byte, which for values from 0 to 255 restores the original
				// byte.
				bArr[i] = bs[3];			
		}
		return bArr; 
	}
		
	/**
	 * Splits the int into four bytes, most significant first, so 0x12345678 gives 0x12, 0x34,
	 * 0x56, 0x78. Each shift pair moves one byte to the top and back down.
	 */
	public static byte[] int2ByteArr(int i) {
		byte[] bAr = new byte[4];
		bAr[0] = (byte)(i>>24);
		bAr[1] = (byte)((i<<8)>>24);
		bAr[2] = (byte)((i<<16)>>24);
		bAr[3] = (byte)((i<<24)>>24);
		return bAr;
	}
	
	public int read() throws IOException {
		return target.read();
	}
	
	public int read(byte[] b) throws IOException {
		return target.read(b);
	}
	
	public int read(byte[] b, int off, int len) throws IOException {
		return target.read(b, off, len);
	}
	
	public long skip(long n) throws IOException {
		return target.skip(n); 
	}
	
   public int available() throws IOException {
   	return target.available();
   }
   
   public void close() throws IOException {
   	target.close();
   }
   
   public synchronized void mark(int readlimit) {
   	target.mark( readlimit );
   }
   
   public synchronized void reset() throws IOException {
   	target.reset();
   }
   
   public boolean markSupported() {
   	return target.markSupported();
   }
   
	
	/**
	 * available() of the byte-array stream equals the remaining length, so a single read fills b
	 * with all the prepared content.
	 */
	public static void main(String[] args) throws IOException {
		InputStream isd = new InputStreamDecorator( "C:\\consul\\iview\\Srv\\reports\\nl\\consul\\regulations\\hipaa\\HipaaSystemAccess.pearl" );		
		byte[] b = new byte[isd.available()];
		isd.read(b);
		byte[] ch = { 's', 'd', 'f', '\r', '\n', '\r', '\n' };
		System.out.println(new String(b));
	}

}
