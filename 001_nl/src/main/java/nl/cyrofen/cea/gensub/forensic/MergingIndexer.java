/*
 * Merges events found in several sublogs into one time-ordered stream for the outer searcher.
 * Blocks from all chunk files are sorted by time and split into numbered boundaries, and each
 * sublog (chunk file plus block type) gets a child Indexer whose MergingSearcher buffers its
 * events. flushEvents moves those events, sorted, into a shared list for a boundary. doChunks must
 * first assign every block through setBoundaries, then runs the boundaries in order through a
 * BoundaryManager, handing each boundary's list to the outer searcher before starting the next.
 */
package nl.cyrofen.cea.gensub.forensic;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import nl.cyrofen.cea.forensic.glue.EventSourceDescribing;
import nl.cyrofen.cea.gensub.matching.PlatformEvent;
import nl.cyrofen.cea.gensub.scanning.ScanningService;

public class MergingIndexer extends Indexer
{
	/**
	 * Stands in for the outer searcher inside one child Indexer; getEventSource and stoprequested
	 * delegate to the wrapped searcher, which stays null unless the Searcher constructor was used.
	 */
	class MergingSearcher extends Searcher
	{
		List d_events;
		Searcher d_searcher;

		public MergingSearcher(String searchterm)
		{
			d_events = new ArrayList();
			d_searcher = null;
			useCategorizer(true);
			setQuery(searchterm);
		}

		protected void validateFields(){} //Do not validate

		public MergingSearcher(Searcher searcher)
		{
			this(searcher.getSearchterm());
			d_searcher = searcher;
		}

		public void setIndexer(Indexer indexer)
		{
			d_indexer = indexer;
		}

		public void addEvent(PlatformEvent event)
		{
			if(event != null)
			{
				d_events.add(event);
			}
		}
		/**
		 * The buffer is added and cleared while holding the boundary list's lock, and the whole
		 * list is re-sorted, so events flushed by different sublogs interleave by time.
		 */
		public void flushEvents(int boundaryid)
		{
			List events = getList(boundaryid);
			synchronized(events)
			{
				events.addAll(d_events);
				Collections.sort(events, new EventSorter());
				d_events.clear();
			}
		}
		public EventSourceDescribing getEventSource(String server, int lpi)
		{
			return d_searcher.getEventSource(server, lpi);
		}

		protected boolean stoprequested()
		{
			return d_searcher.stoprequested();
		}
	}
	/**
	 * Boundary id to the list of events flushed for it; created lazily by getList.
	 */
	Map d_eventmap = new HashMap();

	/**
	 * Orders by date, then sublog number, then line count; for example, equal dates with sublog
	 * numbers 2 and 5 give -3, so the sublog 2 event comes first.
	 */
	private class EventSorter implements Comparator
	{
		public int compare(Object leftObj, Object rightObj)
		{
			PlatformEvent left = (PlatformEvent) leftObj;
			PlatformEvent right = (PlatformEvent) rightObj;
			int result = left.getDate().compareTo(right.getDate());
			if(result == 0)
			{
				//Fallback to sequence number in same sublog
				result = left.getSubLogNumber() - right.getSubLogNumber();
			}
			if(result == 0)
			{
				//Fallback to Linecount
				result = left.getLineCount() - right.getLineCount();
			}
			return result;
		}
	}
	
	/**
	 * Creates the list on first use; access to d_eventmap is locked on the map itself, and callers
	 * lock the returned list.
	 */
	private List getList(int boundaryid)
	{
		synchronized(d_eventmap)
		{
			List mergedevents = ((List) d_eventmap.get(new Integer(boundaryid)));
			if(mergedevents == null)
			{
				mergedevents = new ArrayList();
				d_eventmap.put(new Integer(boundaryid), mergedevents);
			}
			return mergedevents;
		}
	}
	
	public MergingIndexer(Searcher searcher)
	{
		super(searcher);
	}

	public void doChunks(List chunks, ScanningService scanning)
	{
		BoundaryManager bm = new BoundaryManager(scanning);
		SortedSet blocksbytime = getSortedBlocks(chunks);
		final int boundarylimit = setBoundaries(bm, blocksbytime);
		// The blocks are held by the child indexers from here on, so the sorted set is no longer
		// needed.
		blocksbytime.clear();

		// On any failure all child indexers are asked to stop before the error is rethrown; a
		// boundary's events are merged only after its indexers are done.
		for(int id=0;id<boundarylimit && !stoprequested();id++)
		{
			try
			{
				bm.startBoundary(id);
				bm.sleepUntilDone(id);
			}
			catch (Throwable e)
			{
				requestStop();
				d_indexermap.clear();
				throw new RuntimeException("Error searching", e);
			}
			doMerge(id);
		}
		d_indexermap.clear();
	}
	
