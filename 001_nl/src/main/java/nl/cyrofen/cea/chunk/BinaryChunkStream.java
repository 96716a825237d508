/*
 * Strips the 4-byte length tags from a binary chunk stream. d_available counts the data bytes left
 * before the next tag, so both read methods return only data.
 */
package nl.cyrofen.cea.chunk;

import java.io.IOException;
import java.io.InputStream;

/** An InputStream that filters out the 4 byte length tags used in the binary
 * stream format.
 */
public class BinaryChunkStream extends InputStream {
   int d_available = 0;
   InputStream d_input;

   public BinaryChunkStream(InputStream input) {
      d_input = input;
   }

   public final int read() throws IOException {
      int ch = d_input.read();
      // At a chunk boundary, this byte and the next three form a big-endian length, and the byte
      // after them is returned as data; e.g. 00 00 00 03 then 'a' returns 'a' and leaves 2.
      if (d_available == 0) {
         for (int n = 0; n < 4 && ch != -1; n++) {
            d_available <<= 8;
            d_available |= ch;
            ch = d_input.read();
         }
      }
      d_available--;
      return ch;
   }

   public int read(byte[] buffer, int offset, int length) throws IOException {
      int outdata = 0;
      // Bulk reads stop at the end of the current chunk. At a boundary, one byte is read through
      // read() so that the tag is consumed.
      if (d_available >= length) {
         outdata = d_input.read(buffer, offset, length);
         d_available -= outdata;
      } else if (d_available != 0) {
         outdata = d_input.read(buffer, offset, d_available);
         d_available -= outdata;
      } else { // d_available == 0
         int ch = read();
         if (ch != -1) {
            buffer[offset] = (byte)(ch & 0xFF);
            outdata = 1;
         } else {
            outdata = -1;
         }
      }
      return outdata;
   }

   public void close() throws IOException {
      d_input.close();
   }
}
