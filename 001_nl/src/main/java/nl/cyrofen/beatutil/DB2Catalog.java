/*
 * Runs db2 command-line commands through Runtime.exec, turns their directory listings into
 * DB2AdminNode and DBNode records, and catalogs a TCP/IP node and database alias when no existing
 * one matches a host and database name. Parse reads a command's output and hands each entry to
 * ReadNode. ReadNode collects the entry's "key = value" lines, and SetNode or SetDb turn them into
 * records by field count, appending to the instance lists AdminNodes or DbNodes. The lookups read
 * those shared lists right after parsing. addSS2Catalog stores an uncatalog command for every
 * catalog step in lstUncatalog so that RollBack can undo that call's work.
 */
package nl.cyrofen.beatutil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;

import nl.cyrofen.cea.logging.LogSink;

/** 
 * The class <em>DB2Catalog</em> reads the db2 node directory and
 * creates a new node and db name when necessary.
 */
public class DB2Catalog
{

  /** 
   * Generates the next unused number prefixed with an A
   * @param nodes list of existing database directory entries
   * @return the new unique alias name
   */
  static private String GenerateUniqueAlias(ArrayList nodes)
  {
     // Takes the digits after the first character of each alias and keeps the maximum; the first
     // character itself is not checked. For aliases A3, B7 and SAMPLE, "AMPLE" fails to parse and
     // is ignored, the maximum is 7, and the result is "A8". An empty list gives "A1".
     int LastInt = 0; 
     for (int i = 0; i < nodes.size(); i++) 
     {
        DBNode db = (DBNode) nodes.get(i);
        // A one-character alias is skipped, so substring(1) always has at least one character to
        // parse.
        if (db.DatabaseAlias.length() > 1) 
        {
          try 
          {
            int nbr = Integer.parseInt(db.DatabaseAlias.substring(1, db.DatabaseAlias.length()));
            if (nbr > LastInt)
              LastInt = nbr;
          }
          catch (NumberFormatException e)
          {}
        }
     }
     return new StringBuffer().append("A").append(String.valueOf(++LastInt)).toString();
  }

  /** 
   * Generates the next unused number prefixed with a letter
   * @param nodes list of existing db2 nodes
   * @param prefix prefixed to the new generated node name
   * @return the new unique db2 node name
   */
  static private String GenerateUniqueNode(ArrayList nodes, String prefix)
  {
     // Works like GenerateUniqueAlias but ignores the existing names' first letter. For S1, N5 and
     // NODES with prefix "S", "ODES" is ignored, the maximum is 5, and the result is "S6". An
     // empty list gives prefix + "1".
     int LastInt = 0; 
     for (int i = 0; i < nodes.size(); i++) 
     {
        DB2AdminNode node = (DB2AdminNode) nodes.get(i);
        if (node.NodeName.length() > 1) 
        {
          try 
          {
            int nbr = Integer.parseInt(node.NodeName.substring(1, node.NodeName.length()));
            if (nbr > LastInt)
              LastInt = nbr;
          }
          catch (NumberFormatException e)
          {}
        }
     }
     return new StringBuffer().append(prefix).append(String.valueOf(++LastInt)).toString();
  }

  /**
   * List types passed to Parse and ReadNode. Both node kinds go to SetNode; only INT_DB_CATALOG
   * goes to SetDb.
   */
  public final static int INT_NODE_CATALOG = 1;  // db2 list node directory
  public final static int INT_ADMIN_NODE_CATALOG = 2; // db2 list admin node directory
  public final static int INT_DB_CATALOG = 3;

  /**
   * FindNode never returns a node with this name, compared case-insensitively.
   */
  private String NODES = "NODES";

  /**
   * Uncatalog commands run by RollBack in insertion order. addSS2Catalog clears the list at its
   * start, so it only ever covers the latest call.
   */
  private ArrayList lstUncatalog = new ArrayList();

  private String OS_prefix = "WIN";
  
