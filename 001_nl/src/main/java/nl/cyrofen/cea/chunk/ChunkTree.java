package nl.cyrofen.cea.chunk;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChunkTree {
static final int CHUNKNAMELENGTH = 8;
Set d_directories = new LinkedHashSet();
Date d_starttime, d_endtime;

public ChunkTree (Date starttime, Date endtime) {
d_starttime = starttime;
d_endtime = endtime;
}

public ChunkTree () {
   // Month is zero-based, so this is 1 February 1980.
   d_starttime = (new GregorianCalendar (1980, 1, 1)).getTime ();
   d_endtime = new Date (System.currentTimeMillis());
}

/**
 * If there are new ChunkHeaders in the subtrees these will added to the collection.
 * @param results is the collection that will be added to
 */
public void getNewChunks (List results) {
   for (Iterator i = d_directories.iterator (); i.hasNext();) {
      Directory dir = (Directory) i.next ();
      dir.getNewChunks (results);
   }
}
 
/**
 * Same as getNewChunks, but only returns the newest in each directory
 * @param results is the collection that will be added to
 */
public void getNewestChunks(List results) {
  for (Iterator i = d_directories.iterator(); i.hasNext(); ) {
    Directory dir = (Directory) i.next();
    dir.getNewestChunks(results);
  }
}


Set d_ignored_files = new LinkedHashSet();
/**
 * Replaces any earlier ignore list rather than adding to it.
 */
public void ignore (Collection list_of_files) { d_ignored_files = new LinkedHashSet (list_of_files); }

public boolean add (File directory) {
   return d_directories.add (new Directory (directory, d_starttime, d_endtime));
}

public boolean remove (File directory) {
   // The lookup works through a fresh Directory, since equality and hash depend only on the
   // directory File.
   return d_directories.remove (new Directory (directory));
}

static final char [] GLYPHS = {
   '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
   'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M',
   'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'
   };

/**
 * Pads to 8 characters and then reverses, so the least significant digit ends up last. For
 * example, "1Z" (built low digit first) becomes "Z1000000", then "000001Z1".
 */
private static String normalize(StringBuffer buffer) {
  while (buffer.length() < CHUNKNAMELENGTH) buffer.append('0');
  buffer.reverse();
  return buffer.toString();
}


/**
 * Normalizes Date names with radix 36 (digits 0-9 and A-Z).
 * The result is padded to at least 8 chars.
 * @param date the Date to normalize
 * @return String
 */
static String normalizedName(Date date) {
   if (date == null) return null;
   StringBuffer result = new StringBuffer();
   long seconds = date.getTime() / 1000;
   // Builds the base-36 digits low first; 0 seconds gives "0" and so "00000000".
   do {
      result.append(GLYPHS[(int) (seconds % GLYPHS.length)]);
      seconds /= GLYPHS.length;
   } while (seconds != 0L);
   return normalize(result);
}

/**
 * A chunk file name is reversed in the same way so it compares with date names. This gives a time
 * order only when names are built low digit first.
 */
static String normalizedName(String chunkname) {
   if (chunkname == null) return null;
   return normalize(new StringBuffer(chunkname));
}

class Directory {
   File d_directory;
   File d_newestchunkheader=null;
   private String d_starttime, d_endtime;
   private String d_newestchunk = "00000000";
   private Matcher d_pattern;

   Directory (File directory, Date starttime, Date endtime) {
      d_directory = directory;
      d_starttime = normalizedName (starttime);
      d_endtime = normalizedName (endtime);

//    Create pattern to find the matching subdirectories
      String pattern = d_directory.getName();
      // Turns the directory name into a case-insensitive glob: dots are literal and '*' matches
      // any run of characters.
      pattern = pattern.replaceAll ("\\.", "\\\\.");
      pattern = pattern.replaceAll ("\\*", ".*");
      pattern = "(?i)^"+pattern+"$";
      d_pattern = Pattern.compile (pattern).matcher ("");
   }
   
   Directory (File dir) {
      this (dir, null, null);
   }
   
   public boolean equals (Object other) {
      return d_directory.equals (((Directory) other).d_directory);
   }
   
   public int hashCode () {
      return d_directory.hashCode();
   }
   
/**
 * Executes the filter and adds new chunkfiles to the results
 * @param results  collection to add the newchunkheaderfiles to
 */
void getNewChunks (Collection results) {
//    go to parentdirectory of topdir
      File topdir = d_directory.getParentFile ();
      if (topdir == null) topdir = new File (".");

//    find all matching directories in topdir
      if (topdir.exists()) {
      // listFiles returns null on an I/O error or for a regular file; such entries are skipped.
      File [] directories = topdir.listFiles (GLOBBER);
      for (int i = 0; directories != null && i < directories.length; i++) {
         File [] headers = directories [i].listFiles (NEWHEADERS);
         if (headers == null) continue;
         List chunks = Arrays.asList (headers);
         results.addAll (chunks);
      }
      }
      // Removes ignored files from the whole results collection, including entries added by
      // earlier directories.
      results.removeAll (d_ignored_files);
}
   
/**
 * Executes the filter and adds the newest chunks to the results
 * @param results collection to add the newest chunkheaderfiles to
 */
void getNewestChunks(Collection results) {
  //go to parentdirectory of topdir
  File topdir = d_directory.getParentFile();
  if (topdir == null) topdir = new File(".");
  //find all matching directories in topdir
  if (topdir.exists()) {
    File[] directories = topdir.listFiles(GLOBBER);
    for (int i = 0; directories != null && i < directories.length;i++) {
      d_newestchunk = "00000000";
      d_newestchunkheader = null;
      // listing runs the filter, which tracks the newest chunk header
      directories[i].listFiles(NEWHEADERS);
      // d_newestchunkheader is reset for each directory, so only this directory's newest is
      // added.
      if (d_newestchunkheader != null) {
        results.add(d_newestchunkheader);
      }
    }
  }
}

   final FilenameFilter NEWHEADERS = new FilenameFilter () {
      public boolean accept (File dir, String name) {
         String normname = ChunkTree.normalizedName (name); // normalized name = end time of chunks = date it was written
         boolean accepted = name.endsWith("0");
         // Header names must end in "0" and lie within (start, end]; the end bound is checked only
         // when one is set.
         if (accepted && d_endtime != null) accepted = normname.compareTo (d_endtime) <= 0;
         if (accepted) {
            accepted = normname.compareTo (d_starttime) > 0;
            // The newest chunk is tracked even when it falls before the start time.
            if (d_newestchunk.compareTo (normname) < 0) {
               d_newestchunk = normname;
               d_newestchunkheader = new File (dir+"/"+name);
            }
         }
         return accepted;
      }
   };

   final FilenameFilter GLOBBER = new FilenameFilter () {
      public boolean accept (File dir, String name) {
         d_pattern.reset (name);
         return d_pattern.matches();
      }
   };
}

}
