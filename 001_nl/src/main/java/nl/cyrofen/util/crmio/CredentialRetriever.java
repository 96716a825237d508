package nl.cyrofen.util.crmio;

import nl.cyrofen.cea.chunk.ObjValItem;

/**
 * Fetches database credentials from the local crmio database (by default
 * called blrec). The credentials are stored under a fixed key; the
 * CredentialRetriever transforms the three stored ObjValItems into three
 * strings containing the server, user name and password.
 */
public class CredentialRetriever {
  private static final String LOCAL_DB_NAME = "blrec";
  private static final String CEAROOT_CREDENTIALS =
    "Enterprise Database Server Data";

  private String d_user;
  private String d_password;
  private String d_server;
  
  /**
   * Server, user and password are read once here, so the getters never touch the database.
   */
  public CredentialRetriever(final String baseDir, final String dbname) {
    ObjValItem key = new ObjValItem ();
    key.add(new ObjValItem (CEAROOT_CREDENTIALS));

    LocalDatabase db = new LocalDatabase (baseDir, dbname);

    try {
      // Each line re-reads both files through db.get, so a record needs all three items at indexes
      // 0, 1 and 2; a missing key makes get return null and the chained call throws.
      d_server =   (String)(db.get(key)).get(0).get(0).getValue();
      d_user =     (String)(db.get(key)).get(0).get(1).getValue();
      d_password = (String)(db.get(key)).get(0).get(2).getValue();
    }
    catch (NullPointerException e) {
      // Only a NullPointerException is translated; an item with fewer than three entries or a
      // non-String value fails with its own exception.
      throw new RuntimeException
        ("Invalid db content: Expected key is not found");
    }
  }

  /**
  * Convenience constructor - uses the default database name
  */
  public CredentialRetriever(final String baseDir) {
    this(baseDir, LOCAL_DB_NAME);
  }
  
  public String getPassword() {
    return d_password;
  }

  public String getUser() {
    return d_user;
  }

  public String getServer() {
    return d_server;
  }
}
