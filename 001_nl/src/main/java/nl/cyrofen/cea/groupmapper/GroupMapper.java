package nl.cyrofen.cea.groupmapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeSet;

import nl.cyrofen.cea.chunk.ChunkHeader;
import nl.cyrofen.cea.chunk.SubLog;
import nl.cyrofen.cea.gensub.database.DatabaseException;
import nl.cyrofen.cea.gensub.database.DatabaseIF;
import nl.cyrofen.cea.gensub.generating.grouping.GroupingImpl;
import nl.cyrofen.cea.gensub.generating.model.GemMeta;
import nl.cyrofen.cea.logging.CrmTrace;
import nl.cyrofen.cea.logging.LogSink;
import nl.cyrofen.cea.logging.MainLogger;
import nl.cyrofen.util.FileUtils;

/**
 *  GroupMapper selects a grouping set and prepares the grouping
 *  files used by the webapp.
 */
public class GroupMapper {

    /**
     *  String constant (using default=true) for encoding config file (and hence grouping chunks)
     */ 
    public static final String STR_DEFAULT_CHARSET = "ISO-8859-1";
    /**
     *  String constant for encoding of non-chunk files (like grouping files (epw.cfg)).
     */
    public static final String CFG_ENCODING = "UTF-8";
    
    /**
     * propertyname containing the used encoding for a configfile
     */
    public static final String STR_PROP_ENCODING = "encoding";
    

    /**
     * The platform file separator.
     */
    private final static String FS = File.separator;
    // The root directory of the grouping sets and its sections.
    public final static String GROUPING = ".."+FS+"config"+FS+"grouping";
    public final static String AUTOMATIC = GROUPING+FS+"automatic";
    public final static String COMMITTED = GROUPING+FS+"committed";
    public final static String WORK = GROUPING+FS+"work";
    
    /** Default max date for timestamp */
    public static final String MAXDATE         = "99999999999999";
    /** Default lowest date for timestamp */
    public static final String MINDATE         = "20000101000000";
   
    
    static final int NOLOGFILE      = 201;
    static final int OPTION1        = 202;
    static final int IOMERGE        = 203;
    static final int IODATABASE     = 204;
    static final int READINGCONFIG  = 205;
    static final int INVALIDLINE    = 206;
    static final int CREATECONFIG   = 207;
    static final int NOCHUNKNAMES   = 208;
    static final int IOREADCHUNKNAMES = 209;
    static final int IOWRITE        = 210;
    static final int MERGING        = 211;
    static final int RENAME         = 212;
    static final int NOPOLICYSET    = 213;
    static final int DEPEND         = 214;
    static final int GROUPCREATE          = 215;
    static final int GROUPNAMES     = 216;
    static final int GROUPRENAME    = 217;
    static final int COPYFAILED    = 218;
    static final int IOCONFIGREAD   = 219;


    protected DatabaseIF    d_dbinterface;
    protected String        d_database; // name of standoff database
    protected Set           d_platforms;
    protected String        d_groupChunksFile;
    protected String        d_matchDate;
    protected String          d_section; // which section to use: newest, matching, committed, work
    protected String          d_dir;       // when section is committed or work, which directory in that section.
    protected LogSink       d_log;

    
    // the enumeration of section names to choose from.
    private final static String[] SECTIONS = {"newest", "matching", "committed","work"};