	//Assigns the blocks to boundaries and returns the number of boundaries
	int setBoundaries(BoundaryManager bm, SortedSet blocksbytime)
	{
		PlatformEventScanner.Block previousblock = null; 

		Indexer indexer = null;
		int boundaryid=0;
		boolean overlap = false;
		Map previousBlocks = new HashMap();
		boolean outOfOrder = false;
		for(Iterator blocks = blocksbytime.iterator(); blocks.hasNext();)
		{
			PlatformEventScanner.Block block = (PlatformEventScanner.Block) blocks.next();
			if(previousblock != null)
			{
				overlap = block.overlaps(previousblock);
				indexer = getIndexer(previousblock, boundaryid, outOfOrder);
				bm.addIndexer(indexer, boundaryid);
			
				if(!overlap || outOfOrder)
				{
					markBoundary(boundaryid);
					boundaryid++;
				}
			}
			outOfOrder = blockOutOfOrder(previousBlocks, block);
			previousblock = block;
			if(stoprequested())
			{
				// The block held in previousblock is not assigned when stopping here.
				return boundaryid;
			}
		}
		if(previousblock != null)
		{
			indexer = getIndexer(previousblock, boundaryid, outOfOrder);
			bm.addIndexer(indexer, boundaryid);
			markBoundary(boundaryid);
			boundaryid++;
		}
		return boundaryid;
	}
	/**
	 * True when the block starts before the last block seen for the same sublog; the block becomes
	 * that sublog's latest either way.
	 */
	private boolean blockOutOfOrder(Map previousBlocks, Block block)
	{
		boolean outOfOrder = false;
		String sublogkey = getSublogKey(block);		
		Block previous = (Block) previousBlocks.get(sublogkey);
		if(previous != null)
		{
			outOfOrder = previous.getStart() > block.getStart();
		}
		previousBlocks.put(sublogkey, block);
		return outOfOrder;
	}
	/**
	 * Sublog key to its current child Indexer; cleared once processing ends or fails.
	 */
	private Map d_indexermap = new HashMap();
	/**
	 * Keyed by sublog key plus boundary id; later puts overwrite, so the entry is the last block
	 * of that sublog in the boundary.
	 */
	private Map d_lastblockmap = new HashMap();
	
	private Indexer getIndexer(PlatformEventScanner.Block block, int boundaryid, boolean newindexer)
	{
		String key = getSublogKey(block);
		Indexer indexer = (Indexer) d_indexermap.get(key);
		// An out-of-order block replaces the sublog's indexer, so later blocks of that sublog go
		// to the new one.
		if(indexer == null || newindexer)
		{
			MergingSearcher ms = new MergingSearcher(d_searcher);
			indexer = new Indexer(ms);
			ms.setIndexer(indexer);
			indexer.useCategorizer(usingCategorizer());
			indexer.d_scanning = d_scanning;
			d_indexermap.put(key, indexer);
		}
		indexer.addBlock(block.chunkfile(), block);
		d_lastblockmap.put(key+":"+boundaryid, block);
		return indexer;
	}
	private String getSublogKey(PlatformEventScanner.Block block)
	{
		return ""+block.chunkfile()+":"+block.getType();
	}
	/**
	 * Stamps the boundary id on the last block each known sublog added to this boundary.
	 */
	private void markBoundary(int boundaryid)
	{
		for(Iterator indexerkeys = d_indexermap.keySet().iterator(); indexerkeys.hasNext();)
		{
			String key = ((String) indexerkeys.next())+":"+boundaryid;
			PlatformEventScanner.Block block = (Block) d_lastblockmap.get(key);
			if(block != null)
			{
				block.boundaryid(boundaryid);
			}
		}
	}
	private void doMerge(int boundaryid)
	{
		Collection mergedevents = getList(boundaryid);
		// Events go to the outer searcher in the list's sorted order, and the list is emptied
		// afterwards.
		synchronized(mergedevents)
		{
			for(Iterator events=mergedevents.iterator();events.hasNext();)
			{
				PlatformEvent event = (PlatformEvent) events.next();
				d_searcher.addEvent(event);
			}
			mergedevents.clear();
		}
	}
	SortedSet getSortedBlocks(List chunklist)
	{
		// A TreeSet keeps only one of any blocks that BlockByTime compares as equal.
		SortedSet result = new TreeSet(new BlockByTime());
		for(Iterator chunks=chunklist.iterator();chunks.hasNext();)
		{
			File chunk = (File) chunks.next();
			result.addAll(getBlocks(chunk));
		}
		return result;
	}
	public void requestStop()
	{
		super.requestStop();
		d_log.message("MergingIndexer: requesting "+d_indexermap.values().size()+" Indexers to stop");
		// Stop requests reach every child indexer in the map.
		for(Iterator indexers = d_indexermap.values().iterator(); indexers.hasNext();)
		{
			Indexer indexer = (Indexer) indexers.next();
			indexer.requestStop();
		}
	}
}
