package nl.cyrofen.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.StringTokenizer;

import nl.cyrofen.cea.logging.CrmTrace;
import nl.cyrofen.cea.logging.LogSink;
import nl.cyrofen.util.inifile.GensubContext;

/**  
 * The FileUtils class provides some utility methods to handle files and 
 * to perform system calls.
 * @see java.io.File
 */
public class FileUtils
{


  /** System dependent <code>String</code> representing the newline character. */
  final static String STR_NEWLINE = System.getProperty("line.separator");


  /**
   * Read all lines from input file, each one trimmed
   * @param filename the file name to read from
   * @throws java.io.FileNotFoundException
   * @throws java.io.IOException
   */
  public static List readTrimmedLinesFromFile(String filename)
    throws java.io.FileNotFoundException, java.io.IOException
  {
    // Lines keep their order; an empty file gives an empty list. The reader is closed only when
    // every line was read, so a read error leaves it open.
    List chunks = new ArrayList();
    BufferedReader bf = new BufferedReader(new java.io.FileReader(filename));

    for (String line = bf.readLine(); line != null; line = bf.readLine())
    {
      chunks.add(line.trim());
    }
    bf.close();
    return chunks;
  }

  /**
   * Returns the absolute path name for the given file name
   * @see java.io.File.getAbsolutePath()
   */
  public static String absolutePathName(String filename)
  {
    // A null name is treated as the empty path, which resolves to the current working directory
    // instead of throwing.
    File file = new File((filename == null) ? "" : filename);
    return file.getAbsolutePath();
  }

  /**
   * Issues sytem call (after which {@link System#out System.out} will be
   * written with the output processed by the command
   * @param command the command
   * @return return value of the command
   */
  public static int systemCall(String command)
  {
    // This writer wraps System.out; the shared call flushes it after the command ends.
    return systemCall(command, new OutputStreamWriter(System.out));
  }

