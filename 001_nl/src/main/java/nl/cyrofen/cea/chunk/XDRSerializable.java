/*
 * Lets a type write itself to and read itself from XDR streams.
 */
package nl.cyrofen.cea.chunk;

import java.io.IOException;

public interface XDRSerializable {
    public abstract void writeObject(XDROutputStream out) throws IOException;
    public abstract void readObject(XDRInputStream in) throws IOException;
}
