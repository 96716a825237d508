/*
 * Hands out search managers from a fixed-size pool, each wired to a new Searcher rooted at the
 * "indexroot" directory read from gensub.ini in the working folder. getInstance must run first to
 * load that root; setSearchLimit then fills the pool. requestSearch pops the last idle manager,
 * and endSearch stops a returned manager and appends a brand-new one while the pool is below its
 * limit. The first request from a full pool loads database connection data and installs a
 * configuration store proxy on GensubIniPlatforms. Pool operations are synchronized on the
 * factory.
 */
package nl.cyrofen.cea.gensub.forensic;

import java.io.File;
import java.util.Vector;

import nl.cyrofen.cea.chunk.ObjValItem;
import nl.cyrofen.cea.forensic.glue.IndexRootNotSpecifiedException;
import nl.cyrofen.cea.forensic.glue.NoMoreSearchManagersAvailableException;
import nl.cyrofen.cea.forensic.glue.SearchFactoryInterface;
import nl.cyrofen.cea.forensic.glue.SearchManaging;
import nl.cyrofen.cea.forensic.glue.SearcherException;
import nl.cyrofen.cea.forensic.glue.Searching;
import nl.cyrofen.cea.gensub.generating.model.ConfigurationStoreProxy;
import nl.cyrofen.cea.gensub.generating.model.GensubIniPlatforms;
import nl.cyrofen.util.IniProperties;
import nl.cyrofen.util.crmio.LocalDatabase;
import nl.cyrofen.util.inifile.GensubContext;

/**
 * A search factory is a factory that manages a limited number of
 * search managers.
 */
public class SearchFactory implements SearchFactoryInterface {
  /**
   * Shared instance, null until a getInstance call finds an index root; later calls return it
   * without reading the ini file again.
   */
  private static SearchFactory searchFactory = null;
  /**
   * Idle managers used as a stack: requestSearch removes from the end and endSearch appends.
   * poolSize is the limit set by setSearchLimit and is how a full pool is told from a partly used
   * one.
   */
  private Vector               searchersPool = new Vector();
  private int                  poolSize      = 0;
  private String               root          = null;

  public SearchFactoryInterface getInstance ()
      throws IndexRootNotSpecifiedException
  {
    if (searchFactory == null) {
      IniProperties
          .setFilename (GensubContext.getWorkingFolder () + "gensub.ini");
      IniProperties ini = new IniProperties (
          "Indexer", "nl.cyrofen.cea.gensub.forensic.IndexerDaemon");

      /*
       * indexroot: root directory of the tree to be indexed
       */
      root = ini.getProperty ("indexroot");
      // A missing key throws before searchFactory is assigned, so the next call tries the ini file
      // again.
      if (root == null) { throw new IndexRootNotSpecifiedException (
          "IndexRoot not specified"); }
      searchFactory = new SearchFactory ();
      searchFactory.setRoot (root);
    }
    return searchFactory;
  }

  private void setRoot (String root)
  {
    this.root = root;
  }

  /**
   * Each manager gets its own new Searcher, so managers never share search state.
   */
  public SearchManaging getSearchManager ()
  {
    SearchManager searchManager = new SearchManager ();
    searchManager.setSearcher (getSearcher ());
    return searchManager;
  }
  
  public void setGensubContext(String context){
    GensubContext.setWorkingFolder(context);
  }
  
  public String getGensubContext(){
    return GensubContext.getWorkingFolder();
  }
  
  private Searching getSearcher ()
  {
    Searcher s = new Searcher ().useCategorizer (true);
    s.useTreeIndexer (true);

    s.setRoot (new File (root));
    return s;
  }

  /**
   * Earlier managers are dropped, not stopped. A limit of 0 leaves the pool empty, so every
   * requestSearch throws.
   */
  public synchronized void setSearchLimit (int number_of_searches)
  {
    /*
     * remove all elements and fill the pool with the new limit
     */
    searchersPool.removeAllElements ();
    for (int i = 0; i < number_of_searches; i++) {
      searchersPool.addElement (getSearchManager ());
    }
    poolSize = number_of_searches;
  }
  
  /**
   * Defaults that readEpriseData replaces only when the local database holds the entry.
   */
  private String d_server = "EPRORADB";
  private String d_user = "cearoot";
  private String d_passwd = "<password>";
  
  private void readEpriseData(){
    LocalDatabase blrec = new LocalDatabase("blrec");
    ObjValItem keyItem = new ObjValItem();
    ObjValItem value = null;
    keyItem.add(new ObjValItem("Enterprise Database Server Data"));
    try {
      value = blrec.get(keyItem);
    } catch (RuntimeException e){
      value = null;
    }
    if (value != null) {
      // The first child of the stored value holds server, user and password, read in that order.
      d_server = (String)value.get(0).get(0).getValue();
      d_user = (String)value.get(0).get(1).getValue();
      d_passwd = (String)value.get(0).get(2).getValue();
    }
  }

  public synchronized SearchManaging requestSearch ()
      throws SearcherException, NoMoreSearchManagersAvailableException
  {
    if (searchersPool.size () == 0) { throw new NoMoreSearchManagersAvailableException (
        "No more SearchManagers available in the pool!"); }
    // With a limit of 2, the first request sees size 2 equal to 2 and installs the proxy, and the
    // second sees 1 and skips it. Once both are returned the pool is full again, so the next
    // request reloads the data and installs a new proxy.
    if (searchersPool.size () == poolSize) {
      /*
       * On the first request from a full pool, install the configuration
       * store proxy on GensubIniPlatforms so that the following calls use it.
       */
      readEpriseData();
      ConfigurationStoreProxy csp = new CSPSearcher(d_server, d_user, d_passwd);
      GensubIniPlatforms.setCSProxy(csp); 
    }
    // Takes the most recently added manager.
    SearchManaging searchManager = (SearchManaging) searchersPool
        .elementAt (searchersPool.size () - 1);
    if (searchManager != null) {
      searchersPool.removeElementAt (searchersPool.size () - 1);
      return searchManager;
    } else
      throw new SearcherException (
          "Unexpected exception occurred. Can't get SearchManaging from the pool.");
  }

  public synchronized void endSearch (SearchManaging sm)
  {
    if (sm != null) {
      try {
        sm.stop ();
      } catch (Exception e) {
      }
      // The returned manager is not reused. A fresh one replaces it, but only while the pool is
      // below its limit.
      if (searchersPool.size () < poolSize)
        searchersPool.addElement (getSearchManager ());
    }
  }
}
