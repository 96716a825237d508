/*
 * Accepts files whose names sort, as strings, between the start and end names, with both bounds
 * included.
 */
package nl.cyrofen.cea.gensub.forensic;

import java.io.File;
import java.io.FileFilter;

public class RangeFilter implements FileFilter {
    String d_start;

    String d_end;

    public RangeFilter( String start, String end ) {
        d_start = start;
        d_end = end;
    }

    public boolean accept( File file ) {
        return file.getName().compareTo(d_start)>=0 && file.getName().compareTo(d_end)<=0;
    }
}
