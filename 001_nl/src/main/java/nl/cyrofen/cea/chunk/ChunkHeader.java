/*
 * Holds the header of a chunk log: platform identity, start and end time, a map of named string
 * properties and a map of sublogs keyed by their id string. A header is built empty, built from
 * arguments for a new chunk, or parsed from a header file with ChunkParser, with the result handed
 * to readHeader. writeHeader writes the same text layout back to d_filename. Header file names end
 * in "0", which the File constructor checks and the argument constructor produces.
 */
package nl.cyrofen.cea.chunk;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import nl.cyrofen.cea.logging.LogSink;
import nl.cyrofen.cea.logging.SimpleLogger;
import nl.cyrofen.util.IniProperties;

public class ChunkHeader {
   public static final String UNKNOWNTYPE="Unknown platform type";
   public static final String UNKNOWNNAME="Unknown platform name";
   String d_chunkName;
   String d_platformInstanceName=UNKNOWNNAME;
   String d_platformName=UNKNOWNTYPE;
   Date d_starttime = new Date(0);
   Date d_endtime = new Date();
   String d_filename;
   int d_noofsublogs = 0;
   Object d_parent = null;
   /**
    * Shared by every instance; setLogSink swaps it for all of them.
    */
   static LogSink s_log = new SimpleLogger(System.out);
   Properties d_iniproperties = null;

   public static void setLogSink (LogSink l) { s_log=l; }

   /**
    * Only the property map is created here; d_sublogs stays null in this case.
    */
   public ChunkHeader () { d_chunkproperties = new HashMap (); }
   /**
    * Describes a new chunk: the file name is the chunk name plus "0" (e.g. "ABC" gives "ABC0"),
    * and the platform names are mirrored into the properties. One empty sublog with no file name
    * is registered. Only a null platform name is rejected.
    */
   public ChunkHeader (String platforminstancename, String platformname, Date starttime, Date endtime, String chunkname)
   throws ParseException {
      d_platformInstanceName = platforminstancename;
      d_platformName = platformname;
      if (d_platformName == null) throw new ParseException ("empty platformname");
      d_starttime = starttime;
      d_endtime = endtime;
      d_noofsublogs = 1;
      d_chunkName = chunkname;
      d_filename = new StringBuffer ().append (chunkname).append ("0").toString();
      d_sublogs = new HashMap ();
      d_chunkproperties = new HashMap ();
      d_chunkproperties.put ("platformtype", platformname);
      d_chunkproperties.put ("platformname", platforminstancename);
      d_sublogs.put ("5.4.3.2.1.0.13.1", new SubLog (this, null, 0, 0, ObjValItem.objIdCreate ("5.4.3.2.1.0.13.1")));
   }

   /**
    * The encoding comes from the "headerencoding" ini setting and defaults to ISO-8859-1. Every
    * failure is logged to s_log and swallowed, so the header may be left partly filled.
    * d_chunkName is never set here, so getChunkName returns the file name.
    */
   public ChunkHeader (String filename)  {
      d_filename = filename;
      d_sublogs = new HashMap ();
      d_chunkproperties = new HashMap ();
      try {
         d_iniproperties = new IniProperties ("ChunkReader", ChunkHeader.class.getName());
         String encoding = d_iniproperties.getProperty ("headerencoding");
         if (encoding == null) encoding = "ISO-8859-1";
         ChunkParser parser = new ChunkParser (new InputStreamReader (new FileInputStream (filename), encoding));
         Collection root = parser.ObjAscFile ();
         readHeader (root);
      }
      catch (ParseException e)    { s_log.error ("[Parse] error parsing chunkheader "+filename+" :"+e.getMessage()); }
      catch (TokenMgrError e)     { s_log.error ("[TokenMgr] error parsing chunkheader "+filename+" :"+e.getMessage()); }
      catch (IOException e)        { s_log.error ("[IOExc] error parsing chunkheader "+filename+" :" + e); }
      catch (Exception e)         { s_log.error ("[Exc] error parsing chunkheader "+filename+" :" + e); s_log.printStackTrace(e); }
   }

