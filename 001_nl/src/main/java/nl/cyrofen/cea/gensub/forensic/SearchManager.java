/*
 * Runs one Searcher's search on a background thread through SearchRunner and tracks its state in
 * d_status. The codes are 0 idle, -1 pending, 1 and 2 running, 3 stopping and 4 error. While
 * d_status is -1, getStatus reports the searcher's own status instead. start, stop and
 * causeOfError move between these states, and an error must be fetched through causeOfError before
 * another start. main is a command-line driver that takes one manager from a pool of one and runs
 * each argument as a query, waiting and printing event sources as it goes.
 */
package nl.cyrofen.cea.gensub.forensic;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import nl.cyrofen.cea.forensic.glue.Event;
import nl.cyrofen.cea.forensic.glue.EventSourceDescribing;
import nl.cyrofen.cea.forensic.glue.IndexRootNotSpecifiedException;
import nl.cyrofen.cea.forensic.glue.NoMoreSearchManagersAvailableException;
import nl.cyrofen.cea.forensic.glue.SearchFactoryInterface;
import nl.cyrofen.cea.forensic.glue.SearchListening;
import nl.cyrofen.cea.forensic.glue.SearchManaging;
import nl.cyrofen.cea.forensic.glue.SearcherException;
import nl.cyrofen.cea.forensic.glue.Searching;
import nl.cyrofen.cea.gensub.generating.model.GensubIniPlatforms;
import nl.cyrofen.cea.gensub.scanning.ScanningService;
import nl.cyrofen.cea.gensub.scanning.ScanningServiceImpl;
import nl.cyrofen.util.IniProperties;
import nl.cyrofen.util.inifile.GensubContext;

public class SearchManager implements SearchManaging {

  private ScanningService d_scanning;

  private Searcher        d_searcher;

  /**
   * Create a SearchManager that runs its searches with the given
   * scanning service in a separate thread.
   */
  SearchManager(ScanningService ss){
    // A null service is refused here because SearchRunner hands it to doSearch.
    if (ss == null){
      throw new NullPointerException("Need the scanning service");
    }
    d_scanning = ss;
  }
    
  public SearchManager(){
    this(new ScanningServiceImpl());
  }

  // 0 = ok, -1 = pending, 1/2 = running, 3 = stopping, 4 = error
  private int d_status = 0;

  /**
   * Set by SearchRunner when a search fails with status 4, and cleared by causeOfError.
   */
  private Throwable d_causeoferror;

  class SearchRunner implements Runnable {
    private Searcher d_searcher;

    SearchRunner (Searcher s)
    {
      d_searcher = s;
      // Set before the thread starts, so a getStatus that falls through to the searcher reports
      // running at once.
      d_searcher.setStatus(1);
    }
    
    public void run ()
    {
      d_searcher.useCategorizer(true);
      d_searcher.useTreeIndexer(true);
      try {
        // Hands status reporting to the searcher until the search ends with 0 or 4.
        d_status = -1;
        d_searcher.doSearch(d_scanning);
        d_searcher.finish();
        d_status = 0;
      } catch (Throwable t) {
        d_status = 4;
        d_causeoferror = t;
      }
    }
  }

  private Thread d_thread;

  public void start ()
  {
    switch (getStatus()) {
    case 0:
      // Marked pending before the thread starts, so a getStatus right after start asks the
      // searcher, which SearchRunner has already set to 1.
      d_status = -1;
      d_thread = new Thread (new SearchRunner (d_searcher));
      d_thread.start ();
      break;
    case 1:
    case 2:
      throw new RuntimeException ("Search already running");
    case 3:
      throw new RuntimeException ("Search is still stopping");
    case 4:
      // causeOfError clears the error and resets the status to 0, so a second start after this
      // exception runs the search.
      Throwable t = causeOfError ();
      throw new RuntimeException ("Cannot start: " + t, t);
    }
  }

