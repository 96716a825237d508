package nl.cyrofen.cea.logging;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Properties;

/**
 * The BinLogger logs messages as the SimpleLogger, however, if the logfile
 * exceeds a certain number of logged messages it closes the current logfile
 * and moves it to an archive bin, freeing up room for the active log again.
 * 
 */
public class BinLogger implements LogSink {

  /** Number of bins. */
  int d_numOfBins;

  /** The active logfile. */
  File d_logFile;

  /** True if binning is enabled. */
  boolean d_binMode = false;

  /** Index of the bin last examined. */
  int d_binIndex;

  /** Number of messages written to the active logfile. */
  int d_messageCount;

  /** Number of messages after which the logfile is moved to a bin. */
  int d_messageThreshold;

  /** Logger writing to the active logfile. */
  SimpleLogger d_log;

  /** Stream of the active logfile. */
  FileOutputStream d_fileOutputStream;

  /** Opens the logfile for appending and wraps it in a SimpleLogger. */
  protected SimpleLogger newSimpleLogger(File logFile) throws FileNotFoundException {
    // Opened in append mode, so reopening after a failed bin move keeps the earlier content.
    d_fileOutputStream = new FileOutputStream(logFile.toString(), true);
    return new SimpleLogger(new PrintStream(d_fileOutputStream), true);
  }

  /**
   * Creates new BinLogger for the given logfile, saving it to the next bin
   * every <code>messageThreshold</code> messages logged, using
   * <code>numOfBins</code> bins; if <code>numOfBins &lt;= 0</code> binning is
   * disabled. The properties are not used.
   */
  public BinLogger(File logFile, int messageThreshold, int numOfBins,
      Properties application) throws FileNotFoundException {
    this(logFile, messageThreshold, numOfBins);
  }

  /**
   * Creates new BinLogger for the given logfile, saving it to the next bin
   * every <code>messageThreshold</code> messages logged, using
   * <code>numOfBins</code> bins.
   * 
   * @param logFile the base logfile name.
   * @param messageThreshold the number of messages to be written before saving
   * to the next bin. 0 Will disable binning
   * @param numOfBins the number of bins. 0 Will disable binning
   */
  public BinLogger(File logFile, int messageThreshold, int numOfBins)
      throws FileNotFoundException {
    String resultMessage = null;

    d_logFile = logFile;
    d_messageThreshold = messageThreshold;
    d_numOfBins = numOfBins;
    d_messageCount = 0;

    // Binning needs both a positive bin count and a positive threshold; otherwise the log just
    // grows.
    if (d_numOfBins > 0 && d_messageThreshold > 0) {
      d_binMode = true;

      // An existing log from an earlier run is moved to a bin first, so each start begins with an
      // empty active file.
      if (d_logFile.exists()) {
        resultMessage = renameLogFile();
      } // if
    }

    // OPEN THE LOGFILE.
    d_log = newSimpleLogger(d_logFile);
    // Warnings written at start count towards the threshold like any other message.
    if (resultMessage != null) {
      d_log.warning(resultMessage);
      d_messageCount++;
    }

    if (d_numOfBins <= 0) {
      d_log.warning("BinLogger not opened in bin mode, number of bins <= 0");
      d_messageCount++;
    }

    if (d_messageThreshold <= 0) {
      d_log.warning("BinLogger not opened in bin mode, message threshold <= 0");
      d_messageCount++;
    }
  }