    /**
     * Constructor.
     * Selects the user policy section from the given section index.
     * 
     * @param dbinterface
     * @param database
     * @param platforms
     * @param groupChunksFile
     * @param matchDate
     * @param section  index of the user policy section (newest,matching,committed,work)
     * @param dir  specific dir for section 'committed' or 'work'
     * @param log
     */
    public GroupMapper( DatabaseIF dbinterface,
                        String database,
                        Set platforms,
                        String groupChunksFile,
                        String matchDate,
                        String section,
                        String dir,
                        LogSink log ) {
        d_dbinterface        = dbinterface;
        d_database           = database;
        d_platforms          = platforms;
        d_groupChunksFile    = groupChunksFile;
        d_matchDate          = matchDate;
        d_log                = log;
        d_dir                = dir;
        if( d_dir != null ) {
            // Recorded before the section is parsed, so the grouping directory is stored even when
            // the section string is invalid.
            storeDatabaseProperty( "grouping", d_dir );
        }
        if( section == null ) {
            return; // no user policy section (AutoPolicy): nothing to select or store
        }
        try {
            // A non-integer section falls back to index 1 ("matching"), and "1" is what gets
            // stored as the section property. Negative values are folded by abs and modulo, so
            // "-2" and "6" both select "committed".
            int sectiontype = Math.abs(Integer.parseInt(section)) % SECTIONS.length;
            d_section = SECTIONS[ sectiontype ];
        } catch( NumberFormatException nfe ) {
            d_section = SECTIONS[ 1 ];
            log.error("GroupMapper: section property must be an integer, was:'" + section + "' defaulting to 1 (" + d_section + ")" );
            section = "1";
        }
        // Only reached with a parseable or defaulted section, so the stored value is always an
        // integer string.
        if( section != null ) {
            storeDatabaseProperty( "section", section );
        }
    }
    
    /**
     *  Selects the grouping set, installs the grouping factory and copies
     *  the policy files of the grouping set into the database.
     */
    public boolean work() {
        // Unreadable chunk name files only log an error; an empty list is used and no grouping
        // chunks are merged.
        List chunks = readChunkNameFile (d_groupChunksFile);
        d_log.message("Using automatic policy of " + d_matchDate ); 
        storeDatabaseProperty( "groupingAutoType", "T" );
        storeDatabaseProperty( "groupingAutoSet", d_matchDate );

        // Stays null if d_section is none of the four names, which cannot happen once the
        // constructor had a section (without one, as for AutoPolicy, work is not called).
        File groupingSet = null;
        if( d_section.equals( "newest" ) ) {
            // MAXDATE sorts after every accepted directory name, so this picks the last committed
            // set in name order.
            groupingSet = findGroupingSet( new File(GroupMapper.COMMITTED),GroupMapper.MAXDATE );
        }
        if( d_section.equals( "matching" ) ) {
            groupingSet = findGroupingSet( new File(GroupMapper.COMMITTED),d_matchDate );
        }
        if( d_section.equals( "committed" ) ) {
            // For "committed" and "work" the directory comes from d_dir unchecked; a null d_dir
            // yields a path ending in "null".
            groupingSet = new File( GroupMapper.COMMITTED+FS+d_dir );
        }
        if (d_section.equals( "work" )) {
          groupingSet = new File( GroupMapper.WORK + FS + d_dir);
        }
        
        d_log.message("Using " + d_section + " user policy " + groupingSet); 
        storeDatabaseProperty( "groupingUserSection", d_section );
        storeDatabaseProperty( "groupingUserSet", groupingSet.getPath() );

        // The factory must be installed before any grouping is built, since GroupingImpl obtains
        // groupings through it.
        GroupingFactory gf = new GroupingFactory( chunks, groupingSet ); 
        GroupingImpl.setFactory( gf.logSink( d_log ) );

        
        // copy the selected policyfile into the database. Name is policy.pcy
        File policyFile = new File( groupingSet,"policy.pcy" );
        File destFile = new File( d_database,"policy.pcy" );
        // A missing policy file is logged but does not make work() return false; the result is
        // always true.
        try {
            copyFile( policyFile, destFile );
        } catch( Exception e ) {
            d_log.error( "Unable to copy policy file \"" + policyFile + "\" to \"" + destFile + "\" " + e );
        }
        
        // copy groups.sig
        File sigFile = new File( groupingSet,"groups.sig" );
        // groups.sig is optional, unlike policy.pcy, whose absence is reported as an error.
        if( sigFile.exists() ) {
            destFile = new File( d_database,"groups.sig" );
            try {
                copyFile( sigFile, destFile );
            } catch( Exception e ) {
                d_log.error( "Unable to copy significance file \"" + sigFile + "\" to \"" + destFile + "\" " + e );
            }
        }
        return true;
    }


    /**
     * accepts files that are directories
     */
    public static class PlatformDirFilter implements FileFilter {
      public boolean accept(File pathname) {
        return pathname.isDirectory();
      }
    }

