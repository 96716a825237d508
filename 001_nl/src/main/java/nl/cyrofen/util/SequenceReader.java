package nl.cyrofen.util;

import java.io.IOException;
import java.io.Reader;
import java.util.List;
import java.util.Vector;

/**
 * Reads characters, first completely from an opening Reader, then complete
 * from a data Reader, and then  completely from a closing Reader.
 *
 */
public class SequenceReader extends Reader {

	//============================================================
	// Instance variables
	//============================================================
	private List readers;

	/**
	 * -1 means no reader chosen yet; the first read advances to index 0.
	 */
	private int index = -1;

	private Reader in = null;

  public SequenceReader() {
    // An empty list makes every read return -1 at once.
    this(new Vector());
  }

	/**
	 * Make a SequenceReader that reads consecutively from
	 * each of a sequence of three readers; null readers are skipped.
	 * @param begin the start reader
	 * @param data the data reader
	 * @param end the finishing reader
	 */
	public SequenceReader(Reader begin, Reader data,
						  Reader end) {
		// Null readers are dropped here so the list holds only readers to read.
		this( makeReaderList(begin, data, end));
	}

		/**
		 * Make a new SequenceReader by passing in a vReaders
		 * of Reader objects.
		 * @param vReaders the List of Readers
		 */
	public SequenceReader(List vReaders) {
		readers = vReaders;
	}

	/** Close all readers in this sequence. */
	public void close() throws IOException {
		for (int i = 0; i < readers.size(); i++) {
			Reader r = (Reader)readers.get(i);
			r.close();
		}

		// Closing empties the list, so later reads return -1 and a second close does nothing.
		readers.clear();
	}

	static List makeReaderList(Reader r1, Reader r2, Reader r3) {
		List newreaders = new Vector();
		if (r1 != null) newreaders.add(r1);
		if (r2 != null) newreaders.add(r2);
		if (r3 != null) newreaders.add(r3);
		return newreaders;
	}

	/**	Read a single character. */
	public int read() throws IOException {
		int c = 0;

		if (in == null) {
			nextReader();
			if (in == null)
				c = -1;
			else
				c = in.read();
		}
		else {
			// fetch character from current reader,
			// read next one if current reader returns -1:
			c = in.read();
			if (c == -1) {
				nextReader();
				// Recursion moves past readers that are already empty until one yields a character
				// or none remain.
				c = this.read();
			}
		}

		return c;
	}
	public int read(char[] cbuf, int off, int len)
							throws IOException {

		int res = 0, c;

		while (res < len && (c = read()) != -1) {
			cbuf[off + res++] = (char)c;
		}

		// -1 only at end of all readers with a non-zero request; a zero-length request returns 0.
		return (res == 0 && len > 0) ? -1 : res;
	}

	/*
	 * Advance to the next Reader to read from.
	 */
	protected final void nextReader() {
		index++;
		if (index < readers.size())
			in = (Reader)readers.get(index);
		else
			in = null;
	}

	/**
	 * Reset all Readers in this SequenceReader and start again
	 * from the first one. IOException is thrown if a reset fails.
	 */
	public void  reset() throws IOException {
		for (int i = 0; i < readers.size(); i++) {
			Reader r = (Reader)readers.get(i);
			// Stops at the first failing reset, leaving position unchanged.
			r.reset();
		}
		index = -1;
		in = null;
	}


}
