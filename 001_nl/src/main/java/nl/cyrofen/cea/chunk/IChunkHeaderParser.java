package nl.cyrofen.cea.chunk;

/**
 * Reads a chunk header file into a FastChunkHeader.
 */
public interface IChunkHeaderParser {
    /**
     * ParseException is not imported, so it is the one of this package, not java.text's.
     */
    FastChunkHeader parse() throws ParseException;
}