    /**
     * accepts files that are directories and have a name greater than 1970 and less than 3000
     */
    public static class ConfigDirFilter implements FileFilter {
      /**
       * Plain string comparison, so names like "20050101120000" pass while "19700101" itself and
       * non-numeric names sorting outside the range are rejected.
       */
      public boolean accept(File pathname) {
        return (pathname.isDirectory()
            && pathname.getName().compareTo("19700101")>0
            && pathname.getName().compareTo("30000000")<0);
      }
    }

    /**
     * accepts regular files ending in .cfg
     */
    public static class ConfigFileFilter implements FileFilter {
      public boolean accept(File pathname) {
        return pathname.isFile() && (pathname.getName().endsWith(".cfg"));
      }
    }
    
    /**
     * @param groupingFile
     * @throws IOException
     */
    public static void createGroupingFile ( File groupingFile ) throws IOException {
      // EventGroup, ObjectGroup, PeriodGroup, PlatformGroup, SourceGroup
      groupingFile.getParentFile().mkdirs();
      // Overwrites any existing file with the five default sections, each holding only its
      // catch-all "Other" group.
      groupingFile.createNewFile();
      PrintWriter writer = new PrintWriter ( new FileOutputStream( groupingFile ) );
      writer.println ( "[EventGroup]" );
      writer.println ( "\"Other Events\"" );
      writer.println ( "[ObjectGroup]" );
      writer.println ( "\"Other Objects\"" );
      writer.println ( "[PeriodGroup]" );
      writer.println ( "\"Other Periods\"" );
      writer.println ( "[PlatformGroup]" );
      writer.println ( "\"Other Platforms\"" );
      writer.println ( "[SourceGroup]" );
      writer.println ( "\"Other Sources\"" );
      writer.close();
    }

    /**
     * @param database
     * @param platforms
     */
    void createGroupingFiles ( String database, Set platforms ) {
      // <standoff>/<platform>_group.cfg
      Iterator i = platforms.iterator();
      while ( i.hasNext() ) {
        String filename = "<none>";
        try {
          filename = 
              database + File.separator
              + i.next()
              + "_group.cfg";
          CrmTrace.crmTrace ( "creating " + filename );
          File file = new File( filename );
          createGroupingFile( file );
        } catch ( IOException ioe ) {
          d_log.error (
              "I/O error while creating grouping file "
              + filename );
        }
      }
    }

    /**
     * Reads the trimmed chunk file names from the given file.
     */
    public List readChunkNameFile ( String filename ) {
      List chunks = new ArrayList();
      try {
        chunks = FileUtils.readTrimmedLinesFromFile ( filename );
      }
      catch ( FileNotFoundException fnfe ) {
        d_log.error (
            "I could not find file \""
            + FileUtils.absolutePathName(filename)
            + "\" from which to read chunk names." );
      }
      catch ( IOException ioe ) {
        d_log.error (
            "An I/O error occurred while reading " +
            "chunk names from \""
            + FileUtils.absolutePathName(filename)
            + "\"." );
      }
      return chunks;
    }
    
    /**
     * A SaveGrouping is an acceptor that wants to save a grouping
     * @param grouper
     * @param intoFile
     * @throws IOException
     */
    static void writeToFile ( GroupingImpl grouper, File intoFile ) throws IOException {
        // Grouping files are always written as UTF-8, regardless of the encoding their source was
        // read with.
        Writer osw = new OutputStreamWriter(new FileOutputStream(intoFile), GroupMapper.CFG_ENCODING);
        PrintWriter pw = new PrintWriter( osw );
        grouper.accept ( new SaveGrouping ( pw ) );
        pw.close();
    }

    /**
     * @param is
     * @param intoFile
     * @throws IOException
     */
    static void writeToFile(InputStream is, File intoFile, String encoding ) throws IOException {
      // Re-encodes line by line from the chunk encoding to UTF-8; line terminators become the
      // platform separator.
      BufferedReader reader = new BufferedReader( new InputStreamReader( is, encoding ) );
      PrintWriter writer = new PrintWriter( new OutputStreamWriter( new FileOutputStream( intoFile ), GroupMapper.CFG_ENCODING ) );
      String line;
      while ( (line=reader.readLine()) != null ) {
        writer.println( line );
      }
      writer.close();
      reader.close();
    }

