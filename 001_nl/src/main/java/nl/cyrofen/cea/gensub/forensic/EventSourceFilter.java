package nl.cyrofen.cea.gensub.forensic;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the event source directories (name.N) of a server directory that belong to one of the
 * given event sources: the suffix N is the source's index and the server directory is named after
 * its server. Without event sources every directory is accepted.
 */
public class EventSourceFilter implements FileFilter {
	private File d_serverdir;
	private EventSourceDescriptor[] d_esds;
	EventSourceFilter(File serverdir, EventSourceDescriptor[] esds) {
		d_serverdir=serverdir;
		d_esds=esds;
	}
	public boolean accept(File file) {
		// Null or empty descriptors mean no restriction: every directory is accepted.
		if(d_esds==null || d_esds.length==0) return true;
		String name=file.getName();
		// Without a dot, lastIndexOf gives -1 and the whole name is compared as the index;
		// "logs.3" gives "3".
		String ix=name.substring(name.lastIndexOf('.')+1);
		for(int index=0;index<d_esds.length;index++) {
			// Both the server directory's name and the suffix must match the same descriptor.
			if(d_serverdir.getName().equals(d_esds[index].getServername())
					&& ix.equals(String.valueOf(d_esds[index].getIx())))
				return true;
		}
		return false;
	}
}