   /**
    * Unlike the String constructor, errors propagate: a name not ending in "0" and lexer
    * TokenMgrErrors both become ParseExceptions.
    */
   public ChunkHeader (File file) throws ParseException, IOException, MalformedURLException {
      d_filename=  file.getCanonicalPath();
      d_chunkName = file.getName();
      if (!d_filename.endsWith ("0")) throw new ParseException ("Wrong File Name");
      d_sublogs = new HashMap ();
      d_chunkproperties = new HashMap ();
      try {
         d_iniproperties = new IniProperties ("ChunkReader", ChunkHeader.class.getName());
         String encoding = d_iniproperties.getProperty ("headerencoding");
         if (encoding == null) encoding = "ISO-8859-1";
         ChunkParser parser = new ChunkParser (new InputStreamReader (file.toURL().openStream(), encoding));
         Collection root = parser.ObjAscFile ();
         readHeader (root);
      } catch (TokenMgrError e) {
         throw new ParseException (e.getMessage());
      }
   }

   /**
    * The parent is stored but not used by this class.
    */
   public void setParent (Object x) { d_parent = x; }
   public Object getParent () { return d_parent; }

   /**
    * Each entry of root is a list of a key ObjValList and a value ObjValList. String keys become
    * chunk properties. The uint key 0 carries instance name, platform name, start time, end time
    * and sublog count, and any other uint key describes a sublog. Keys of other types are ignored.
    */
   public void readHeader (Collection root) throws ParseException {
      Iterator i = root.iterator();
      while (i.hasNext()) {
         List line = (List) i.next();
         ObjValList key = (ObjValList) line.get(0);
         ObjValList value = (ObjValList) line.get(1);

         ObjValItem keyvalue = key.getObjValItem(0);
         if (keyvalue.getType().equals ("string")) {
            ObjValItem valuevalue = value.getObjValItem(0);
            setProperty (keyvalue.getString(), valuevalue.getString());
         }
         if (keyvalue.getType().equals ("uint")) {
            ObjValItem valuevalue = value.getObjValItem(0);
            int sublogno = keyvalue.getInt();
            if (sublogno == 0) {
             d_platformInstanceName = valuevalue.get(0).getString();
             d_platformName = valuevalue.get(1).getString();
             if (d_platformName == null) throw new ParseException ("empty platformname: ");
             d_chunkproperties.put ("platformtype", d_platformName);
             d_chunkproperties.put ("platformname", d_platformInstanceName);
             d_starttime = valuevalue.get(2).getTime();
             d_endtime = valuevalue.get(3).getTime();
             // The stored count is not used by writeHeader, which writes the current number of
             // sublogs instead.
             d_noofsublogs = valuevalue.get(4).getInt();
            } else {
               // A sublog entry holds id, record count, size, then a flat list of alternating
               // property names and values. A sublog whose id was seen before replaces the earlier
               // one.
               ObjValItem id = valuevalue.get(0);
               int reccount = (valuevalue.get(1).getInt());
               int size = (valuevalue.get(2).getInt());
               ObjValItem props = valuevalue.get(3);
               SubLog log = new SubLog (this, d_filename, size, reccount, id);
               d_sublogs.put (id.getString(), log);
               Iterator propi = props.iterator();
               while (propi.hasNext()) {
                  ObjValItem propname = (ObjValItem) propi.next();
                  // A trailing name without a value is skipped.
                  if (!propi.hasNext()) continue;
                  ObjValItem propvalue = (ObjValItem) propi.next();
                  log.setProperty (propname.getString(), propvalue.getString());
               }
            }
         }
      }
   }

   /**
    * Null is stored as an empty string, so getProperty returns "" for such a name and null only
    * for a name never set.
    */
   public void setProperty (String name, String value) {
      if (value == null) d_chunkproperties.put (name, "");
      else d_chunkproperties.put (name, value);
   }

   public String getProperty (String name) { return (String) d_chunkproperties.get (name); }

   public void delProperty (String name) { d_chunkproperties.remove (name); }

   /**
    * Returns the live map, so changes by the caller affect later writes.
    */
   public Map properties () {
      return d_chunkproperties;
   }

   public String getChunkName () {
      if (d_chunkName == null) return d_filename;
      return d_chunkName;
   }

   public String getPlatformInstanceName () { return d_platformInstanceName; }

   public String getPlatformName () { return d_platformName; }

   public Date getStartTime () { return d_starttime; }

   public Date getEndTime () { return d_endtime; }