    /**
     * @param ch
     * @param intoFile
     */
    void writeConfigFile ( ChunkHeader ch, File intoFile ) {
      try {
        // how many sub logs can a chunkheader have, and which one to use?
        // In practice there is only one log in a gensub chunk
        List l = ch.sublogs();
        if ( l.size() > 0 ) {
            // The encoding key is suffixed with the sublog count, e.g. "encoding3" for three
            // sublogs, matching the last sublog read below.
            String encoding = ch.getProperty( GroupMapper.STR_PROP_ENCODING + l.size() ); 
            if ( encoding == null ) {
                encoding = GroupMapper.STR_DEFAULT_CHARSET;
            }
          // Only the last sublog is copied; earlier ones are ignored.
          SubLog sl = (SubLog) l.get( l.size()-1 );
          intoFile.getParentFile().mkdirs();
          intoFile.createNewFile();
          InputStream in = sl.openInputStream();
          writeToFile ( in, intoFile, encoding );
        } else {
          // With no sublogs an empty file is created, and the parent directory is not created
          // first.
          intoFile.createNewFile();
        }
      } catch ( IOException ioe ) {
        d_log.error (
              "I/O error writing from " + ch +
              " into config file " + intoFile);
      }
    }

    /**
     * To store a property permanently both in the database as well as in the
     * Ini file for the use of the WebApp after new GeneralSubscription data
     * has arrived and groupings have been created. The Database is a central
     * place to store the
     * information: Property is used as a class to display this information in the
     * WebApp to the user.
     * @param name
     * @param value
     */
    void storeDatabaseProperty( String name, String value ) {
        try {
            // store the property in the database. The Property is available 
            // to the WebApp
            d_dbinterface.create(new GemMeta.Property( name, value ) );
           
            //store/add the property in the database.props file. The 
            // is read at start up in the ServletConfig object. One the context 
            // the the property is then read and stored in in the application.
            Properties props = new Properties();
            // The properties file sits beside the database directory, e.g. database "standoff"
            // gives "standoff.props".
            File property_file = new File( d_database + ".props" );
            if( ! property_file.exists() ) property_file.createNewFile();
            
            // Read-modify-write: existing keys are kept and only this name is replaced. Comments
            // in the file are lost on store.
            props.load( new FileInputStream( property_file ) );
            props.put( name, value );
            props.store( new FileOutputStream( property_file ), null );
        } catch (IOException ioe) {
            // An I/O failure here comes after the database entry was created, so the two stores
            // can disagree.
            d_log.printStackTrace(ioe);
        } catch (DatabaseException dbe) {
            d_log.error("An error occurred while storing grouping information into the database");
        }
    }
    
    /**
     * @param target
     * @param fromFile
     * @return
     */
    GroupingImpl mergeConfigFileInto ( GroupingImpl target, File fromFile ) {
      GroupingImpl toBeMerged = new GroupingImpl();
      toBeMerged.setGroupingFile( fromFile );
      toBeMerged.setEncoding( GroupMapper.CFG_ENCODING ); // we create these files ourselves. We therefore know what encoding they have.
      toBeMerged.init(true);
      target.accept ( new MergeGrouping(toBeMerged).logSink(d_log) );
      return target;
    }


    /**
     * @param fromFile
     * @param intoFile
     */
    void mergeConfigFile ( File fromFile, File intoFile ) {
      try {
        // Temp file is made in the target directory so the later rename stays on one file system.
        File mergedFile = File.createTempFile("merge",".cfg",intoFile.getParentFile());
        GroupingImpl target = new GroupingImpl();
        target.setGroupingFile( fromFile );
        target.setEncoding( GroupMapper.CFG_ENCODING ); // we create these files ourselves. We therefore know what encoding they have.
        target.init(true);
        // fromFile is the base and intoFile is merged into it, so the existing target contents are
        // merged onto the new file.
        target = mergeConfigFileInto( target, intoFile );
        Writer osw = new OutputStreamWriter(new FileOutputStream(mergedFile), GroupMapper.CFG_ENCODING);
        PrintWriter pw = new PrintWriter( osw );
        target.accept ( new SaveGrouping(pw) );
        pw.close();
        // The old file is removed before the rename; if the rename fails the merged content is
        // only in the temp file.
        intoFile.delete();
        if ( mergedFile.renameTo( intoFile ) == false ) {
          d_log.error("renaming merged config file " + mergedFile + " to " + intoFile + " failed." );
        }
      } catch ( Exception e ) {
        MainLogger.printStackTrace(e);
        MainLogger.error("Error merging config file:"+e);
        d_log.error("Merging config file "+fromFile+" into "+ intoFile + " failed");
      }
    }


/**
 * static declaration for formatting the date into a string. Note that thirteen
 * M's produce long strings. TimeZones will not have hours that range to 99:99:99
 * so test on something else than test.matches("14[yMdHms]")
     */
    static DateFormat dateformat = null;

