package nl.cyrofen.cea.gensub.forensic;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

import nl.cyrofen.cea.gensub.scanning.ScanningService;

/**
 * The commandqueue takes commands for later execution.
 *
 * STATE MODEL
 * In order to recover from failures in a CommandProcessor loop, state
 * information needs to be available.
 *
 */
public abstract class Command implements Serializable {
	private static final long serialVersionUID = -4589347684569845L;
	/**
	 * Together with the chunk, the sequence number identifies a command in equals; it is zero
	 * until set.
	 */
	private long d_sequence;
	abstract void execute(Indexer indexer,ScanningService service) throws IOException;
	/**
	 * Probable target of the command.
	 */
	protected File d_chunk;
	Command(File chunk) {
		d_chunk=chunk;
	}
	public Command setSequence(long sequencenumber) {
		d_sequence=sequencenumber;
		return this;
	}
	public long getSequence() {
		return d_sequence;
	}
	public File getChunk() {
		return d_chunk;
	}
	public boolean equals(Object o) {
		if(o==null) return false;
		if(!(o instanceof Command)) return false;
		Command other=(Command)o;
		// A null chunk throws here; hashCode is not overridden to match this equals.
		return ((this.d_sequence==other.d_sequence) && d_chunk.equals(other.d_chunk));
	}
}
