/*
 * Applies a plug ZIP to a CEA installation. Entries are classified by path and wrapped in
 * PlatformEntry subclasses, then checked in turn with isValid; only if every one passes are they
 * applied with handle. Ini entries are compared by version and revision with the ini already in
 * the mapper directory. Mapper and grouping files are copied with a .bak backup, and SQL entries
 * run against a database whose connection data comes from a local record. The connection lives in
 * the shared rdbms field between openDatabase and closeDatabase, and main exits with 0 on success,
 * 1 otherwise.
 */
package nl.cyrofen.cea.gensub.plugger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import nl.cyrofen.cea.chunk.ObjValItem;
import nl.cyrofen.cea.groupmapper.GroupMapper;
import nl.cyrofen.rdbms.Rdbms;
import nl.cyrofen.rdbms.RdbmsException;
import nl.cyrofen.rdbms.RdbmsFactory;
import nl.cyrofen.util.IniProperties;
import nl.cyrofen.util.crmio.LocalDatabase;

public class Plugger {
  private File d_rundir;
  /**
   * Connection defaults, replaced by readEpriseData when the local record holds server, user,
   * password and database.
   */
  private String d_server = "EPRORADB";
  private String d_user = "cearoot";
  private String d_passwd = "<db-password>";
  private String d_eprise = "EpriseDb";

  /** Constructor
  * @param rundir     full directory path of CEA installation
  */
  public Plugger(File rundir) {
    d_rundir = rundir;
    // Plug ini files are kept in config/mappers beside the run directory; GensubEntry reads and
    // writes them there.
    mapperDir = new File(d_rundir, "../config/mappers");
  }

  Plugger(String rundir) {
    this(new File(rundir));
  }


  /**
   * Main program
   *
   * @param arguments path of the plug ZIP file to be applied as first argument
   */
  public static void main(String[] arguments) {
    // The ZIP path is required; the gensub.ini file name is registered with IniProperties before
    // any plug work, and the run directory is the current directory.
    String plugDir = arguments[0];
    IniProperties.setFilename("gensub.ini");
    boolean success = false;
    try {
      Plugger plugger = new Plugger(".");
      ZipFile plugZip = new ZipFile(plugDir);
      success = plugger.plug(plugZip);
      plugZip.close();
    } catch (IOException ioe) {
        ioe.printStackTrace(System.out);
    }
    // Exit status is 0 only when plug returned true; an IOException opening the ZIP gives 1.
    System.exit(success ? 0 : 1);
  }

  void readEpriseData() {
    // Reads the local record keyed by a single item; a RuntimeException from the lookup is treated
    // like a missing record and keeps the defaults.
    LocalDatabase blrec = new LocalDatabase("blrec");
    ObjValItem keyItem = new ObjValItem();
    ObjValItem value = null;
    keyItem.add(new ObjValItem("Enterprise Database Server Data"));
    try {
      value = blrec.get(keyItem);
    } catch (RuntimeException e) {
      value = null;
    }
    if (value != null) {
      // The first element of the value holds the four fields in order: server, user, password,
      // database.
      d_server = (String)value.get(0).get(0).getValue();
      d_user   = (String)value.get(0).get(1).getValue();
      d_passwd = (String)value.get(0).get(2).getValue();
      d_eprise = (String)value.get(0).get(3).getValue();
    }
  }

  /**
   * Entry types that createEntry maps to a handler; any other type, such as "actuator" or null, is
   * skipped by makeMapperEntries.
   */
  public static final Set HANDLED_TYPES = new HashSet(Arrays.asList(new String[] {
      "gensub",   "sql",   "mapper", "grouping"
  }));

  String entryType(String name) {
    // Checks run in order, so "server/gensub.ini" is typed "gensub" before the server rules apply.
    // "plug/server/a.gml" gives "mapper" and "server/x_group.cfg" gives "grouping", while other
    // server files fall through to the actuator test and then to null.
    if (name.endsWith("gensub.ini")) {
      return "gensub";
    } else if (name.endsWith("insert.sql")) {
      return "sql";
    } else if (name.startsWith("server/") || name.indexOf("/server/") != -1) {
      if (name.endsWith(".gsl") || name.endsWith(".gml")) {
        return "mapper";
      } else if (name.endsWith("_group.cfg")) {
        return "grouping";
      }
    }
    if (name.startsWith("actuator/") || name.indexOf("/actuator/") != -1) {
      return "actuator";
    }
    return null;
  }