    /**
     * Buffer size used by copyFile.
     */
    static final int COPY_BUFFER_SIZE = 32000;


    /**
     * Returns a string representation of the date in the format and timezone
     * of the dateformat in the form of: 14[yMdHms]
        *
     * @param date Date to format
        * @return String
        */
       public static String formatDate( Date date ) {
        // Lazily built and shared with no locking; SimpleDateFormat is not thread-safe, so
        // concurrent callers can corrupt output.
        if (dateformat == null) {
            // Always 14 digits in UTC, e.g. 2005-03-01 12:00:00 UTC gives "20050301120000", the
            // same form as MAXDATE and the directory names.
            dateformat = new SimpleDateFormat("yyyyMMddHHmmss");
            dateformat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        return dateformat.format(date);
       }



    /**
     * returns the latest GroupingSet directory
     * @return latest GroupingSet directory
     */
    public static File latestGroupingSet() {
      File committed = new File(GroupMapper.COMMITTED);
      File res       = findGroupingSet(committed, GroupMapper.MAXDATE);
      // findGroupingSet returns the start directory itself when there are no dated subdirectories;
      // that case maps to null.
      return (res != committed) ? res : null;
    }

    /**
     * Search method to, given a target timestamp, find a grouping set, a collection of chunks with the same timestamp.
     * Walk through dir sorted by alphabet. Start with first, if second dir is before or at
     * date, make it first one etc. till date of next doesnt match date.
     * @param startdir directory to start search from
     * @param matchDate target timestamp, filename of selected directory will be before or equal.
     * @return dir object found
     */
    static File findGroupingSet( File startdir, String matchDate ) {
        File            gs   = startdir;
        // listFiles returns null if the directory does not exist: no set, as for an empty one.
        File            dirs[] = startdir.listFiles( new ConfigDirFilter() );
        if (dirs == null) return gs;
        // Files sort by path, which within one directory is name order, giving chronological order
        // for timestamp names.
        SortedSet       dirnames = new TreeSet( Arrays.asList(dirs) );
        Iterator<File> i    = dirnames.iterator();
        if (i.hasNext()) {
        // The first directory is always taken even if it is newer than matchDate, so there is a
        // result whenever any set exists.
        gs = i.next();
        while (i.hasNext()) {
            File file = i.next();
            // Later entries replace gs while they are at or before matchDate. With sets "20050101"
            // and "20060101" and date "20051231", "20050101" wins.
            if (file.getName().compareTo( matchDate ) <= 0) gs = file;
        }  // else "gs" is the smallest
        }
        return gs;
    }


    /**
     * @param filesToMerge
     * @param intoFile
     */
    void mergeConfigFiles ( File[] filesToMerge, File intoFile ) {
      for ( int i=0; i<filesToMerge.length; i++ ) {
        mergeConfigFile ( filesToMerge[i], intoFile );
      }
    }

    /**
     * @param database
     * @param platforms
     * @param groupingset
     */
    void mergeGroupingSet ( String database, Set platforms, File groupingset ) {
      // ik neem aan dat de filelist hetzelfde is als
      // die gebruikt wordt om de extra files toe te voegen
      // aan de grouping
      // _globalgroupingfiles
      File[] globalFiles = groupingset.listFiles( new ConfigFileFilter() );
      Iterator j = platforms.iterator();
      while( j.hasNext() ) { // do each platform
        File into_file =
                new File (
            database + File.separator
            + j.next()
            + "_group.cfg" );
        mergeConfigFiles ( globalFiles, into_file );
      }

      // _platformgroupingfiles
      Set upperCasePlatforms = new HashSet();
      Iterator k = platforms.iterator();
      while ( k.hasNext() ) {
        // Platform directory names are matched case-insensitively against the configured
        // platforms.
        upperCasePlatforms.add( ((String)k.next()).toUpperCase() );
      }
      File[] gs = groupingset.listFiles( new PlatformDirFilter() );
      for (int i = 0; i < gs.length; i++) {
        File platformDir = gs[i];
        CrmTrace.crmTrace ( "processing directory " + gs[i] );
        String platform = platformDir.getName();
        if (upperCasePlatforms.contains(platform.toUpperCase())) {
          File intoFile =
                new File (
                  database + File.separator
                  + platform
                  + "_group.cfg"
                );
          mergeConfigFiles ( platformDir.listFiles( new ConfigFileFilter() ), intoFile );
        } else {
          CrmTrace.crmTrace ( "platform " + platform + " not found in mapper.cfg" );

        }
      }
    }

    /**
     * Adds the remaining 'other' groups to the grouping file of each platform
     * and saves it.
     * @param database
     * @param platforms
     */
    void createDependGroups( String database, Set platforms ) {
      Iterator i = platforms.iterator();
      while ( i.hasNext() ) {
        File groupingFile =
              new File (
              database + File.separator
              + i.next()
              + "_group.cfg" );
        String command = "<none>";
        try {
          GroupingImpl target = new GroupingImpl();
          target.setGroupingFile ( groupingFile );
          // Plain init() here, unlike init(true) used when reading files created by this class.
          target.init();
          target.accept ( new AddOtherGroups() );
          // save to file
          Writer osw = new OutputStreamWriter(new FileOutputStream(groupingFile), GroupMapper.CFG_ENCODING);
          PrintWriter pw = new PrintWriter( osw );
          target.accept ( new SaveGrouping(pw) );
          pw.close();
        } catch ( Exception e ) {
          d_log.error (
                "Error creating dependency groups through "
                + command
                 + " (" + e + ")");
        }
      }
    }

    /**
     * @param srcFile
     * @param destFile
     * @throws IOException
     * @throws FileNotFoundException
     */
    public static void copyFile( File srcFile, File destFile ) throws IOException, FileNotFoundException {
        destFile.getParentFile().mkdirs();
        // Truncation happens when the output stream opens; createNewFile only ensures the file
        // exists.
        destFile.createNewFile();
        FileInputStream fis = new FileInputStream( srcFile );
        FileOutputStream fos = new FileOutputStream( destFile );

        // The first pass writes zero bytes; the loop stops when read returns -1, so the last real
        // chunk is written before the end is seen.
        byte[] buffer = new byte[ COPY_BUFFER_SIZE ];
        int bytesRead = 0;
        while( bytesRead != -1 ) {
            fos.write( buffer, 0, bytesRead );

            bytesRead = fis.read( buffer );
        }
        fis.close();
        fos.close();
      }

    /**
     * copy a directory recursively to the destination directory.
     * @param sourceDir
     * @param destDir
     * @throws IOException
     * @throws FileNotFoundException
     */
    public static void copyDir( File sourceDir, File destDir ) throws IOException, FileNotFoundException {
        destDir.mkdirs();

        // get the file contents in a sorted list to aid the process to a predictable eventgroup order.
        File dirs[] = sourceDir.listFiles();
        // Sorted so files are copied in a predictable order, which keeps event group order stable.
        SortedSet dirnames = new TreeSet( Arrays.asList(dirs) );
        Iterator i = dirnames.iterator();
        
        while (i.hasNext()) {
            File source = (File) i.next();
            File dest = new File( destDir, source.getName() );
            CrmTrace.crmTrace( "copy " + source + " to " + dest );
            if( source.isDirectory() ) {
                // Recurses with no depth limit; a symbolic link loop would never end.
                copyDir( source, dest );
            } else {
                copyFile( source, dest );
            }
        }
    }
}
