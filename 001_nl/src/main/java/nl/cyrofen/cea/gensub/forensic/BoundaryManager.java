package nl.cyrofen.cea.gensub.forensic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nl.cyrofen.cea.gensub.scanning.ScanningService;
import nl.cyrofen.cea.gensub.scanning.ScanningServiceImpl;

/**
 * The BoundaryManager is a BlockListener; it receives a notification
 * when the last block before a boundary has been processed. The goal
 * of this class is twofold; to delay indexing by a PlatformEventScanner
 * until the next boundary has been reached, but to otherwise get out
 * of their way as soon as possible. It does this by giving the scanners
 * separate threads. All of this delaying happens on the scanner thread,
 * so that things live in parallel without separate synchronization.
 *
 * To achieve this separation, indexers are collected per boundary.
 * Each indexer subscribes this manager as its listener, so it can be
 * decided whether all indexers have finished a boundary.
 */
public class BoundaryManager implements BlockListener {
	/**
	 * Maps a boundary id (Integer) to the set of indexers still working on it; insertion order is
	 * kept.
	 */
	Map d_boundarymap = new LinkedHashMap();
	private ScanningService d_scanning;
	/**
	 * Identity map used as a set, so an indexer subscribed to several boundaries gets only one
	 * thread.
	 */
	Map d_startedindexers = Collections.synchronizedMap(new IdentityHashMap());
	/**
	 * Constructor for BoundaryManager.
	 */
	BoundaryManager(final ScanningService s) {
		if (s == null) {
			throw new NullPointerException(
				"ScanningService parameter must be set");
		}
		d_scanning = s;
	}
	/**
	 * All indexers are subscribed to at least one boundary, possibly more.
	 * @param indexer
	 * @param boundaryid
	 */
	void addIndexer(Indexer indexer, int boundaryid) {
		Set indexers =
				(Set) d_boundarymap.get(new Integer(boundaryid));
		if (indexers == null) {
			indexers = new LinkedHashSet();
			d_boundarymap.put(new Integer(boundaryid), indexers);
		}
		// Subscribes on every call, so an indexer added to two boundaries subscribes twice.
		indexer.subscribe(this);
		indexers.add(indexer);
	}


	/**
	 * Start a new thread for each of the indexers participating in this
	 * boundary that has not been started yet.
	 */
	public void startBoundary(int boundary) {
		// Throws NullPointerException if no indexer was ever added for this boundary.
		Set indexers = (Set) d_boundarymap.get(new Integer(boundary));
		for(Iterator ixers = indexers.iterator();ixers.hasNext();) {
			Indexer indexer = (Indexer)ixers.next();
			if(d_startedindexers.containsKey(indexer)) continue;
			Thread t = new Thread(new RunSearch(indexer));
			t.setDaemon(true);
			d_threads.add(t);
			t.start();
			d_startedindexers.put(indexer, indexer);
		}
	}

