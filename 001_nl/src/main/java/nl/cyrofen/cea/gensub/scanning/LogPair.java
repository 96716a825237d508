/*
 * Pairs a log source with an event read from it and orders pairs by event date, so events from
 * several sources can be sorted together; equal dates from different sources are ordered by source
 * hash code.
 */
package nl.cyrofen.cea.gensub.scanning;

import nl.cyrofen.cea.gensub.matching.PlatformEvent;

public class LogPair implements Comparable {
	public LogSource ls;

	public PlatformEvent pe;

	public LogPair(LogSource aLogSource, PlatformEvent anEvent) {
		ls = aLogSource;
		pe = anEvent;
	}

	public int compareTo(Object o) {
		int result = 0;

		if (this.equals(o))
			return 0;

		LogPair other = null;
		try {
			other = (LogPair) o;

		} catch (Exception e) {
			return 1;
		}

		result = pe.getDate().compareTo(other.pe.getDate());

		if (result == 0 && !ls.equals(other.ls)) {
			return (ls.hashCode() > other.ls.hashCode() ? 1 : -1); // tiebreaker

		}

		return result;
	}
}
