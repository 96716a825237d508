package nl.cyrofen.cea.gensub.forensic;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import nl.cyrofen.cea.logging.LogSink;
import nl.cyrofen.cea.logging.SimpleLogger;
import nl.cyrofen.util.inifile.GensubContext;

/**
 * Keeps the pending commands of a CommandProcessor on disk (IndexerDaemon.serverid.cmd in the
 * working folder), so that they can be recovered after a restart. Every change rewrites the file
 * through a temporary file.
 */
class CommandStore {
	private File d_file;
	private List d_commands = new ArrayList();
	private long d_sequence = 0;
	private StateChangedCommand d_laststatechange;
	/**
	 * Messages go to standard output until setLogSink replaces the sink.
	 */
	private LogSink d_log = new SimpleLogger(System.out);

	CommandStore(String serverid) {
		// The working folder is prepended as is, so it must end in a separator.
		d_file = new File(GensubContext.getWorkingFolder() + "IndexerDaemon." + serverid + ".cmd");
	}

	CommandStore setLogSink(LogSink ls) {
		d_log = ls;
		return this;
	}

	/**
	 * Numbers the command, so that two commands for one chunk stay apart, and stores it.
	 */
	synchronized void store(Command command) throws IOException {
		// The counter rises by one per command. After recover it continues above the highest
		// stored number, so numbers are not reused.
		command.setSequence(++d_sequence);
		d_commands.add(command);
		// If persist throws, the command stays in memory while the file still holds the previous
		// list.
		persist();
	}

	synchronized void remove(Command command) throws IOException {
		// A command that is not in the list, by equals, leaves the file untouched.
		if (d_commands.remove(command))
			persist();
	}

	/**
	 * @return the stored commands in the order they were stored; none when there is no file yet
	 */
	synchronized List recover() throws IOException {
		// Cleared first, so a recovered list without a state change does not keep an older one.
		d_laststatechange = null;
		if (d_file.exists()) {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(d_file));
			try {
				// The list from the file replaces the list in memory.
				d_commands = (List) in.readObject();
			} catch (ClassNotFoundException e) {
				throw new IOException("Unreadable command store " + d_file + ": " + e);
			} finally {
				in.close();
			}
			d_log.message("CommandStore: recovered " + d_commands.size() + " commands from " + d_file);
		}
		for (Iterator commands = d_commands.iterator(); commands.hasNext();) {
			Command command = (Command) commands.next();
			d_sequence = Math.max(d_sequence, command.getSequence());
			// The last state change in list order wins.
			if (command instanceof StateChangedCommand)
				d_laststatechange = (StateChangedCommand) command;
		}
		// A copy, so callers cannot change the stored list.
		return new ArrayList(d_commands);
	}

	/**
	 * @return the last state change among the recovered commands, or null
	 */
	StateChangedCommand lastStateChange() {
		return d_laststatechange;
	}

	private void persist() throws IOException {
		// Writing to a .tmp file and renaming it over the store means a failed write leaves the
		// previous file whole.
		File temp = new File(d_file.getPath() + ".tmp");
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(temp));
		try {
			// Every command must be Serializable; otherwise writeObject throws and the store file
			// is not replaced.
			out.writeObject(new ArrayList(d_commands));
		} finally {
			out.close();
		}
		if (!temp.renameTo(d_file))
			throw new IOException("Could not replace " + d_file);
	}
}