  private LogSink s_log = null;
  /**
   * Writes to the LogSink first, then to stdout as "date::DB2Catalog::message".
   */
  public void log(String message)
  {
    s_log.message(message);

    Date d = new Date();
    System.out.println(new StringBuffer().append(d.toString()).append("::").append("DB2Catalog").append("::").append(message).toString());
  }

  public DB2Catalog(LogSink log)
  {
    s_log = log;
  }

  /**
   * Maps the collected values by position, so their order must match the order of lines the
   * command prints. Ten values are a remote entry with NodeName and Authentication. Nine are a
   * local entry with LocalDatabaseDirectory in third place and no Authentication. Any other count
   * is logged and thrown.
   */
  private void SetDb(ArrayList lst) throws Exception
  {
    DBNode DB = new DBNode();
    if (lst.size() == 10) 
    {
      // the db2 is accessed trough a node , thus remote
      DB.DatabaseAlias = (String) lst.get(0);
      DB.DatabaseName = (String) lst.get(1);
      DB.NodeName =(String) lst.get(2);
      DB.DatabaseReleaseLevel = (String) lst.get(3);
      DB.Comment =(String) lst.get(4);
      DB.DirectoryEntryType = (String) lst.get(5);
      DB.Authentication = (String) lst.get(6);
      DB.CatalogDatabasePartitionNumber = (String) lst.get(7);
      DB.AlternateServerHostname =(String) lst.get(8);
      DB.AlternateServerPortNumber =(String) lst.get(9);
      
      DB.Remote = true;
    } else if (lst.size() == 9)
    {
      // local db2 on this machine
      DB.DatabaseAlias = (String) lst.get(0);
      DB.DatabaseName = (String) lst.get(1);
      DB.LocalDatabaseDirectory =(String) lst.get(2);
      DB.DatabaseReleaseLevel = (String) lst.get(3);
      DB.Comment =(String) lst.get(4);
      DB.DirectoryEntryType = (String) lst.get(5);
      DB.CatalogDatabasePartitionNumber = (String) lst.get(6);
      DB.AlternateServerHostname =(String) lst.get(7);
      DB.AlternateServerPortNumber =(String) lst.get(8);
    
      DB.Remote = false;
    } else
    {
      String err = "Error: unknown db2 catalog format";
      log(err);
      throw new Exception(err);
    }
    DbNodes.add(DB);
  }

  /**
   * Nine values are an entry with HostName and ServiceName, marked Remote. Eight values carry
   * InstanceName instead, leaving HostName null, and are marked not remote. LocalDB relies on this
   * flag. Any other count is logged and thrown.
   */
  private void SetNode(ArrayList lst) throws Exception
  {
    DB2AdminNode n = new DB2AdminNode();

    if (lst.size() == 9) 
    {
      n.NodeName = (String) lst.get(0);
      n.Comment = (String) lst.get(1);
      n.DirectoryEntryType =(String) lst.get(2);
      n.Protocol = (String) lst.get(3);
      n.HostName =(String) lst.get(4);
      n.ServiceName = (String) lst.get(5);
      n.RemoteInstanceName = (String) lst.get(6);
      n.Systemname = (String) lst.get(7);
      n.OperatingSystemType = (String) lst.get(8);

      n.Remote = true;
    } else if (lst.size() == 8)
    {
      n.NodeName = (String) lst.get(0);
      n.Comment = (String) lst.get(1);
      n.DirectoryEntryType =(String) lst.get(2);
      n.Protocol = (String) lst.get(3);
      n.InstanceName = (String) lst.get(4);
      n.RemoteInstanceName = (String) lst.get(5);
      n.Systemname = (String) lst.get(6);
      n.OperatingSystemType = (String) lst.get(7);
      
      n.Remote = false;
    } else
    {
      String err = "Error: unknown db2 catalog format";
      log(err);
      throw new Exception(err);
    }
    AdminNodes.add(n);
  }

