package nl.cyrofen.cea.groupmapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import nl.cyrofen.cea.chunk.ChunkHeader;
import nl.cyrofen.cea.chunk.SubLog;
import nl.cyrofen.cea.gensub.generating.grouping.GroupingImpl;

/**
 * Factory to build a grouping object.
 */
public class GroupingFactory extends GroupingImpl.GroupingFactory {

  /**
   * Unused here; normalize() is always called in newGrouper.
   */
  private static final boolean SKIP_NORMALIZE = true;

  // lower-cased Option1 value of a chunk -> list of chunk file names
  Map d_name2chunks;

  // Directory of the selected grouping set
  File d_groupingSet;

  // track what merges have been done already
  Set d_merged = new HashSet();

  /**
   * @param theChunks
   * @param aGroupingSet
   */
  public GroupingFactory ( List theChunks, File aGroupingSet ) {
    // Runs before d_groupingSet is set and uses d_log and d_global_chunklist, which must already
    // be initialised when the superclass constructor finishes and field initialisers have run.
    d_name2chunks = makeNameToChunks( theChunks );
    d_groupingSet = aGroupingSet;
  }

  /**
   * @param ch
   * @return
   */
  GroupingImpl readGroupingChunk ( ChunkHeader ch ) {
      List l = ch.sublogs();
      if ( l.size() > 0 ) { // mmm, list could have no entries
          // load via the nmax used property in the ch header
          String encoding = ch.getProperty( GroupMapper.STR_PROP_ENCODING + l.size() );
          if ( encoding == null ) {
              encoding = GroupMapper.STR_DEFAULT_CHARSET;
          }
          try {
              // After finding the substructure and the type of the substructure, read
              // the complete grouping as an input stream.
              // Use latest grouping chunk
          SubLog sl = (SubLog) l.get( l.size()-1 );
          InputStream in = sl.openInputStream();
          GroupingImpl grouper = makeGrouping();
          grouper.setGroupingFile ( in, "groupingchunk" );
          grouper.setEncoding ( encoding );
          grouper.init( true );
          return grouper;
        } catch ( nl.cyrofen.cea.gensub.generating.grouping.GroupingImpl.RuntimeException rte ) {
          d_log.error("error reading " + ch + " " + ":" + rte);
          // A chunk that fails to parse is skipped by callers, which test for null.
          return null;
        }
      } else {
        return null;
      }
  }

  /**
   * @param theChunks
   * @return
   */
  Map makeNameToChunks ( List theChunks ) {
    Map name2chunks = new HashMap();
    Iterator i = theChunks.iterator();
    while ( i.hasNext() ) {
      String chunkfilename = (String) i.next();
      ChunkHeader ch = new ChunkHeader( chunkfilename );
      String option1 = ch.getProperty( "Option1" );
      if ( option1 == null ) {
          d_log.message("There is no valid Option1 in " + ch);
          continue;
      }
      option1 = option1.toLowerCase();
      // Keys are lower-cased, so "Global_Group.cfg" is also treated as global.
      if ( option1.equals( "global_group.cfg" ) ) {
        // this grouping chunk should be merged into all platform groupings.
        d_global_chunklist.add ( chunkfilename );
        d_log.message ( "GroupMapper: using global grouping chunk " + chunkfilename + " will be merged with grouping files for all platforms" );
      } else {
          List chunklist =
            (List) name2chunks.get( option1 );
          if ( chunklist == null ) {
            chunklist = new Vector();
            name2chunks.put ( option1, chunklist );
          }
          chunklist.add ( chunkfilename );
      }
    }
    return name2chunks;
  }

  private GroupingImpl makeGrouping( ) {
    GroupingImpl result = new GroupingImpl();
    result.setLogSink( d_log );
    result.setEncoding( GroupMapper.CFG_ENCODING ); 
    return result;
  }

  /**
   * Merge this 'fromFile' into this target grouping.
   * @param target
   * @param fromFile
   * @return
   */
  GroupingImpl mergeConfigFileInto ( GroupingImpl target, File fromFile ) {
    try {                
      GroupingImpl toBeMerged = makeGrouping();
      toBeMerged.setGroupingFile( fromFile );
      toBeMerged.init( true );
      // pass in the using acceptor the target on which to change something.
      target.accept ( new MergeGrouping(toBeMerged).logSink(d_log) );
    } catch ( nl.cyrofen.cea.gensub.generating.grouping.GroupingImpl.RuntimeException rte ) {
      d_log.error("error merging " + fromFile + " " + ":" + rte);
      // Callers ignore the return value, so a failed merge leaves target as it was after earlier
      // merges.
      return null;
    }
    return target;
  }