  public void stop ()
  {
    // Only a running search is stopped. From any other status this does nothing.
    switch (getStatus()) {
    case 1:
    case 2:
      d_status = 3;
      d_searcher.requestStop ();
      try {
        // Blocks until run ends. If join returns normally, d_status then holds the 0 or 4 that run
        // wrote last, replacing 3.
        d_thread.join ();
      } catch (InterruptedException e) {
      }
      break;
    }
  }

  public int getStatus ()
  {
    // while the search is pending, the searcher reports the status
    if (d_status != -1) return d_status;
    // Reached only while pending. With no searcher set it stays -1.
    if (d_searcher != null) return d_searcher.getStatus ();
    return -1;
  }

  public Throwable causeOfError ()
  {
    Throwable result = d_causeoferror;
    d_causeoferror = null;
    d_status = 0;
    return result;
  }

  public void setSearcher (Searching searcher)
  {
    // The argument must be a Searcher, or the cast throws ClassCastException.
    d_searcher = (Searcher) searcher;
  }

  public Searching getSearcher ()
  {
    return d_searcher;
  }
 
  /**
   * Reset for each query and increased by the listener, which may be called from the search
   * thread.
   */
  static int s_eventcounter = 0;
  /**
   * Run from a directory holding gensub.ini, with the mappers in ../config/mappers.
   */
  public static void main(String [] args) {
      if (args.length < 1) {
          System.out.println("(from the run directory) Usage: SearchManager <search term>+");
          return;
      }
      IniProperties.setFilename ("gensub.ini");
      GensubIniPlatforms.setFiles(new File("gensub.ini"), 
              new File("../config/mappers"));

      String[] searchterm = args;
      GensubContext.setWorkingFolder("./");
      try {
        SearchFactoryInterface sf = new SearchFactory ().getInstance ();
        sf.setSearchLimit (1);
        SearchManaging sm = sf.requestSearch();
        Searching s = sm.getSearcher ();
        int count = 0;
        while (count < searchterm.length) {
          s_eventcounter = 0;
          boolean stopsearch = false;
          String term = searchterm[count];
          // An argument such as "[foo]" searches "foo" and stops the search after the first-level
          // summary.
          if (term.startsWith ("[") && term.endsWith ("]")) {
            stopsearch = true;
            term = term.substring (1, term.length () - 1);
          }
          s.setQuery(term); 
          
          List results = new ArrayList();
          s.setListener (new SearchListening() {
            public void receiveEvent (Event event)
            {
              s_eventcounter++;
            }
          });
          System.out.println ("\nFirst level search: " + term);
          sm.start ();
          // Polls once a second, printing a dot, until the search leaves status 1.
          while (sm.getStatus () == 1) {
            System.out.print (".");
            sleep ();
          }
          System.out.println ("\n****Summary*****");
          EventSourceDescribing[] esd = s.getEventSources ();
          for (int index = 0; index < esd.length; index++) {
            System.out.println (esd[index]);
          }
  
          System.out.println ("\n**** Second level search ****");
          if (stopsearch) {
            System.out.println ("Search is stopping");
            sm.stop ();
          }
          while (sm.getStatus () == 2) {
            sleep ();
          }
          // Waits three more seconds so late events are counted.
          for (int index = 0; index < 3; index++) {
            sleep ();
          }
          System.out.println ("Found " + s_eventcounter + " events.");
          System.out.println ("\n****Final state*****" + sm.getStatus ());
          for (int index = 0; index < esd.length; index++) {
            System.out.println (esd[index]);
          }
          // Fetching the cause also resets the status to 0, so the next query can start.
          if (sm.getStatus () == 4) {
            sm.causeOfError ().printStackTrace ();
          }
          System.out.println ("results " + results);
          count++;
        }
      } catch (IndexRootNotSpecifiedException e) {
        e.printStackTrace ();
      } catch (SearcherException e) {
        e.printStackTrace ();
      } catch (NoMoreSearchManagersAvailableException e) {
        e.printStackTrace ();
      }
    }

  /**
   * Pauses for one second. An interruption ends the pause early and is ignored.
   */
  private static void sleep ()
  {
    try {
      Thread.sleep (1000);
    } catch (InterruptedException e) {
    }
  }
}
