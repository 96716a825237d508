package nl.cyrofen.cea.logging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JTextArea;

/**
 * This ByteArrayOutputStream fans all output to a listener of choice.
 * 
 */
public class AudibleStream extends ByteArrayOutputStream {

  // StreamListeners we need to fan out to
  Set d_listeners = new HashSet();

  // Close printstreams or not
  boolean d_closeStreams = true;

  // sensible buffersize
  protected static final int BUFFER_SIZE = 255;

  /**
   * Creates a standard AudibleStream.
   */
  public AudibleStream() {
    // The buffer starts at 255 bytes; ByteArrayOutputStream grows it as needed.
    super(BUFFER_SIZE);
  }

  /**
   * @param closeStreams sets if added streams are closed when this stream is
   * closed.
   */
  public AudibleStream(boolean closeStreams) {
    this();
    // Applies only to listeners created after this call through
    // createStreamListener(OutputStream).
    d_closeStreams = closeStreams;
  }

  /**
   * @param l the StreamListener added
   */
  public AudibleStream(StreamListener l) {
    this();
    addStreamListener(l);
  }

  /**
   * @param l the Outputstream which is to be fanned out to
   * 
   */
  public AudibleStream(OutputStream l) {
    this();
    // The listener takes its close flag at creation, so here it is always true; later
    // setCloseStreams calls do not change it.
    addStreamListener(createStreamListener(l));
  }

  /**
   * @param l the JTextArea which is to be appended to.
   * 
   */
  public AudibleStream(JTextArea l) {
    this();
    addStreamListener(createStreamListener(l));
  }

  /**
   * @return boolean indicating if closing the AudibleStream will cause closing
   * added streams.
   */
  public boolean isCloseStreams() {
    return d_closeStreams;
  }

  /**
   * @param on indication if closing the AudibleStream will cause closing added
   * streams.
   */
  public void setCloseStreams(boolean on) {
    d_closeStreams = on;
  }

  /**
   * Pipe to hook output streams to the ByteArrayStream.
   */
  public static class OutputStreamAsListener extends StreamListener.Null
    implements StreamListener {

    // Target outputstream
    final PrintStream d_out;

    // should it be closed
    final boolean d_close;

    /**
     * @param out the Outputstream which is to be fanned out to
     * @param close if out should be closed.
     * 
     */
    public OutputStreamAsListener(OutputStream out, boolean close) {
      // The target is wrapped in a PrintStream; closing the listener closes that stream and so the
      // given one.
      d_out = new PrintStream(out);
      d_close = close;
    }

    /**
     * Appends string s to past content from AudibleStream source
     */
    public void append(AudibleStream source, String s) {
      d_out.print(s);
      d_out.flush();
    }

    /**
     * Called when AudibleStream source is closed; closes the target stream if
     * requested.
     */
    public void close(AudibleStream source) {
      if (d_close) {
        d_out.close();
      }
    }
  }

  /**
   * Pipe to hook JTextAreas to the ByteArrayStream.
   */
  public static class JTextAreaAsListener extends StreamListener.Null implements
    StreamListener {

    // Target JTextArea
    final JTextArea d_area;

    /**
     * @param area the JTextArea which is to be appended to
     */
    public JTextAreaAsListener(JTextArea area) {
      d_area = area;
    }

    /**
     * Appends string s to past content from AudibleStream source
     */
    public void append(AudibleStream source, String s) {
      d_area.append(s);
    }

    /**
     * Called when AudibleStream source is closed; appends an end marker.
     */
    public void close(AudibleStream source) {
      // The marker is appended on every close, without a trailing newline.
      d_area.append("\n**END OF DATA**");
    }
  }

  /**
   * Flushes the buffer, notifies listeners.
   * 
   * @throws IOException @see ByteArrayOutputStream#flush()
   */
  @Override public void flush() throws IOException {
    // Listeners are told only when data is buffered; each gets the whole buffer as one string,
    // which is then cleared.
    if (size() > 0) {
      Iterator i = d_listeners.iterator();
      while (i.hasNext()) {
        StreamListener listener = (StreamListener) i.next();
        // toString decodes with the platform default charset, so a multi-byte character split
        // across flushes can be garbled.
        listener.append(this, toString());
      }
      reset();
    }
  }

  /**
   * Flushes the buffer, notifies listeners, notifies new closing data via
   * StreamListeners, closes stream.
   * 
   * @throws IOException @see ByteArrayOutputStream#close()
   */
  @Override public void close() throws IOException {
    // Flushing first makes sure listeners get the last data before they hear of the close.
    flush();
    Iterator i = d_listeners.iterator();
    while (i.hasNext()) {
      StreamListener listener = (StreamListener) i.next();
      listener.close(this);
    }
    super.close();
  }

  /**
   * Creates a StreamListener to fan out output to Outputstream o.
   * 
   * @return a StreamListener which is to be used.
   */
  public StreamListener createStreamListener(OutputStream o) {
    // Reads the close flag at this moment; the listener keeps it afterwards.
    return new OutputStreamAsListener(o, isCloseStreams());
  }

  /**
   * Creates a StreamListener to fan out output to JTextArea a.
   * 
   * @return a StreamListener which is to be used.
   */
  public StreamListener createStreamListener(JTextArea a) {
    return new JTextAreaAsListener(a);
  }

  /**
   * Adds StreamListener l to the set of listeners.
   * 
   * @param l StreamListener to be added.
   */
  public void addStreamListener(StreamListener l) {
    d_listeners.add(l);
  }

  /**
   * Removes StreamListener l from the set of listeners.
   * 
   * @param l StreamListener to be removed.
   */
  public void removeStreamListener(StreamListener l) {
    d_listeners.remove(l);
  }

}