  /**
   * Reads the shared reader until end of stream, keeping the trimmed text after the first '=' of
   * each line. Lines without '=' (or with '=' in first place) that end in ':' start a recursive
   * call, which consumes the rest of the stream. Lines that do neither are dropped. So entries are
   * stored last first: for headers "entry 1:" and "entry 2:", the inner call stores entry 2, then
   * the outer call stores entry 1. Recursion depth grows by one per entry.
   */
  private void ReadNode(BufferedReader r, int LstType) throws Exception
  {
    int Len = -1;
    int i = -1;
    ArrayList lst = new ArrayList();
    String Err = "";
    try
    {
      while ((Err = r.readLine()) != null) 
      {
        if (Err.length() > 0) 
        {
          i = Err.indexOf("=");
          if (i > 0)
            lst.add(Err.substring(i + 1,Err.length()).trim());
          else if (Err.charAt(Err.length() - 1) == ':') 
              ReadNode(r, LstType);
        }
      }
    } catch (Exception e)
    {
      // Err holds the line being processed when the failure happened. A failure inside a nested
      // call is wrapped again at each level it passes through.
      Err = new StringBuffer().append("Error:  ").append(Err).append("  :  ").append(e).toString();
      log(Err);
      throw new Exception(Err);
    }
    // Runs after the stream is exhausted; a list type not handled here stores nothing.
    switch (LstType) 
    {
      case INT_NODE_CATALOG: 
      case INT_ADMIN_NODE_CATALOG: 
      {
        SetNode(lst);

        break;
      }
      case INT_DB_CATALOG: 
      {
        SetDb(lst);
        
        break;
      }
    }
  } 

  /**
   * Runs cmd and scans its stdout. The first line ending in ':' hands the reader to ReadNode,
   * which reads everything left, so this loop then ends. SQLSTATE=01606 or SQL1802 in a line marks
   * an empty directory, and SQL1027 marks a missing node directory. These flags only decide how a
   * nonzero exit code is treated.
   */
  private void Parse(String cmd, int Type) throws Exception
  {
    String Err = new StringBuffer().append("Error: ").append(cmd).toString();
    Process p = null;
    boolean bEmpty = false;
    String val = "";
    boolean bNonExistentNodeDir = false;
    try 
    {
      p = Runtime.getRuntime().exec(cmd);
      BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
      while ((val = r.readLine()) != null) 
      {
        if (val.length() > 0) 
        {
          // A line ending in ':' is taken as the header of the first entry.
          if (val.charAt(val.length() - 1) == ':')
            ReadNode(r, Type);
          else if ((val.indexOf("SQLSTATE=01606") == -1) && (val.indexOf("SQL1802") == -1)) 
          {
            if (val.indexOf("SQL1027") != -1)
              bNonExistentNodeDir = true;
          } else
            bEmpty = true;
        }
      }

      r.close();
    } catch(Exception e) {
      // Here val is the output line being read when the exception occurred.
      log(new StringBuffer().append(cmd).append(" : ").append(Err).append("  :  ").append(val).toString());
      throw new Exception(new StringBuffer().append(cmd).append(" : ").append(Err).append("  :  ").append(val).toString());
    }

    // Waits only after stdout is fully read. A nonzero exit is accepted, and only logged, when the
    // output showed an empty or missing directory; any other nonzero exit is thrown.
    if (p.waitFor() != 0) 
    {
      if (bEmpty)
        log("The node directory is empty");
      else if (bNonExistentNodeDir)
        log("The node directory does not exist");
      else
      {
        log(new StringBuffer().append(cmd).append(" : ").append(Err).append("  :  ").append(val).toString());
      
        throw new Exception(new StringBuffer().append(cmd).append(" : ").append(Err).append("  :  ").append(val).toString());
      }
    }
  }

  /**
   * Filled by SetNode and SetDb. FindNode, LocalDB and FindDbAliasByNode clear their list before
   * parsing, while the Parse calls in addSS2Catalog append to whatever is already there.
   */
  private ArrayList AdminNodes = new ArrayList();
  private ArrayList DbNodes = new ArrayList();

