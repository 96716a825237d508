package nl.cyrofen.cea.gensub.forensic;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import nl.cyrofen.cea.gensub.scanning.ScanningService;
import nl.cyrofen.cea.gensub.scanning.ScanningServiceImpl;
import nl.cyrofen.cea.logging.LogSink;
import nl.cyrofen.cea.logging.SimpleLogger;

/**
 * Will probably be started as a thread, this class processes the command queue.
 * Commands are registered in a command store before they are queued and
 * removed from it once completed, so that they can be recovered on startup.
 *
 */
public class CommandProcessor implements Runnable {
	private static final String CP="CommandProcessor: ";
	private static final int ERROR_LIMIT=20;
	private List d_commandQueue=new LinkedList();
	private LogSink d_log = new SimpleLogger(System.out);
	private Indexer d_indexer;
	private boolean d_done;
	private String d_serverid;
	private File d_root;
	private CommandStore d_commandstore;
	private ScanningService d_scanning;
	CommandProcessor setLogSink(LogSink ls) {
		d_log=ls;
		// d_indexer is replaced by newIndexer() without reapplying this call's argument, so later
		// indexers take the log sink held in d_log when they are created.
		d_indexer.setLogSink(ls);
		return this;
	}
	public synchronized void add(Command command) throws IOException {
        // d_commandQueue is set at construction, so this check never fires.
        if (d_commandQueue == null) {
            throw new NullPointerException("Please call init first!");
        }
        synchronized (d_commandQueue) {
          if(!filterCommand(command)) {
            //this works as a transaction.
            d_commandstore.store(command);
            d_commandQueue.add(command);
          }
        }
	}
	/**
	 * Filter incoming command on compatibility with those commands in the queue.
	 * @param command the command proposed to add
	 * @return true iff the command should be filtered nondestructively
	 */
	private boolean filterCommand(Command command) {
		boolean filtered=false;
		if(command instanceof ReindexingCommand) {
			ReindexingCommand rc=(ReindexingCommand)command;
			// This should prevent trouble in most cases.
			if(!rc.needToClearScanners()) {
				// Filter if a queued command already targets the same chunk.
				for(Iterator commands=d_commandQueue.iterator(); commands.hasNext();) {
					Command c = (Command) commands.next();
					if(c.getChunk().equals(command.getChunk()))
						filtered=true;
				}
			}
		}
		return filtered;
	}
	public void restoreCommandQueue() throws IOException {
		// The store is the source of truth; anything queued but not stored is discarded.
		synchronized(d_commandQueue) {
			d_commandQueue.clear();
			d_commandQueue.addAll(d_commandstore.recover());
			d_lastStateChange=d_commandstore.lastStateChange();
		}
	}
	public CommandProcessor(String serverid, File root) {
		d_serverid=serverid;
		d_root=root;
		d_commandstore = new CommandStore(serverid).setLogSink(d_log);
		newIndexer();
	}