  /**
   * Determine a name for plug based on the name of file
   *
   * @param filename name of plug ZIP file
   * @return name of plug
   */
  public String plugName(String filename) {
    // Takes the base name up to its first dot, so "/tmp/abc.v2.zip" gives "abc"; an empty base
    // name gives null.
    String name = new File(filename).getName();
    if ("".equals(name)) {
      return null;
    }
    StringTokenizer splitPoint = new StringTokenizer(name, ".");
    name = splitPoint.nextToken();
    return name;
  }


  /**
   * Open connection used by runSql; null when openDatabase has not run or closeDatabase has.
   */
  Rdbms rdbms = null;

  /**
   * connect to database
   */
  void openDatabase() throws RdbmsException {
    // Connection data is reread on every open, so each SQL entry connects with the current local
    // record.
    readEpriseData();
    rdbms = RdbmsFactory.getRdbms(d_server);
    rdbms.openConnection(d_user, d_passwd);
    rdbms.changeDatabase(d_eprise);
  }

  /**
   * execute SQL statement in the opened database
   * @param sql a single SQL statement
   */
  void runSql(String sql) throws RdbmsException {
    // Requires a preceding openDatabase, since rdbms is null otherwise.
    rdbms.execute(sql);
  }

  /**
   * disconnect from database
   */
  void closeDatabase() throws RdbmsException {
    // With no open connection only the field is reset.
    if (rdbms != null) {
      rdbms.closeConnection();
    }
    rdbms = null;
  }

  Properties readPlugInfo(Reader reader) throws IOException {
    Properties result = new Properties();
    // Version defaults to the application version, so both a new plug's info and an installed
    // one's always carry a version key.
    result.put("version", CrmCat.getProperties().get("applicationversion"));
    BufferedReader br = new BufferedReader(reader);
    for(String line = br.readLine(); line != null; line = br.readLine()) {
      int plugIndex = line.indexOf("PlatformPlug:");
      int equalsIndex = line.lastIndexOf("=");
      // Only comment lines whose "PlatformPlug:" marker comes before the last "=" count; all other
      // lines are skipped.
      if (!line.startsWith("#") || plugIndex == -1 ||  equalsIndex == -1
        || !(plugIndex < equalsIndex)) {
        continue;
      }
      // Key and value are the trimmed text around the first "=" after the marker: "# PlatformPlug:
      // revision = 3" stores revision=3.
      String info = line.substring(plugIndex + "PlatformPlug:".length());
      StringTokenizer st = new StringTokenizer(info, "=");
      String key = st.nextToken().trim();
      String value = st.nextToken().trim();
      result.put(key, value);
    }
    return result;
  }

  boolean isInstallable(Map newInfo, Map oldInfo) {
    // Levels are compared in order; a decision at version ends the check before revision is looked
    // at.
    String[] levels = new String[] {"version", "revision"};
    for (int i = 0; i < levels.length; i++) {
      // A plug lacking the level is refused, and an installed ini lacking it accepts the plug.
      // When both maps come from readPlugInfo, neither branch is taken for version.
      if (!newInfo.containsKey(levels[i])) {
        return false;
      }
      if (!oldInfo.containsKey(levels[i])) {
        return true;
      }
      // Values are parsed with ObjValItem.objIdCreate and ordered by its compareTo; an equal level
      // moves on to the next.
      ObjValItem newLevel = ObjValItem.objIdCreate((String)newInfo.get(levels[i]));
      ObjValItem oldLevel = ObjValItem.objIdCreate((String)oldInfo.get(levels[i]));
      int result = newLevel.compareTo(oldLevel);
      if (result != 0) {
        if (result > 0) {
          //plug newer than installed
          return true;
        }
        // An older level refuses the plug; only the revision message adds "or higher".
        log("Incompatible "+levels[i]+" "+
            newInfo.get(levels[i])+" of plug, "+
            levels[i]+" "+
            oldInfo.get(levels[i])+
            (i==0?"":" or higher")+" is needed");
        return false;
      }
    }
    // Both levels are equal, so the same plug is applied again.
    log("reapplying plug");
    return true; // reapply plug with same level
  }


  final File mapperDir;

