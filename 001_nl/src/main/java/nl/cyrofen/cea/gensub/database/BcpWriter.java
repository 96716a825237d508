/*
 * Writes table rows as comma-separated lines into per-table files opened in append mode, keeping
 * one PrintWriter per table name in a map. create fetches or opens the writer for the item's
 * table, clears the line buffer and hands this object to the item, which calls the field methods
 * to build the line and noMoreFields to print it. handle counts events, and considerCommit closes
 * every open file and starts the bulk loader each time that count passes another multiple of the
 * load window. finish closes whatever files are still open.
 */
package nl.cyrofen.cea.gensub.database;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import nl.cyrofen.cea.gensub.generating.model.GemItem;
import nl.cyrofen.cea.gensub.generating.model.GemTable;
import nl.cyrofen.cea.logging.LogSink;
import nl.cyrofen.cea.logging.NullLogger;

public class BcpWriter 
  extends AbstractDatabase
  implements DatabaseService
{
  
  /**
   * Writer for the item currently being written, set by create before the item's fields arrive.
   */
  PrintWriter d_writer;

  LogSink d_log = new NullLogger ();
  int d_countEvents;
  Calendar d_cal;
  TimeZone d_tz;
  NumberFormat d_nf; 
  
  private static final String SEPARATOR = ",";
  
  public BcpWriter (String prefix)
  {
    super ();
    d_prefix = prefix;
    d_cal = Calendar.getInstance ();
    d_tz = TimeZone.getTimeZone ("GMT");
    d_cal.setTimeZone (d_tz);
    // Pads milliseconds to three digits, so 20 ms becomes "020".
    d_nf = new DecimalFormat ("000");
  }

  public void setLogSink (LogSink log)
  {
    d_log = log.getLocalLogSink (CrmCat.getProperties ());
  }

  private BulkLoader d_bulkloader = null;
  
  public BcpWriter bulkLoader (BulkLoader bl)
  {
    d_bulkloader = bl;
    return this;
  }

  String d_prefix = null;

  public void init ()
  {
    d_countEvents = 0;
  }

  /**
   * Shared line buffer, reset by create only, so fields must arrive between one create and its
   * noMoreFields.
   */
  private StringBuffer d_line = new StringBuffer (128);

  public void noMoreFields ()
  {
    // Each field appends its own separator, so the printed line ends with a trailing comma.
    d_writer.println (d_line);
  }
  
  public void textField (Object object)
  {
    d_line.append (cleanUp (object));
    d_line.append (SEPARATOR);
  }

  public void dateField (java.util.Date date)
  {
    textField (formatDate (date));
  }
  
  public void numericField (Object object)
  {
    // Numeric values go in unquoted, unlike textField, which runs them through cleanUp.
    d_line.append (object);
    d_line.append (SEPARATOR);
  }
  
  public void create (GemItem item)
    throws DatabaseException
  {
    try
    {
      d_writer = getWriter (item);
      d_line.setLength (0);
      item.accept (this);
    }
    catch (IOException ioe)
    {
      d_log.printStackTrace (ioe);
      throw new DatabaseException ("Could not open bcp file for " + item.getTableName ());
    }
  }

  String getBcpFilename (String tablename, String postfix)
  {
    String bcpname = tablename + ".bcp" + postfix;
    // With prefix "out/" and table "gem_event" this gives "out/gem_event.bcp.mapping".
    return d_prefix + bcpname;
  }
  
  private Map d_writers = new HashMap ();
  PrintWriter getWriter (GemItem item)
    throws IOException
  {
    String tablename = item.getTableName ();
    PrintWriter result = (PrintWriter) d_writers.get (tablename);
    if (null == result)
    {
      d_log.message ("BcpWriter: opening bcp.mapping file for " + tablename);
      String filename = getBcpFilename (tablename, ".mapping");
      // The event table gets a 32000-character buffer; other tables use the BufferedWriter
      // default.
      if (tablename.equals ("gem_event"))
      {
        result = new PrintWriter (new BufferedWriter (new OutputStreamWriter (new FileOutputStream (filename, true), "utf-8"), 32000));   
      }
      else 
      {
        result = new PrintWriter (new BufferedWriter (new OutputStreamWriter (new FileOutputStream (filename, true), "utf-8"))); 
      }
      d_writers.put (tablename, result);
    }
    return result;
  }
  
  Date d_previousdate=null;
  String d_previousformatteddate=null;
  public String formatDate (Date time)
  {
    // Caches the last result so repeated equal timestamps skip the Calendar work.
    if (d_previousdate==null || !d_previousdate.equals(time))
    {
      StringBuffer result = new StringBuffer (40);
      d_previousdate = time;
      d_cal.setTime (time);
      result.append (d_cal.get (Calendar.YEAR));
      result.append ("-");
      // Only milliseconds are padded: month 3, minute 4 and second 9 print as "3", "4" and "9".
      result.append (d_cal.get (Calendar.MONTH) - Calendar.JANUARY + 1);
      result.append ("-");
      result.append (d_cal.get (Calendar.DAY_OF_MONTH));
      result.append (" ");
      result.append (d_cal.get (Calendar.HOUR_OF_DAY));
      result.append (":");
      result.append (d_cal.get (Calendar.MINUTE));
      result.append (":");
      result.append (d_cal.get (Calendar.SECOND));
      result.append (".");
      result.append (d_nf.format (d_cal.get (Calendar.MILLISECOND)));
    
      d_previousformatteddate=result.toString();
    }
    return d_previousformatteddate;
  }
  
  int d_load_window = 100000;
  int d_event_count = 0;
  int d_commit_count = 0;
  
  public BcpWriter loadWindow (int load_window)
  {
    d_load_window = load_window; 
    return this;
  }
  
  public void handleTable (GemTable table)
  {
    throw new DatabaseException ("BcpWriter can not handle " + table.getTableName ());
  }

  public void handle (GemTable.Event event)
  {
    super.handle (event);
    d_countEvents++;
  }
  
  public int countEvents ()
  {
    return d_countEvents;
  }
  
  public boolean considerCommit () 
  {
    boolean result = false;
    // With a window of 100000, 250000 events and a commit count of 1, 250000/100000 = 2 > 1, so
    // the files are closed, the load starts and the commit count becomes 2. A window of 0 disables
    // this check, which also prevents division by zero.
    if (d_load_window != 0 
     && d_bulkloader != null 
     && d_countEvents / d_load_window > d_commit_count)
    {
      // Files are closed before loading so their buffered content is flushed; later writes reopen
      // the same names in append mode.
      cycleBcpFiles ();
      result = d_bulkloader.startLoad ();
      d_commit_count = d_countEvents / d_load_window;
    }
    return result;
  }
  
  public void cycleBcpFiles ()
    throws DatabaseException
  {
    for (Iterator writers = d_writers.values ().iterator (); writers.hasNext ();)
    {
      PrintWriter writer = (PrintWriter) writers.next ();
      writer.close ();
    }
    // Clearing the map makes the next getWriter call open a fresh writer.
    d_writers.clear ();
  }

  /**
   * Finishes processing, closing all the BCP files that have been written.
   * 
   * @see nl.cyrofen.cea.gensub.database.DatabaseService#finish()
   */
  public void finish ()
  {
    d_log.message ("BcpWriter: closing BCP files");
    cycleBcpFiles ();
  }

  public String cleanUp (Object in)
  {
    // Wraps the text in single quotes and doubles embedded ones, so it's becomes 'it''s'.
    return '\'' + super.cleanUp (in).replaceAll ("'","''") + '\'';
  }
  
}