   /**
    * The "LogPlatformInstance" property overrides the instance name; e.g. platform "X", instance
    * "h1" and no such property give "X:h1".
    */
   public String getEventSourceId () {
      String logplatforminstance = getProperty ("LogPlatformInstance");
      if (logplatforminstance == null) logplatforminstance = d_platformInstanceName;
      return d_platformName+":"+logplatforminstance;
   }

   /**
    * Holds the header's string entries plus the "platformtype" and "platformname" mirrors.
    */
   Map d_chunkproperties;
   /**
    * Maps a sublog id string to its SubLog.
    */
   Map d_sublogs;

   public Iterator iterator () { return d_sublogs.values().iterator(); }

   public SubLog getSubLog (ObjValItem id) {
      return (SubLog) d_sublogs.get (id.getString());
   }

   public SubLog getSubLog (String id) {
      return (SubLog) d_sublogs.get (id);
   }

   /**
    * Copies the sublogs, ordered by id string in TreeMap order, into a new list that callers may
    * change freely.
    */
   public List sublogs () {
      return new ArrayList (new TreeMap (d_sublogs).values());
   }

   public String toString () {
      return getChunkName();
   }

   public String getFileName() { return d_filename; }

   /**
    * Overwrites d_filename with record 0, then one record per sublog numbered from 1 in id order,
    * then all chunk properties sorted by name. Times are written as whole seconds, so 1500 ms
    * becomes "1.000000". The encoding is the ini setting when one was loaded, else ISO-8859-1.
    * IOExceptions become RuntimeExceptions.
    */
   public void writeHeader () {
      try {
         String encoding = (d_iniproperties == null) ? null : d_iniproperties.getProperty ("headerencoding");
         if (encoding == null) encoding = "ISO-8859-1";
         BufferedWriter bw = new BufferedWriter (new OutputStreamWriter (new FileOutputStream (d_filename), encoding));
         bw.write ("((uint) 0) = (((objval) ((string) \""+d_platformInstanceName+"\"(string) \""+d_platformName+"\"(time) "+(d_starttime.getTime()/1000)+".000000(time) "+(d_endtime.getTime()/1000)+".000000(uint) "+d_sublogs.size()+")))\n");
         int index = 1;
         for (Iterator i = new TreeMap (d_sublogs).entrySet().iterator(); i.hasNext();) {
            Map.Entry me = (Map.Entry) i.next();
            String id = String.valueOf(me.getKey());
            SubLog sublog = (SubLog) me.getValue();
            bw.write ("((uint) "+index+") = (((objval) ("+
            "(objid)"+id+"(uint) "+sublog.recordCount()+"(uint) "+sublog.size()+"(objval) ("+
            "");
            for (Iterator j = sublog.properties().entrySet().iterator(); j.hasNext();) {
               Map.Entry sme = (Map.Entry) j.next();
               bw.write ("(string) "+ChunkParser.stringify ((String) sme.getKey())+"(string) "+ChunkParser.stringify ((String) sme.getValue()));
            }
            bw.write ("))))\n");
            index++;
         }
         for (Iterator i = new TreeMap (d_chunkproperties).entrySet().iterator(); i.hasNext();) {
            Map.Entry hme = (Map.Entry) i.next();
            String name = (String) hme.getKey();
            String value = (String) hme.getValue();
            bw.write ("((string) "+ChunkParser.stringify (name)+") = (((string) "+ChunkParser.stringify(value)+"))\n");
         }
         bw.close ();
      } catch (IOException ioe) { throw new RuntimeException ("Could not write chunklog "+d_filename+" :"+ioe); }
   }

   /**
    * Registers an empty sublog under idstring, replacing any sublog already stored under that id.
    */
   public SubLog createSubLog (String idstring) {
      ObjValItem id = ObjValItem.objIdCreate (idstring);
      SubLog sublog = new SubLog (this, d_filename, 0, 0, id);
      d_sublogs.put (idstring, sublog);
      return sublog;
   }

   /// Returns a String instead of a URL
   static final String FS = System.getProperty ("file.separator");
   public String getFileUrl () {
      String name = getFileName();
      if (!name.startsWith (FS)) name=FS+name;
      String url=null;
      String hostname;
      try {
         hostname = InetAddress.getLocalHost().getHostName();
     } catch (UnknownHostException uhe) { hostname = "localhost"; }
      try { url = (new URL("file",hostname,-1,name)).toExternalForm(); }
      catch (MalformedURLException mue) { url = name; }
      return url;
   }
}