  /**
   * Lists the node directory and returns the first node whose HostName equals the argument,
   * ignoring case. Entries with a null HostName (the eight-field form) never match, because
   * equalsIgnoreCase(null) is false. Returns null when nothing matches.
   */
  public String FindNode(String HostName) throws Exception 
  {
    AdminNodes.clear();
    Parse("db2 LIST NODE DIRECTORY SHOW DETAIL", INT_NODE_CATALOG);
    for (int i = 0; i < AdminNodes.size(); i++) 
    {
      DB2AdminNode n = (DB2AdminNode) AdminNodes.get(i);
      if ((HostName.equalsIgnoreCase(n.HostName)) && (!NODES.equalsIgnoreCase(n.NodeName)))
        return n.NodeName;
    }
    return null;
  }

  /**
   * DbNodes is cleared even when an empty NodeName makes the method return null without running
   * any command.
   */
  public String FindDbAliasByNode(String NodeName, String DbName) throws Exception 
  {
    DbNodes.clear();
    if (NodeName.equals(""))
      return null;
    Parse("db2 LIST DATABASE DIRECTORY", INT_DB_CATALOG);


    for (int i = 0; i < DbNodes.size(); i++) 
    {
      DBNode db = (DBNode) DbNodes.get(i);
      // Local entries have a null NodeName and so never match here.
      if ((DbName.equalsIgnoreCase(db.DatabaseName)) && (NodeName.equalsIgnoreCase(db.NodeName)))
        return db.DatabaseAlias;
    }
    return null;
  }

  // every name is taken as present in the local catalog
  private String localAliasInCatalog(String Name)throws Exception 
  {
    return Name;
  }

  private String LocalDB(String HostName, String DbAlias) throws Exception 
  {
    // a local db ?
    if ((HostName.equalsIgnoreCase("localhost")) || (HostName.equalsIgnoreCase("127.0.0.1")))
      return localAliasInCatalog(DbAlias);
    // Any resolution failure is swallowed, and the check falls through to the admin node
    // directory.
    try
    {
      InetAddress a = InetAddress.getByName(HostName);
      String h = a.getCanonicalHostName();
      a = java.net.InetAddress.getLocalHost();
      if ((a.getCanonicalHostName()).equalsIgnoreCase(h))
        return localAliasInCatalog(DbAlias);
    } catch (Exception e)
    {}

    // local instances ?
    AdminNodes.clear();
    Parse("db2 LIST ADMIN NODE DIRECTORY SHOW DETAIL", INT_ADMIN_NODE_CATALOG);
    for (int i = 0; i < AdminNodes.size(); i++) 
    {
      DB2AdminNode n = (DB2AdminNode) AdminNodes.get(i);

      if ((n.Remote == false) && (HostName.equalsIgnoreCase(n.Systemname)))
        return localAliasInCatalog(DbAlias);
    }
    return null;
  }

  /**
   * A local host returns the database name itself. Otherwise the alias is looked up on the host's
   * node. For host dbhost served by node N2, where the database directory lists SAMPLE at N2 as
   * A4, FindDbAlias("dbhost", "SAMPLE") returns "A4".
   */
  public String FindDbAlias(String HostName, String DbName) throws Exception
  {
    String DbAlias = LocalDB(HostName, DbName);
    if (DbAlias != null)
      return DbAlias;
    String NodeName = FindNode(HostName);
    if (NodeName == null)
      return null;
    DbAlias = FindDbAliasByNode(NodeName, DbName);
    return DbAlias;
  }

  public boolean isExistsDB(String HostName, String DbName)  throws Exception
  {
    return FindDbAlias(HostName, DbName) != null;
  }

  /**
   * Each stored command runs through Catalog, and each failure is ignored so the rest still run.
   * The list is cleared afterwards, so a second call does nothing.
   */
  public void RollBack()
  {
    for (int i = 0; i < lstUncatalog.size(); i++) 
    {
      try 
      {
        Catalog((String) lstUncatalog.get(i));
      } catch (Exception e) {}
    }

    lstUncatalog.clear();
  }

