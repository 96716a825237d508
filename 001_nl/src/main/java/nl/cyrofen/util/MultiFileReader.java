package nl.cyrofen.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/*** Reader that concatenates multiple files as a single stream,
 with a newline between consecutive files.

 Use List.subList() to specify which part of the List of files to
 read. */
public class MultiFileReader extends Reader {

    /*** Current file being read */
    Reader d_current = new StringReader("");

    /*** Iterator over files that still need to be read */
    Iterator d_files;


    /***  Constructor with a List of the files to read.
     *@param fl List of files to read.
     *@exception FileNotFoundException So that the caller can have some feedback
     */
    public MultiFileReader(List fl) throws FileNotFoundException{
	// The iterator is kept so read() can open the remaining files lazily; only the first file is
	// opened here, so a missing later file surfaces from read(), not the constructor.
	d_files=fl.iterator();
	if (d_files.hasNext()) {
	    // With an empty list d_current stays the empty StringReader, so the first read returns -1.
	    d_current = new FileReader ( (File)d_files.next());
	}
    }
    /*** Constructor with an array of files to read.
     *@param fl Array of files to read.
     *@exception FileNotFoundException So that the caller can have some feedback
     */
    public MultiFileReader(File[] fl) throws FileNotFoundException{
	this(Arrays.asList(fl));
    }


    public void close() throws IOException
    {
	// Earlier files were already closed by read() when it moved past them, so only the current one
	// is open.
	d_current.close();
    }


    public int read(char[] cbuf, int off, int len) throws IOException
    {
	int result = d_current.read(cbuf,off,len);
	// on end of a file, open the next one and hand out a separating newline
	while ( result == -1 && d_files.hasNext()) {
	    d_current.close();
	    File f = (File)d_files.next();
	    d_current = new FileReader(f);
	    // The separator is the only character returned for this call; the next file is read on the
	    // following call.
	    cbuf[off]='\n';
	    result = 1;
	}
	return result;
    }



}