	/**
	 * Flush the events of the finished boundary and wait until the boundary
	 * is closed.
	 * @see nl.cyrofen.cea.gensub.forensic.BlockListener#processed(PlatformEventScanner.Block, PlatformEventScanner)
	 */
	public synchronized void processed(PlatformEventScanner.Block block,PlatformEventScanner scanner) {
		// Id -1 marks a block that closes no boundary, so nothing is flushed and the scanner keeps
		// going.
		if (block == null || block.boundaryid() == -1) {
			return;
		}
		Indexer indexer = (Indexer)scanner;
		MergingIndexer.MergingSearcher ms = (MergingIndexer.MergingSearcher) indexer.getSearcher();
		ms.flushEvents(block.boundaryid());
		// Shouldn't happen; indexers should be subscribed only to their own
		// boundary.
		Set indexers = (Set)d_boundarymap.get(new Integer(block.boundaryid()));
		if(indexers == null || indexers.size()==0) return;
		// Unconditionally remove this indexer.
		synchronized(indexers) {
			indexers.remove(scanner);
		}
		// Wait until sleepUntilDone() releases this boundary.
		try {
			// Parks the scanner thread on this monitor until sleepUntilDone() calls notifyAll(); a
			// stopping scanner is never parked.
			if(!scanner.stoprequested())
				wait();
		} catch(InterruptedException ie) {
			// Interrupting the threads shuts things down.
			scanner.requestStop();
		}
	}
	// If there are no indexers left in the set, this boundary is done.
	private boolean done(int id) {
		Set indexers = (Set)d_boundarymap.get(new Integer(id));
		// Throws NullPointerException once the boundary has been removed from the map.
		return indexers.size()==0;
	}
	/**
	 * Sleep until the boundary id is closed by all known indexers.
	 * @throws Throwable the failure of a search thread or an interruption
	 */
	public void sleepUntilDone(int id) throws Throwable {
		// Polls every 100 ms; it also ends when every search thread has exited, even if the
		// boundary is not empty.
		while(!done(id) && d_cause==null && d_indexercount!=0) {
			try {
				Thread.sleep(100);
			} catch(InterruptedException ie) {
				d_cause=ie;
			}
		}
		if(d_cause!=null) throw d_cause;
		synchronized(this) {
			// Removing the boundary first means later done() calls for this id fail.
			d_boundarymap.remove(new Integer(id));
			// Wakes every scanner parked in processed(), not only those of this boundary.
			notifyAll();
		}
	}
	/**
	 * Share existing services between indexers.  Because of the way indexers are
	 * controlled, a single service per thread is allocated and discarded
	 * when done.  It really is best to save the services somehow.
	 */
	private class ScanningPool {
		private final static int PREFERRED_POOL_SIZE = 3;
		List d_scannings = new LinkedList();
		/**
		 * Creates a service when the pool is empty, so callers never wait.
		 */
		synchronized ScanningService getScanning() {
			if(d_scannings.size()==0) {
				d_scannings.add(new ScanningServiceImpl());
			}
			return (ScanningService) d_scannings.remove(0);
		}
		synchronized void returnScanning(ScanningService s) {
			// Services beyond three are dropped rather than kept.
			if(d_scannings.size()<PREFERRED_POOL_SIZE)
				d_scannings.add(s);
		}
	}
	ScanningPool d_scanningpool = new ScanningPool();
	Throwable d_cause;
	public volatile int d_indexercount=0;
	public class RunSearch implements Runnable {
		private Indexer d_indexer;
		private ScanningService d_scanning;
		RunSearch(Indexer ix) {
			d_indexer=ix;
			d_scanning=d_scanningpool.getScanning();
			// Counted when the runnable is built, not when its thread starts, so sleepUntilDone
			// waits for threads created but not yet running.
			synchronized(BoundaryManager.this) {
				d_indexercount++;
			}
		}
		public void run() {
			try {
				d_indexer.doChunks(d_scanning);
				d_indexer.finish();
				d_startedindexers.remove(d_indexer);
				d_scanningpool.returnScanning(d_scanning);
			} catch(Throwable t) {
				// Failures after a stop request are expected from interruption and are not
				// reported.
				if(!d_indexer.stoprequested()) {
					d_cause=new RuntimeException("Search thread failed",t);
				}
			}
			// Runs on success and failure alike, so a failed thread does not keep sleepUntilDone
			// waiting.
			synchronized(BoundaryManager.this) {
				d_indexercount--;
			}
		}
	}
	private List d_threads = new ArrayList();
	public void stopThreads() {
		for(int index=0;index<d_threads.size();index++) {
			Thread t = (Thread)d_threads.get(index);
			t.interrupt();
			try {
				// Waits for each interrupted thread in turn; a thread that ignores the interrupt
				// blocks this call.
				t.join();
			} catch(InterruptedException ie) {
				// Not much more interesting we can do here.
			}
		}
		d_threads.clear();
	}
}