  /**
   * Joins the non-empty output lines with two spaces and logs them. A nonzero exit raises an
   * exception, which the catch below logs and wraps once more with the output. RollBack also uses
   * this method for uncatalog commands.
   */
  public void Catalog(String cmd) throws Exception 
  {
    Process p = null;
    String Err = new StringBuffer().append("Error on ").append(cmd).toString();
    String out = "";
    try 
    {
      p = Runtime.getRuntime().exec(cmd);
      String val = "";
      BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
      while ((val = r.readLine()) != null) 
      {
        if (val.length() > 0)
          out = new StringBuffer().append(out).append("  ").append(val).toString();
      }
      log(out);
      if (p.waitFor() != 0) 
      {
        log(new StringBuffer().append(Err).append("  :  ").append(out).toString());
        throw new Exception(new StringBuffer().append(Err).append("  :  ").append(out).toString());
      }
    } catch (Exception e) 
    {
      log(new StringBuffer().append(Err).append("  :  ").append(out).append("  :  ").append(e).toString());
      throw new Exception(new StringBuffer().append(Err).append("  :  ").append(out).append("  :  ").append(e).toString());
    }
  }

  /**
   * Returns an alias for DBName on HostName. If a node for the host exists and already has the
   * database, its alias is returned with nothing cataloged. Otherwise it may first catalog an
   * admin node S<n> and a TCP/IP node N<n> that refers to it. It then catalogs the database under
   * a new A<n> alias. Each catalog step adds its undo command to lstUncatalog. This method does
   * not check LocalDB.
   */
  public String addSS2Catalog(String HostName, String DBName, String ServiceName) throws Exception 
  {
    String NodeName = null;
    lstUncatalog.clear();
    String DbAlias = null;
    NodeName = FindNode(HostName);
    if (NodeName == null) {
      // AdminNodes still holds the node-directory entries FindNode read, and this appends the
      // admin entries. For node directory {N1} and admin directory {S1}, mynode becomes "S2".
      Parse("db2 LIST ADMIN NODE DIRECTORY SHOW DETAIL", INT_ADMIN_NODE_CATALOG);
      String mynode = GenerateUniqueNode(AdminNodes, "S");
      
      StringBuffer buff = new StringBuffer();
      buff.append("db2 CATALOG ADMIN TCPIP NODE ").append(mynode).append(" REMOTE ").append(HostName);
      buff.append(" SYSTEM ").append(mynode);
      Catalog(buff.toString());
      lstUncatalog.add(new StringBuffer().append("db2 UNCATALOG NODE ").append(mynode).toString());

      // This appends the node directory again, so the earlier example gives a list of N1, S1, N1
      // and a NodeName of "N2".
      Parse("db2 LIST NODE DIRECTORY SHOW DETAIL", INT_NODE_CATALOG);
      NodeName = GenerateUniqueNode(AdminNodes, "N");

      buff = new StringBuffer();
      buff.append("db2 CATALOG TCPIP NODE ").append(NodeName).append(" REMOTE ").append(HostName);
      buff.append(" SERVER ").append(ServiceName).append(" SYSTEM ").append(mynode);
      Catalog(buff.toString());
      lstUncatalog.add(new StringBuffer().append("db2 UNCATALOG NODE ").append(NodeName).toString());
    } else
      DbAlias = FindDbAliasByNode(NodeName, DBName);

    if (DbAlias != null)
      return DbAlias;
    // Appends to DbNodes without clearing; repeated entries leave the maximum, and so the new
    // alias, unchanged.
    Parse("db2 LIST DATABASE DIRECTORY", INT_DB_CATALOG);
    DbAlias = GenerateUniqueAlias(DbNodes);
    StringBuffer buff = new StringBuffer();
    buff.append("db2 CATALOG DATABASE ").append(DBName).append(" AS ").append(DbAlias).append(" AT NODE ").append(NodeName);
    buff.append(" AUTHENTICATION SERVER ");
    Catalog(buff.toString());
    lstUncatalog.add(new StringBuffer().append("db2 UNCATALOG DB  ").append(DbAlias).toString());
    return DbAlias;
  }
}