  /**
   * This method finds the next available bin and moves current active logfile
   * to this bin. If all bins are allocated the oldest bin is replaced by the
   * active logfile.<br>
   * <br>
   * If an error occurs during the process an error message is returned, null if
   * successfull.
   * 
   * @return Either an error message or null if no error occured.
   */
  protected String renameLogFile() {
    // Bins are named by appending the index to the log name, e.g. "app.log" with 3 bins uses
    // "app.log0" to "app.log2".
    String message = null;
    File fileToUse = d_logFile;
    long oldest = Long.MAX_VALUE;

    d_binIndex = 0;
    while (d_binIndex < d_numOfBins) {
      File currentBin = new File(new StringBuffer().append(d_logFile.toString())
          .append(d_binIndex).toString());

      // The first free bin is used; only when all exist is the one with the oldest modification
      // time overwritten.
      if (!currentBin.exists()) {
        fileToUse = currentBin;
        break;
      }

      long modifiedAt = currentBin.lastModified();
      if (modifiedAt < oldest) {
        oldest = modifiedAt;
        fileToUse = currentBin;
      }

      d_binIndex++;
    }

    // An occupied bin is first moved aside to "<bin>_temp", so a failed move of the log can put it
    // back.
    if (fileToUse.exists()) {
      File tempFile = new File(new StringBuffer().append(fileToUse).append(
          "_temp").toString());
      message = null;

      tempFile.delete();
      if (!fileToUse.renameTo(tempFile)) {
        message = new StringBuffer().append("BinLogger: Error renaming ").append(
            fileToUse).append(" to temporary file ").append(tempFile).append(
            " when saving log ").append(d_logFile).append(" to bin").toString();
      } // if
      else {
        if (!d_logFile.renameTo(fileToUse)) {
          message = new StringBuffer().append("BinLogger: Error renaming log file ").append(
              d_logFile).append(" to bin file ").append(fileToUse).append(
              " when saving log to freed bin").toString();

          tempFile.renameTo(fileToUse);
        } // if
        else {
          tempFile.delete();
        } // else
      } // else
    } // if
    else {
      if (!d_logFile.renameTo(fileToUse)) {
        message = new StringBuffer().append("BinLogger: Error renaming log file ").append(
            d_logFile).append(" to bin file ").append(fileToUse).append(
            " when saving log to unused bin").toString();
      } // if
    } // else

    return message;
  }

  /**
   * This method will check to see if we need to roll over the logfile to a new
   * bin.
   * 
   * @return false if moving the logfile to a bin failed, true otherwise
   */
  protected boolean saveBin() {
    boolean returnCode = true;
    String resultMessage = null;

    if (d_binMode) {
      d_messageCount++;
      // After a swap the count is reset; a failed swap still restarts the count, so the next
      // attempt comes a full threshold later.
      if (d_messageCount >= d_messageThreshold) {
        // CLOSE CURRENT FILE
        try {
          // The file must be closed before renaming, since some platforms refuse to rename an open
          // file.
          d_fileOutputStream.close();
          try
          {
            resultMessage = renameLogFile();
            d_messageCount = 0;

            // A new active file is opened at the same path whether the rename succeeded or not.
            d_log = newSimpleLogger(d_logFile);

            if (resultMessage != null) {
              returnCode = false;
              d_log.warning(resultMessage);
              d_messageCount++;
            }
          } catch (FileNotFoundException fnfe) {
            throw new RuntimeException(new StringBuffer().append(
                "BinLogger: Could not reopen the log file:").append(fnfe).toString());
          }
        } catch (IOException ioe) {
          // A failed close skips the swap and leaves the logger writing to the same stream.
          System.out.println("BinLogger: Could not close the log file");
        }
      } // if
    } // if

    return returnCode;
  }

  /**
   * Returns this BinLogger for use in a local aspect of the program.
   */
  public LogSink getLocalLogSink(Object properties) {
    // The same instance is shared, so all local users count towards one threshold.
    return this;
  }

  /**
   * Logs message.
   */
  public synchronized void message(String message) {
    d_log.message(message);
    saveBin();
  }

  /**
   * Logs warning.
   */
  public synchronized void warning(String warning) {
    d_log.warning(warning);
    saveBin();
  }

  /**
   * Logs error.
   */
  public synchronized void error(String error) {
    d_log.error(error);
    saveBin();
  }

  /**
   * Logs serious error.
   */
  public synchronized void severe(String severe) {
    d_log.severe(severe);
    saveBin();
  }

  /**
   * Logs fatal error.
   */
  public synchronized void fatal(String fatal) {
    d_log.fatal(fatal);
    saveBin();
  }

  /**
   * Logs partial message fragment. No bin swap takes place to avoid
   * inconsistent bin logs.
   * 
   * @param messageFragment the fragment of a message to be logged.
   */
  public synchronized void writeFragment(String messageFragment) {
    // No saveBin call here, so a message is never split across two files.
    d_log.writeFragment(messageFragment);
  }

  /**
   * Prints stacktrace of throwable throwable.
   */
  public synchronized void printStackTrace(Throwable throwable) {
    d_log.printStackTrace(throwable);
    saveBin();
  }
}
