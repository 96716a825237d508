package nl.cyrofen.cea.logging;

/**
 * Listener that is notified by an AudibleStream.
 */
public interface StreamListener {

    /**
     * Notifies the listener of a string appended to the stream.
     *
     * @param source the source of the operation
     * @param text the string sent to the stream
     */
    public void append(AudibleStream source, String text);

    /**
     * Notifies the listener that the stream is closed.
     *
     * @param source the source of the operation
     */
    public void close(AudibleStream source);
    /**
     * Shared do-nothing listener, usable where a listener is required but no notifications matter.
     */
    public static StreamListener NULL = new Null() ;

    public static class Null implements StreamListener {
        public void append(AudibleStream source, String text) {}
        public void close(AudibleStream source) {}
    }
}