  /**
   * Compares canonical paths, so ".." in a name is resolved first. A separator is appended so that
   * a sibling such as mappers2 is not taken as inside mappers.
   */
  private static boolean isInside(File baseDir, File file) throws IOException {
    String base = baseDir.getCanonicalPath();
    if (!base.endsWith(File.separator)) {
      base += File.separator;
    }
    return file.getCanonicalPath().startsWith(base);
  }

  /**
   * Extract file from Platform ZIP and apply to destination filesystem.
   *
   */
  class PlatformEntry {
    final ZipFile plugZip;
    final ZipEntry entry;
    /**
     * Target file for handle. MapperEntry and GroupingEntry set it in their constructors but
     * GensubEntry only in isValid, so handle relies on plug having called isValid first.
     */
    File result = null;

    PlatformEntry(ZipFile plugZip, ZipEntry entry) {
      this.plugZip = plugZip;
      this.entry = entry;
    }

    String getName() {
      return entry.getName();
    }

    InputStream getInputStream() throws IOException {
      return plugZip.getInputStream(entry);
    }

    public void writeTo(File destination) throws IOException {
      // An existing destination is renamed to .bak after any older backup is deleted, so only the
      // last previous version is kept.
      log("backuping - "+destination.getPath());
      File fbak = new File(destination.getPath()+".bak");
      fbak.delete();
      destination.renameTo(fbak);
      // Parent directories are created so targets in new directories can be written.
      destination.getParentFile().mkdirs();
      destination.createNewFile();
      log("writing to "+destination+" from "+entry+" in "+plugZip.getName());
      InputStream is = getInputStream();
      FileOutputStream fos = new FileOutputStream(destination);
      byte[] buffer = new byte[32000];
      // The first pass writes zero bytes, then each read refills the buffer until read returns -1.
      for(int bytesRead=0; bytesRead != -1; bytesRead = is.read(buffer)) {
        fos.write(buffer, 0, bytesRead);
      }
      is.close();
      fos.close();      
    }

    boolean isValid() throws IOException, RdbmsException {
      // entry can be extracted
      return true;
    }

    boolean handle() throws IOException, RdbmsException {
      writeTo(result);
      return true;
    }

  }

  class GensubEntry extends PlatformEntry {
    GensubEntry(ZipFile plugZip, ZipEntry entry) {
      super(plugZip, entry);
    }

    boolean isValid() throws IOException, RdbmsException {
      // entry must not be older than previous install
      Properties newPlug = readPlugInfo(new InputStreamReader(getInputStream()));
      String plugname = newPlug.getProperty("name", plugName(plugZip.getName()));
      result = new File(mapperDir, plugname+".ini");
      // A name resolving outside the mapper directory rejects the entry.
      if (!isInside(mapperDir, result)) {
        log("invalid plug name "+plugname);
        return false;
      }
      // With no installed ini, the old info holds only the default version.
      Reader oldPlugReader = new StringReader("");
      if (result.exists()) {
        oldPlugReader = new FileReader(result);
      }
      Properties oldPlug = readPlugInfo(oldPlugReader);
      return isInstallable(newPlug, oldPlug);
    }

  }
  class MapperEntry extends PlatformEntry {
    MapperEntry(ZipFile plugZip, ZipEntry entry) {
      super(plugZip, entry); 
      // Only the file name is kept, so "x/server/a.gsl" is written to the run directory as a.gsl.
      result = new File(d_rundir, new File(entry.getName()).getName());
    }

  }

  class GroupingEntry extends PlatformEntry {
    final String name;
    final String dir;

    GroupingEntry(ZipFile plugZip, ZipEntry entry) {
      super(plugZip, entry);
      // The directory is the name before its last underscore: "abc_group.cfg" goes to
      // abc/abc_group.cfg under a fixed set directory within GroupMapper.COMMITTED.
      name = new File(entry.getName()).getName();
      dir = name.substring(0, name.lastIndexOf('_'));
      File standard = new File(new File(GroupMapper.COMMITTED),"20000101000000") ;
      result = new File(standard, dir+File.separator+name);
    }

    boolean handle() throws IOException, RdbmsException {
      // The latest grouping set also receives the file, but only where it has none yet; an
      // existing file there is left as is. The base handle then writes the fixed set copy.
      File latest = GroupMapper.latestGroupingSet();
      if (latest != null) {
        File groupfile = new File(latest, dir+File.separator+name);
        if (!groupfile.exists()) {
          writeTo(groupfile);
        }
      }
      return super.handle();
    }
  }