	protected void newIndexer() {
		d_scanning = new ScanningServiceImpl();
		// Replaces both indexer and scanning service; callers must close the old indexer's indexes
		// first.
		d_indexer = Indexer.createDefaultIndexer(d_root);
		d_indexer.setServerId(d_serverid);
		d_indexer.setLogSink(d_log);

	}
	Throwable d_cause=null;
	private int error_counter=0;
	private boolean d_needToRecover;
	/**
	 * Create a new indexer, unlock the indexes and restore the command queue
	 * from the command store.
	 */
	public void init() {
			d_needToRecover = false;
			newIndexer();
			d_log.message(
					CP
							+ "Ensuring indexes are unlocked.");
			//Unlock indexes first, possible leftovers of previous crashes
			try {
				// Indexes left locked by a crash would block the new indexer.
				d_indexer.unlockIndex();
			} catch (Exception e) {
				d_log.error(
						CP
								+ "Could not unlock indexes for server");
				d_log.printStackTrace(e);
			}

			try {
				this.restoreCommandQueue();
			} catch (Exception e) {
				// Recovery is left to the caller through needToRecover().
				d_needToRecover = true;
				d_log.warning(
						CP
								+ "Restoring command store failed");
				d_log.printStackTrace(e);
			}
	}
	private StateChangedCommand d_lastStateChange=null;
	public void run() {
		// Never true, since the queue is created at construction.
		if(d_commandQueue==null) return;
		// Commands must carry their own state; this is only for the last
		// known state change. After a failure the queue is restored from
		// the command store and the failed commands are retried.
		error_counter=0;
		while(!d_done) {
			Command command;

			// The queue is read without the lock; commands added meanwhile are picked up on a
			// later pass.
			while(d_commandQueue.size()>0 && !d_done) {
				command=findFirstCommandToRun();

				try {
					command.execute(d_indexer,d_scanning);
					// Removed from the store only after it succeeds, so failed commands stay there
					// for the retry below.
					d_commandstore.remove(command);
					if(command instanceof StateChangedCommand) {
						// A state change needs a fresh indexer, so the current one is closed and
						// replaced.
						d_indexer.closeIndexes();
						d_log.message(CP+ "Starting new indexer");
						newIndexer();
					}
				} catch(Throwable t) {
					d_log.warning(
							CP
									+ "Command "+command.getClass().getName()+" failed:"+t);
					if(error_counter<ERROR_LIMIT)
						d_log.printStackTrace(t);
					// Logged once, when the twenty-first failure is seen.
					if(error_counter==ERROR_LIMIT)
						d_log.message(CP+"20 Exceptions detected: now stopping with logging stack traces");
					d_log.message(CP + "Attempting to close open indexes");
					// The indexer may be in an unknown state after a failure, so it is rebuilt.
					d_indexer.closeIndexes();
					d_log.message(CP + "Creating a new indexer for "+d_serverid);
					newIndexer();
					error_counter++;
				}
			}
			try {
				Thread.sleep(1000);
			} catch(InterruptedException e) {
				// NOP
			}
		       try {
		          if (error_counter>0) {
		            d_log.message("Retrying failed commands.");
		            // Requeues every stored command, the failed ones included, so a command that
		            // always fails is retried every second.
		            this.restoreCommandQueue();
		            error_counter=0;
		          }
		        } catch (IOException ioe) { //suppress bubbling recovery attempts
		          d_log.warning("Could not restore commandQueue");
		          d_log.printStackTrace(ioe);
		        }
		        if (d_done) {
		          d_log.message(CP + "Exiting");
		        }
		}
	}
	/**
	 * Schedule indexers before other commands.
	 * @return best command to run at this moment
	 */
	public Command findFirstCommandToRun() {
		// Command queue can be updated by caller
		synchronized(d_commandQueue) {
			// Try to find and locate indexing commands
			for(Iterator commands = d_commandQueue.iterator(); commands.hasNext();) {
				Command command = (Command) commands.next();
				if(command instanceof IndexingCommand) {
					commands.remove();
					return command;
				}
			}
			for(Iterator commands = d_commandQueue.iterator(); commands.hasNext();) {
				Command command = (Command) commands.next();
				commands.remove();
				return command;
			}
		}
		// Reached only when the queue is empty.
		return null;
	}
	/**
	 * Set flag which causes run() procedure to stop at next loop interval.
	 */
	public void finish() {
		// run() checks this only between commands and after its one-second sleep.
		d_done=true;
	}
    /**
     * If restoring the command store failed, the caller should
     * take drastic action.
     * @return
     */
    public boolean needToRecover() {
      return d_needToRecover;
    }
    /**
     * State of the last recovered state change command, if any.
     * @return
     */
    public Serializable getRecoverState() {
      if(d_lastStateChange!=null) {
        return d_lastStateChange.getState();
      }
      return null;
    }
    public void signalGslChange() {
      // Given the amount of different signals, maybe the scanning service
      // should be switched actively.
      d_scanning.clearScanners();
    }
}
