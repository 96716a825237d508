package nl.cyrofen.cea.gensub.forensic;

import java.util.Comparator;

/**
 * Comparator that orders blocks by their start time, falling back on the
 * natural ordering of the blocks when the start times are equal.
 */
public class BlockByTime implements Comparator {
	/**
	 * Compare timestamps first, then the blocks themselves.
	 * @param l
	 * @param r
	 * @return
	 */
	public int compare(Object l, Object r) {
		int result=0;
		// The null checks below cannot fire, because instanceof is false for null, so a null
		// argument falls through to the exception.
		if(l instanceof PlatformEventScanner.Block && r instanceof PlatformEventScanner.Block) {
			if(l==r) return 0;
			if(l==null) return -1;
			if(r==null) return 1;
			PlatformEventScanner.Block left=(PlatformEventScanner.Block)l;
			PlatformEventScanner.Block right=(PlatformEventScanner.Block)r;
			if(left.starttime()!=null && right.starttime()!=null) {
				// When either start time is null, ordering falls straight to the blocks'
				// own compareTo.
				result=left.starttime().compareTo(right.starttime());
			}
			if(result==0) result=left.compareTo(right);
			return result;
		}
		// Compare Blocks only.
		throw new RuntimeException("This comparator can only sort Blocks");
	}
}
