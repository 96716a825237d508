/*
 * Contract for a sink that receives platform events one at a time through addEvent and also holds
 * a generator and a chunk header.
 */
package nl.cyrofen.cea.gensub.matching;

import nl.cyrofen.cea.chunk.ChunkHeader;
import nl.cyrofen.cea.gensub.generating.GeneratingIF;

public interface Reservoir
{   
    public abstract void addEvent (PlatformEvent pevent);

    public abstract void finish ();
    public abstract void setGenerator (GeneratingIF gen);
	public abstract GeneratingIF getGenerator ();
	
    public abstract void setChunkHeader (ChunkHeader chunkheader);
}