  private static final List EMPTY = new ArrayList ( 0 );

  /**
   * Chunk streams that should be merged into the grouping for all platforms
   */
  private List d_global_chunklist = new ArrayList();

  /**
   * @param name
   * @return a List of chunks that should contribute groups to the specified name group config
   */
  List nameToChunks ( String name ) {
    // Lookup key is "<lowercased name>_group.cfg", the same form as the lower-cased Option1
    // values.
    List result = (List)d_name2chunks.get ( name.toLowerCase()+"_group.cfg" );
    if ( result == null ) {
      result = new ArrayList();
    }
    // When a list exists in the map, globals are appended to that stored list, so repeated calls
    // for the same name add the global chunks again.
    result.addAll( d_global_chunklist );
    return result;
  }

  /**
   * @param name the platformname
   * @return a List of Files != <platform>_group.cfg that should be merged
   */
  List nameToFiles ( String name ) {
      List files = new ArrayList();
      // add global files that go into every grouping as well
      File[] globalFiles = d_groupingSet.listFiles( new GroupMapper.ConfigFileFilter() );
      if ( globalFiles != null ) {
          files.addAll(Arrays.asList(globalFiles));
      }
      // also add platform specific configfiles into grouping for that platform
      File platformDir = new File(d_groupingSet,name);
      File[] platformFiles = platformDir.listFiles( new GroupMapper.ConfigFileFilter() );
      if ( platformFiles != null ) {
          files.addAll(Arrays.asList(platformFiles));
      }
      return files;
  }


  /**
   * Create a grouping for a certain user. The resulting grouping has all platform groups
   * but not the grouping for other users.
   * @param platform the platform which this grouping will be for (used for merging grouping chunks)
   * @param filename filename to use for the grouping config file
   * @param directory the directory in which the filenamed groupingfile will be placed
   * @return the grouping for the user with the specifed usergroup
   */
  public GroupingImpl newGrouper ( String platform, String filename, File directory ) {
      File newfile = new File( directory, filename );
    // A file is reused only if this factory built it in this run; files left from earlier runs are
    // rebuilt.
    if ( d_merged.contains( filename ) && newfile.exists() ) {
        // mmm, we are reading the same config file every time...
            // we do need a new grouping however, if we do not return a new grouping
            // grouping will never be similar to the file (handling of dependgroups, other_other)
            // and writing duplicate groups/events will occur.
            GroupingImpl grouper = makeGrouping();
            grouper.setGroupingFile( newfile );
            grouper.init();
            return grouper;
        }
      try {
        // groupingfile does not exists. compile a new one and write to the target file
          GroupMapper.createGroupingFile(newfile);
          GroupingImpl grouper = makeGrouping();
          grouper.setGroupingFile(newfile);
          grouper.init( true );
        Iterator i = nameToChunks ( platform ).iterator();
        while ( i.hasNext() ) {
          ChunkHeader ch = new ChunkHeader( (String) i.next() );
          GroupingImpl toMerge = readGroupingChunk(ch);
          // In every chunk multiple grouping sets could exists (which is used for incremental updates to
          // grouping chunks. The last set contains the last official groups.
          // It is not possible to merge all grouping sets of a chunk because of the addition of
          // '_(n)' to non-new groups in a changed grouping. These would add to much garbage to the
          // resulting _group.cfg file
          if ( toMerge != null ) 
              grouper.accept ( new MergeGrouping(toMerge).logSink( d_log ) );
        }
        // now merge the config files of the grouping set to get special cases.
        Iterator fileIterator = nameToFiles( platform ).iterator();
        while ( fileIterator.hasNext() ) {
            mergeConfigFileInto(grouper,(File)fileIterator.next()); // spec: merge a single file (passed on demand) into a grouping
        }
        // Other groups are added after all merges so they cover everything merged, and before
        // normalising and saving.
        grouper.accept( new AddOtherGroups() );
        grouper.normalize();
          GroupMapper.writeToFile ( grouper, newfile );
        d_log.message ( "STATUS: merged " + filename + " for " + platform );
          d_merged.add ( filename );
          return grouper;
      } catch ( IOException ioe ) {
          // The cause is dropped; only the filename is reported.
          throw new RuntimeException ( "unable to create groupingfile for" + filename );
      }
  }
}
