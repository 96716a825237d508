/*
 * Checks a GSL file by loading it as an ini file into a platform scanner, then prints any errors
 * to standard error, sorted by the first number in each message. setScanner must be called before
 * checkSyntax, because checkSyntax uses the scanner it creates. Errors reported through the two
 * collectors and errors thrown while loading are gathered into one list. Collected messages are
 * added only once each.
 */
package nl.cyrofen.cea.testtool;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.cyrofen.cea.gensub.generating.model.GensubIniPlatforms;
import nl.cyrofen.cea.gensub.generating.model.GensubPlatformException;
import nl.cyrofen.cea.gensub.scanning.ScanningInitialisationException;
import nl.cyrofen.cea.gensub.scanning.regex.GSL_Scanner;
import nl.cyrofen.cea.gensub.scanning.regex.ScanningInitializationExceptionCollector;
import nl.cyrofen.util.inifile.IniException;
import nl.cyrofen.util.inifile.IniExceptionCollector;
import nl.cyrofen.util.inifile.IniFile;

/**
 * Checks the syntax of a GSL file with the scanner of a platform
 * and reports the errors sorted by line number.
 */
public class SyntaxChecker {

  /**
   * Returns true when no error message was gathered; otherwise it prints the messages and returns
   * false. An IOException from opening the file reaches the caller.
   */
  public boolean checkSyntax(final String gslfilename) throws IOException {
    boolean result = true;
    final List errorMessages = new ArrayList();

    try {
      // The collector is set before loading, so errors the scanner reports without throwing end up
      // in the same list.
      scan.setCollector(new ScanningInitializationExceptionCollector() {
        public void collect(final ScanningInitialisationException sie) {
          if (!errorMessages.contains(sie.getMessage())){
            errorMessages.add(sie.getMessage());
          }
        }
      });
      InputStream in = new FileInputStream(gslfilename);
      IniFile ini = new IniFile(in, new IniExceptionCollector() {
        public void collect(IniException ie) {
          if (!errorMessages.contains(ie.getMessage())) {
            errorMessages.add(ie.getMessage());
          }
        }
      });
      scan.fromIniFile(ini);
      in.close();
    } catch (IniException e) {
      // A thrown error is added even when the same message was already collected.
      errorMessages.add(e.getMessage());
    } catch (ScanningInitialisationException e) {
      errorMessages.add(e.getMessage());
    }

    if (!errorMessages.isEmpty()) {
      writeErrors(errorMessages, gslfilename);
      result = false;
    }
    return result;
  }

  /**
   * Sorts the given list in place before printing, so the caller's list is reordered.
   */
  void writeErrors(List errs, final String gslfilename) {
    Collections.sort(errs, new SortByLineNumber());
    Iterator message = errs.iterator();
    while (message.hasNext()) {
      System.err.println(gslfilename + ": " + message.next());
    }
  }

  /**
   * Stays null until setScanner succeeds.
   */
  GSL_Scanner scan = null;

  /**
   * Reads the scanner class name for the platform type from gensub.ini in the working directory,
   * then creates that class through its no-argument constructor. Failures are thrown as
   * ScanningInitialisationException, which needs no throws clause here and so reaches callers
   * unchecked.
   */
  public void setScanner(String platformtype) {
    GensubIniPlatforms.setFiles(new File("gensub.ini"), new File("../config/mappers"));
    String scanname;
    try {
      scanname = GensubIniPlatforms.scanner(platformtype);
    } catch (GensubPlatformException e) {
      throw new ScanningInitialisationException(
              "gensub.ini corrupt or no scanner for " + platformtype);
    }
    try {
      scan = (GSL_Scanner) (Class.forName(scanname).newInstance());
    } catch (ClassNotFoundException cnfe) {
      throw new ScanningInitialisationException("unable to create scanner from class " + scanname + ": " + cnfe);
    } catch (IllegalAccessException cnfe) {
      throw new ScanningInitialisationException("unable to create scanner from class " + scanname + ": " + cnfe);
    } catch (InstantiationException cnfe) {
      throw new ScanningInitialisationException("unable to create scanner from class " + scanname + ": " + cnfe);
    }
  }

  /** Orders messages by the first number found in them; messages without a number count as 0. */
  static class SortByLineNumber implements Comparator {
    /**
     * Finds the first run of digits in a message.
     */
    Pattern pattern = Pattern.compile("\\d+");

    public int compare(Object l, Object r) {
      Matcher matL = pattern.matcher((String) l);
      Matcher matR = pattern.matcher((String) r);
      int left, right;
      if (matL.find()) {
        left = (Integer.valueOf(matL.group(0))).intValue();
      } else {
        left = 0;
      }
      if (matR.find()) {
        right = (Integer.valueOf(matR.group(0))).intValue();
      } else {
        right = 0;
      }
      int compare = 0;
      if (left > right){
        compare= 1;
      } else if (left < right ){
        compare= -1;
      }
      return compare;
    }
  }
}