  class SqlEntry extends PlatformEntry {
    SqlEntry(ZipFile plugZip, ZipEntry entry) {
      super(plugZip, entry);
    }

    boolean isValid() {
      // Validation only opens and closes a connection, so an unreachable database stops the plug
      // before any entry is applied.
      boolean valid = true;
      try {
        openDatabase();
        closeDatabase();
      } catch(RdbmsException dbe) {
        log("failed to open database: "+dbe);
        valid = false;
      }
      return valid;
    }

    boolean handle() throws RdbmsException, IOException {
      openDatabase();
      log("adding platform to database "+d_eprise);
      StringBuffer statement = new StringBuffer(256);
      BufferedReader reader = new BufferedReader(new InputStreamReader(plugZip.getInputStream(entry)));
      // Lines accumulate into one statement; a line holding only "/" runs it and starts the next.
      // Text after the last "/" is never run.
      for(String line = reader.readLine(); line != null; line = reader.readLine()) {
        if ("/".equals(line)) {
          runSql(statement.toString());
          statement.setLength(0);
        } else {
          // The &&DATABASE. placeholder is replaced with the database name read by readEpriseData.
          line = line.replaceAll("&&DATABASE.", d_eprise);
          statement.append(line);
          statement.append("\n");
        }
      }
      closeDatabase();
      return true;
    }
  }

  PlatformEntry createEntry(ZipEntry entry, ZipFile plugZip, String type) {
    if ("gensub".equals(type)) {
      return new GensubEntry(plugZip, entry);
    }
    if ("mapper".equals(type)) {
      return new MapperEntry(plugZip, entry);
    }
    if ("grouping".equals(type)) {
      return new GroupingEntry(plugZip, entry);
    }
    if ("sql".equals(type)) {
      return new SqlEntry(plugZip, entry);
    }
    // Unknown types give null; makeMapperEntries only passes handled types, so it never adds null.
    return null;
  }

  Collection makeMapperEntries(Enumeration zipEntries, ZipFile plugZip) {
    // Entries keep ZIP order, which is also the order in which they are validated and applied.
    Collection entries = new ArrayList();
    while (zipEntries.hasMoreElements()) {
      ZipEntry entry = (ZipEntry)zipEntries.nextElement(); 
      String type = entryType(entry.getName());
      if (HANDLED_TYPES.contains(type)) {
        entries.add(createEntry(entry, plugZip, type));
      }
    }
    return entries;
  }

  /**
   * All progress and error messages go to standard output.
   */
  public void log(String logmessage) {
    System.out.println(logmessage);
  }

  /**
   * Apply the plug to the directory specified by rundir.
   *
   * @param plugZip Platform plug to be applied
   * @return success; true if the plug is applied; false otherwise
   */
  public boolean plug(ZipFile plugZip) {
    // The mapper directory is created up front, since GensubEntry reads and writes its ini files
    // there.
    if (!mapperDir.exists()) {
      if(!mapperDir.mkdirs()) { 
        log("unable to create "+mapperDir);
        return false;
      }
    }
    log("zipfile = "+plugZip.getName());
    try {
      Enumeration entries = plugZip.entries(); 
      Collection platformEntries = makeMapperEntries(entries, plugZip);
      // A ZIP with no handled entry is not a plug.
      if (platformEntries.isEmpty()) {
        log("Failed: "+plugZip.getName()+" is not valid plug");
        return false;
      }
      // All entries are validated before any is handled, so a rejected entry stops the plug before
      // any file is written or SQL is run.
      for (Iterator i = platformEntries.iterator(); i.hasNext(); ) {
        final PlatformEntry entry = (PlatformEntry)i.next();
        if (!entry.isValid()) {
          log("Failed: entry "+entry.getName()+" is not valid in "+plugZip.getName());
          return false;
        }
      }
      // Handling stops at the first entry returning false; entries already handled stay applied.
      for (Iterator i = platformEntries.iterator(); i.hasNext(); ) {
        final PlatformEntry entry = (PlatformEntry)i.next();
        if (!entry.handle()) {
          return false;
        }
      }
    } catch (IOException ioe) {
      // Any I/O or database exception from validation or handling ends the plug with false.
      log("I/O problem: "+ioe);
      return false;
    } catch(RdbmsException dbe) {
      log("Database problem: "+dbe);
      return false;
    }
    return true;
  }
}
