package nl.cyrofen.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * This reader can be used to read from a DOS file on any platform.
 * It is based on the BufferedReader and can be used like a regular BufferedReader.
 * The important methods for the BufferedReader to work are overridden.
 * 
 * Example of usage:
 * Reader rdr = new DosLineReader(new FileReader("dosfile.txt"));
 */
public class DosLineReader
    extends BufferedReader
{
    private Reader d_reader;
    
    public DosLineReader(Reader r)
    {
        super(r);
        d_reader = r;
    }

    StringBuffer d_buffer = new StringBuffer();
    private boolean d_stripEOL = true;
    
    public DosLineReader stripEOL(boolean strip)
    {
        d_stripEOL = strip;
        return this;
    }
    
    public String readLine() throws IOException
    {
        d_buffer.setLength(0);
        char current;
        boolean eol = false;
        int eollength = 0;
        // Reads one character at a time straight from the wrapped reader, so the BufferedReader
        // buffer is never used.
        int c = d_reader.read();
        // Returns null only at end of stream. An empty line gives "".
        if (c == -1) return null;
        current = (char) c;
        char previous = (char) -1;
        
        while (c != -1 && !eol)
        {
            if (c == '\n')
            {
                eol = true;
                // A line ending in CR LF strips 2 characters and one ending in LF strips 1. A CR
                // on its own does not end a line.
                eollength = previous == '\r' ? 2 : 1;
            }
            d_buffer.append((char) c);
            previous = current;
            if (!eol)
            {
                c = d_reader.read();
                current = (char) c;
            }
        }
        if (eol && d_stripEOL)
        {
            // A last line with no LF keeps all of its characters, including any trailing CR.
            d_buffer.setLength(d_buffer.length() - eollength);
        }
        return d_buffer.toString();
    }
    
    public void close() throws IOException
    {
        d_reader.close();
    }
    
    public int read() throws IOException
    {
        return d_reader.read();
    }
    
    public long skip(long n) throws IOException
    {
        return d_reader.skip(n);
    }
    
    /**
     * Passes straight to the wrapped reader to stay in step with readLine. Mark and reset are not
     * overridden, so they act on the unused superclass buffer.
     */
    public int read(char[] cbuf, int off, int len) throws IOException
    {
        return d_reader.read(cbuf, off, len);
    }
}