  /**
   * Issues sytem call (after which the given file will be
   * written with the output processed by the command
   * @param command  the command to execute
   * @param outfile  file name for appending output
   * @param append   sets if the output is appended to file if it existed
   * @return         return value of the command
   */
  public static int systemCall(String command, String outfile, boolean append)
  {
    FileWriter o = null;
    try
    {
      // The writer is handed to the shared call, which closes it once the command ends; the close
      // here then acts on a writer that is already closed.
      o = new java.io.FileWriter(outfile, append);
      int result = systemCall(command, o);
      o.close();
      return result;
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    // -1 means the command could not be run or its output file could not be opened; it cannot be
    // told apart from a command that itself exits with -1.
    return -1;
  }

  /**
   * Issues sytem call (after which the given file will be
   * written with the output processed by the command
   * @param command the command
   * @param outfile file name for appending output
   * @return        return value of the command
   */
  public static int systemCall(String command, String outfile)
  {
    return systemCall(command, outfile, true);
  }

  /**
   * Copies one process stream line by line to an optional log and an optional writer. Two
   * instances run at once for stdout and stderr and share both targets, so each write is made
   * under that target's lock to keep lines whole.
   */
  static class StreamReader implements Runnable {
    String d_line = "";
    BufferedWriter d_writer = null;
    BufferedReader d_reader = null;
    LogSink d_log = null;
    StreamReader(InputStream is, LogSink log, BufferedWriter writer) {
      d_reader = new BufferedReader(new InputStreamReader(is));
      d_writer = writer;
      d_log = log;
    }
    public void run() {
      try {
        // The loop ends at end of stream, when readLine returns null.
        while (d_line != null) {
          d_line = d_reader.readLine();
          if (d_line != null && d_log != null) {
            synchronized (d_log) {
              d_log.writeFragment(d_line + STR_NEWLINE);
            }
          }
          if (d_line != null && d_writer != null) {
            synchronized (d_writer) {
              d_writer.write(d_line);
              d_writer.newLine();
            }
          }
        }
        d_reader.close();
      } catch (IOException ioe) {
        if (d_log != null) {
          d_log.printStackTrace(ioe);
        } else {
          ioe.printStackTrace();
        }
        // Marks the reader as finished after a failure; the stream is not closed on this path.
        d_line = null;
      }
    }
  }

  /**
   * Either log or writer may be null; output lines go only to the targets that are given.
   */
  private static int systemCall(String command, LogSink log, Writer writer)
  {
    try
    {
      //
      // System call; both stdout and stderr are copied to the log and writer
      //
      Runtime rt = Runtime.getRuntime();
      Process p = rt.exec(command);
      InputStream isout = p.getInputStream();
      InputStream iserr = p.getErrorStream();
      BufferedWriter bw = null;
      if (writer != null) {
        bw = new BufferedWriter(writer);
      }
      // Both streams must be drained while the process runs, or it can block once an OS pipe
      // buffer fills; one thread per stream avoids that.
      Thread tout = new Thread(new StreamReader(isout, log, bw));
      Thread terr = new Thread(new StreamReader(iserr, log, bw));
      tout.start();
      terr.start();
      // waitFor returns once the process exits, but the reader threads may still hold buffered
      // lines.
      CrmTrace.crmTrace("systemCall exit value: "+p.waitFor());
      // The joins must come before the writer is flushed, so every reader line is written.
      terr.join();
      tout.join();
      // Flushed, not closed: the wrapped writer is the caller's and stays usable.
      if (bw != null) bw.flush();
      return p.exitValue();
    }

    catch (IOException ioe)
    {
      if (log != null) {
        log.printStackTrace(ioe);
      } else {
        ioe.printStackTrace();
      }
    }
    catch (InterruptedException ie)
    {
      if (log != null) {
        log.printStackTrace(ie);
      } else {
        ie.printStackTrace();
      }
    }
    return -1;
  }

  /**
   * Issues system call 
   * @param command the command
   * @param out     <code>Writer</code> to which to write the output
   * @return the return value of the command
   */
  public static int systemCall(String command, Writer out)
  {
    // The out argument must not be null; getClass() on it runs before the command does.
    CrmTrace.crmTrace( "systemCall: "+new GregorianCalendar().getTime()+": "+command+" > "+out.getClass());
    return systemCall(command, (LogSink) null, out);
  }

  /**
   * Issues a system call
   * @param command the command
   * @param out     the {@link nl.cyrofen.cea.logging.LogSink} to
   * write the output to
   * @return the return value of the command
   */
  public static int systemCall(String command, LogSink out)
  {
    // The out argument must not be null; getClass() on it runs before the command does.
    CrmTrace.crmTrace( "systemCall: "+new GregorianCalendar().getTime()+": "+command+" > "+out.getClass());
    return systemCall(command, out, (Writer) null);
  }

  /**
   * Returns <code>true</code> if data can be read from input file.
   * This file is by definition empty if its size is zero.
   * @param file <code>File</code>
   */
  public static boolean canReadDataFromFile( File file )
  {
    // A missing file also reports length 0, so it counts as empty.
    return file.length() > 0;
  }

  /**
   * Returns <code>true</code> if data can be read from input file.
   * This file is by definition empty if it does not exist, or
   * if its size is zero.
   * @param filename the input file name
   */
  public static boolean canReadDataFromFile( String filename )
  {
    try {
      java.io.FileInputStream fis = new java.io.FileInputStream(filename);
      // Reading one byte tells apart an empty or unreadable file from one with data, without
      // relying on the size the filesystem reports.
      boolean bCan = (fis.read() != -1); // succeeds only if data is available
      fis.close();
      fis = null;
      return bCan;
    } catch (FileNotFoundException fnfe) {
      // ignore
      return false;
    } catch (IOException ioe) {
      // ignore
      return false;
    }
  }

  /**
   * Simple test for comparing two files line by line.
   *
   */
  static public boolean compareFiles(String f1, String f2)
  {
    BufferedReader r1 = null;
    BufferedReader r2 = null;
    String l1 = null;
    String l2 = null;
    int lineno = 1;
    try
    {
      r1 = new java.io.BufferedReader(new java.io.FileReader(f1));
      r2 = new java.io.BufferedReader(new java.io.FileReader(f2));
      // Both files are read in step. A differing line or one file ending first throws, and the
      // catch turns that into false.
      while (true)
      {
        l1 = r1.readLine();
        l2 = r2.readLine();
        if (l1 != null && l2 != null)
        {
          if (!l1.equals(l2))
          {
            throw new IOException("files differ in line " + lineno + ":" + STR_NEWLINE + "<" + l1 + ">" + STR_NEWLINE+ "<" + l2 + ">" + STR_NEWLINE);
          }
        }
        else if (l1 != null || l2 != null)
          {
            throw new IOException("files are of different sizes");
          }
        lineno++;
        // Reaching here with a null means both files ended on the same line, so they are equal.
        if (l1 == null || l2 == null)
          break;
      }
      r1.close();
      r2.close();
      return true;
    }
    catch (IOException ioe)
    {
      try
      {
        if (r1 != null)
          r1.close();
        if (r2 != null)
          r2.close();
      }
      catch (IOException ioe2)
      {}

      return false;
    }
  }

  /**
   * Return the URL of this filename or null if the file cannot be found
   * Check the paths in the given system property, the working directory
   * and the class resources
   * @param  res      name of a system property holding a path list
   * @param  classname name of a class used to look up in the system class path
   * @param  filename  filename to find in path
   */
  public static URL FindFile(String res, String classname, String filename)
  {
    Class cls = null;
    try
    {
      // Any failure to load the class leaves cls null, so the class resource lookup is skipped.
      cls = Class.forName(classname);
    }
    catch (Exception e)
    {}

    return FindFile(res, cls, filename);
  }

  /**
   * Return the URL of this filename or null if the file cannot be found
   * Check the paths in the given system property, the working directory
   * and the class resources
   * @param  res      name of a system property holding a path list
   * @param  cls      Class used to look up in the system class path
   * @param  filename  filename to find in path
   */
  public static URL FindFile(String res, Class cls, String filename)
  {
    URL url = null;
    if (filename == null)
      throw new NullPointerException("filename == null");

    // Search order: each entry of the path list in the named system property, then the working
    // folder, then class resources. Within the path list, the last entry holding the file wins,
    // because the loop keeps going after a match.
    String paths = System.getProperty(res);
    if (url == null && paths != null)
    {
      StringTokenizer st = new StringTokenizer(paths, System.getProperty("path.separator"));
      while (st.hasMoreTokens())
      {
        String p = st.nextToken();
        try
        {
          File file = new File(p, filename);
          if (file.exists())
            url = file.toURL();
        }
        catch (IOException e)
        {
          /* Ignore */
        }
      }
    }

    if (url == null)
    {
      try
      {
        // The name is joined to the working folder with no separator, so the folder value must
        // already end in one.
        File file = new File(GensubContext.getWorkingFolder() + filename);
        if (file.exists())
          url = file.toURL();
      }
      catch (IOException e)
      {
        /* Ignore */
      }
    }

    if (url == null && cls != null)
    {
      try
      {
        // With a relative name, getResource looks in the package of cls; a leading '/' looks from
        // the class path root.
        url = cls.getResource(filename);
      }
      catch (Exception e)
      {}
    }

    return (url);
  }
  /**
   * Run a command without waiting for it to complete.
   * @param command  the command to execute
   */
  public static void daemonSystemCall(String command) {
    daemonSystemCall(command, null, null);
  }

  /**
   * Issues a system call without waiting for it; the output is
   * read by daemon threads.
   * @param command the command
   * @param log     the {@link nl.cyrofen.cea.logging.LogSink} to
   * write the output to
   * @param writer  <code>Writer</code> to which to write the output
   */
  private static void daemonSystemCall(String command, LogSink log, Writer writer)
  {
    try
    {
      //
      // System call; both stdout and stderr are copied to the log and writer
      //
      Runtime rt = Runtime.getRuntime();
      Process p = rt.exec(command);
      InputStream isout = p.getInputStream();
      InputStream iserr = p.getErrorStream();
      BufferedWriter bw = null;
      if (writer != null) {
        bw = new BufferedWriter(writer);
      }
      Thread tout = new Thread(new StreamReader(isout, log, bw));
      Thread terr = new Thread(new StreamReader(iserr, log, bw));
      // Daemon reader threads do not keep the JVM alive after the other threads finish.
      tout.setDaemon(true);
      terr.setDaemon(true);
      tout.start();
      terr.start();
      // This close runs at once, while the readers may still be writing to bw.
      if (bw != null) bw.close();
    } catch (IOException ioe) {
      ioe.printStackTrace();
    }
  }
}
