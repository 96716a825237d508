package nl.cyrofen.beat;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import nl.cyrofen.beatutil.Util;
import nl.cyrofen.gem2beat.BeatException;
import nl.cyrofen.gem2beat.Combo;
import nl.cyrofen.gem2beat.Dimension;
import nl.cyrofen.gem2beat.Fact;
import nl.cyrofen.gem2beat.GemJDBCStorage;
import nl.cyrofen.gem2beat.Group;
import nl.cyrofen.gem2beat.TranslGroup;
import nl.cyrofen.rdbms.Rdbms;
import nl.cyrofen.rdbms.RdbmsException;

/**
 * Storage class for the hourly facts.
 */
public class BeatJDBCStorage implements BeatStorage {
  /**
   * One slot per dimension, indexed by Dimension.getNr(), so each dimension can have its own combo
   * cursor open at the same time.
   */
  private ResultSet[] comboResultSet  = new ResultSet[Dimension.getDimensionCount()];
  private GemJDBCStorage d_jdbcStorage = null;
  private Rdbms d_rdbms = null;
  private List d_results = null;
  private String d_g2bPrefix = null;
  private String d_g2bSystem = null;
  private int d_numberOfFacts = 0;
  private ResultSet d_factRSet;
  /**
   * Holds the auto-commit state read in openCombos/openFacts, so the close methods can restore
   * holdability; a second open overwrites it.
   */
  private boolean AutoCommit = false;


  /**
   * Table names come from the shared GemJDBCStorage, and the prefix from the "g2b" table prefix
   * qualified by the username as schema.
   */
  public BeatJDBCStorage(Rdbms rdbms, String username) throws BeatException
  {
    d_jdbcStorage = new GemJDBCStorage(rdbms, "dummy", username, null); //setting up table names etc. in common GEM/BEAT object
    d_results = new ArrayList();
    try
    {
    d_rdbms = rdbms;
    // For example, username "beat" and prefix "g2b_" give "beat.g2b_", so the system table becomes
    // "beat.g2b_system".
    d_g2bPrefix = username + "." + d_rdbms.getTablePrefix("g2b");
    d_g2bSystem = d_g2bPrefix+ "system";
  } catch ( RdbmsException eRdbms) {
    throw new BeatException("Unexpected exception: "+eRdbms.toString());
  }
  }

  public String getG2bDBName()
  {
    return d_jdbcStorage.getG2bDBName();
  }

  /**
   * Writes only when Util.debugging() is on; otherwise the message is dropped.
   */
  public static void debuglog(String mess) {
  if (Util.debugging()) BeatJDBCStorage.log(mess);
  }
//////////////////////////////////////////////////////////////////////
  // log writes a message to the engine log and the standard output
  public static void log(String mess) {
     Engine.s_log.message(mess);
     Date d = new Date();
     System.out.println( d.toString() + "::" + "BeatJDBCStorage::" +  mess);
  }

  /**
   * Print object properties to the standard output
   */
  public void print() {
    BeatJDBCStorage.log("Object properties:");
    BeatJDBCStorage.log("d_g2bPrefix = " + d_g2bPrefix);
    BeatJDBCStorage.log("d_g2bSystem = " + d_g2bSystem);
    d_jdbcStorage.print();
  }

  /**
   * Walks the whole SQLException chain, so drivers that chain several errors show every message,
   * one per line, after msg.
   */
  public String sqlExceptionText(String msg, SQLException eSql) {
    StringBuffer sFullSqlMess = new StringBuffer (msg);
    SQLException sql = eSql;
    while (sql != null) {
      sFullSqlMess.append("\n" + sql.getMessage());
      sql = sql.getNextException();
    }
    return sFullSqlMess.toString();
  }



  /**
   * Closes the connection to the DB
   */
  public void close() throws BeatException
 {
   try {
  d_rdbms.closeConnection();
   } catch (RdbmsException eRdbms) {
   throw new BeatException("failed to close down connection\n" + eRdbms);
  }

  }

//////////////////////////////////////////////////////////////////////////////
//Access methods for GEM files and fields, depends on dimensions!
//////////////////////////////////////////////////////////////////////////////
  private String sqlFieldGroupIx(Dimension d)
  {
    return d_jdbcStorage.sqlFieldGroupIx(d);
  }

  private String sqlFieldGroupName(Dimension d)
  {
    return d_jdbcStorage.sqlFieldGroupName(d);
  }

  private String sqlFileG2bGroup(Dimension d)
  {
    return d_jdbcStorage.sqlFileG2bGroup(d);
  }

  private String sqlFieldComboIx(Dimension d)
  {
    return d_jdbcStorage.sqlFieldComboIx(d);
  }

  private String sqlFileG2bCombo(Dimension d)
  {
    return d_jdbcStorage.sqlFileG2bCombo(d);
  }

  private String sqlFileG2bC2g(Dimension d)
  {
  return d_jdbcStorage.sqlFileG2bC2g(d);
  }

  private String sqlFieldComboName(Dimension d)
  {
    return d_jdbcStorage.sqlFieldComboName(d);
  }


/////////////////////////////////////////////////////////////////////////
//Methods for reading / writing dimension names/groups/combos to/from DB
/////////////////////////////////////////////////////////////////////////
  /**
   * Returns the available groups with names and indexes for this dimension
   * @param Dimension d
   * @return TranslGroup[] where indx = -1
   */
  public TranslGroup[] getGroups(Dimension d) throws BeatException {
    // Every group comes back with the middle TranslGroup argument set to -1; only the name and the
    // database index are read.
    try {
      ResultSet rs = d_rdbms.getResultSet("SELECT "+sqlFieldGroupIx(d)+","+sqlFieldGroupName(d)+" FROM "+sqlFileG2bGroup(d));
      // d_results is a shared scratch list that other reads also clear, so this method is not
      // reentrant.
      d_results.clear();
      while (rs.next()) {
        TranslGroup grp = new TranslGroup(rs.getString(2),-1,rs.getInt(1));
        d_results.add(grp);
      }
      d_rdbms.release(rs);
      TranslGroup[] ret = new TranslGroup[d_results.size()];
      d_results.toArray(ret);
      return ret;
    } catch (SQLException eSql) {
      throw new BeatException(sqlExceptionText("error getting "+ d.getName() +"Groups",eSql));
    } catch (RdbmsException eRdbms) {
      throw new BeatException("error getting "+ d.getName() +"Groups\n" + eRdbms);
    }
  }

  /**
   * Inserts a new group for this Dimension and returns its index.
   * @param d Dimension of the Group to insert
   * @param grp_name group name to insert
   * @return Index of the inserted object.
   */
  public int putGroup(Dimension d, String grp_name) throws BeatException {
    try {
      // The next index is computed in SQL as MAX+1, or 1 when the table is empty, so the index and
      // the name are written in one statement.
      d_rdbms.execute("INSERT INTO "+sqlFileG2bGroup(d)+" SELECT "+d_rdbms.isNull()+"(MAX("+sqlFieldGroupIx(d)+")+1,1), "+
        d_rdbms.createStringLiteral(grp_name)+" FROM "+sqlFileG2bGroup(d));
    } catch (RdbmsException eRdbms) {
    // A failed insert is taken to mean the name already exists, and execution falls through to the
    // lookup. Any other insert failure is also swallowed here.
    BeatJDBCStorage.debuglog("Groupname already exists.");
    }
  try {
  // Reads the index by name, so the call returns the existing index for a duplicate name and -1 if
  // no row matches.
  ResultSet rs = d_rdbms.getResultSet("SELECT "+sqlFieldGroupIx(d)+
      " FROM "+sqlFileG2bGroup(d)+
      " WHERE "+sqlFieldGroupName(d)+" = "+d_rdbms.createStringLiteral(grp_name)+"");
    int ix = -1;
    if (rs.next())  ix = new Integer(rs.getInt(1)).intValue();
   d_rdbms.release(rs);
  return ix;
  } catch (SQLException eSql) {
    throw new BeatException(sqlExceptionText("error retreiving "+ d.getName() +"group index",eSql));
  } catch (RdbmsException eRdbms) {
    throw new BeatException("error retreiving "+ d.getName() +"group index\n" + eRdbms);
  }
  }


  /**
   * Creates a ResultSet on open for reading by getNextCombo.
   * @param d Dimension of the Combo's to fetch.
   */
  public void openCombos(Dimension d) throws BeatException {
    // Must be paired with closeCombos for the same dimension, which restores holdability from the
    // saved AutoCommit value.
    try {
      AutoCommit = d_rdbms.getAutoCommit();
      //making sure the cursor is not closed after a commit
      d_rdbms.setResultSetHoldability(true);
      // The cursor is held open across commits, so callers may commit while they iterate with
      // getNextComboIndex.
      comboResultSet[d.getNr()] = d_rdbms.getResultSet("SELECT "+sqlFieldComboIx(d)+" FROM "+sqlFileG2bCombo(d)+" combo");
      //setting the fetch size for reading the combo ResultSet
      comboResultSet[d.getNr()].setFetchSize(5000);
    } catch (SQLException eSql) {
      throw new BeatException(sqlExceptionText("error opening "+ d.getName() +"Combos",eSql));
    } catch (RdbmsException eRdbms) {
      throw new BeatException("error opening "+ d.getName() +"Combos\n" + eRdbms);
    }
  }

  /**
   * Returns the next available combo for this Dimension.
   * @return index of the next combo, or -1 if none available.
   */
  public int getNextComboIndex(Dimension d) throws BeatException {
    try {
      // Returns -1 once the cursor is exhausted. Calling this before openCombos for this dimension
      // leaves the slot null.
      if (!comboResultSet[d.getNr()].next()) return -1;
      return comboResultSet[d.getNr()].getInt(1);
    } catch (SQLException eSql) {
      throw new BeatException("error getting "+ d.getName() +"Combo\n" + eSql);
    }
  }

  /**
   * Closes the ResultSet for this dimension.
   */
  public void closeCombos(Dimension d) throws BeatException {
    try {
      comboResultSet[d.getNr()].close();
      //setting back the holability to the AutoCommit Value
      d_rdbms.setResultSetHoldability(!AutoCommit);
      } catch (SQLException eSql) {
        throw new BeatException(sqlExceptionText("error closing "+ d.getName() +"Combo",eSql));
    } catch (RdbmsException eRdbms) {
      throw new BeatException("error closing "+ d.getName() +"Combo");
    }
  }

  /**
   * Fetches the names of the groups that are member in the combo
   * @param Dimension d
   * @param index of the next combo
   * @return array of String of group names belonsing to the combo with ix
   */
  public String[] getComboGroups(Dimension d, int ix) throws BeatException {
    try {
      // Joins the membership table to the group table to turn group indexes into names. The result
      // is empty if the combo has no members.
      String sql = "SELECT grp."+sqlFieldGroupName(d)+" FROM "+sqlFileG2bC2g(d)+" mem, "+sqlFileG2bGroup(d)+" grp " +
        "WHERE grp."+sqlFieldGroupIx(d)+" = mem."+sqlFieldGroupIx(d)+" AND mem."+sqlFieldComboIx(d)+" = "+ix;
      ResultSet rs = d_rdbms.getResultSet(sql);
      d_results.clear();
      while (rs.next())  d_results.add(rs.getString(1));
      d_rdbms.release(rs);
      String[] keys  = new String[d_results.size()];
      d_results.toArray(keys);
      return keys;
    } catch (SQLException eSql) {
      throw new BeatException(sqlExceptionText("error getting "+ d.getName() +"ComboGroups",eSql));
    } catch (RdbmsException eRdbms) {
      throw new BeatException("error getting "+ d.getName() +"ComboGroups\n" + eRdbms);
    }
  }

  /**
   * Inserts a new combo for this Dimension with name and indexes
   * @param d Dimension of the new Combo
   * @param grp_names list of names of the groups in the combo
   * @param combo_name Name of the Combo to insert
   * @return index of the new Combo
   */
  public int putCombo(Dimension d, String[] grp_names, String combo_name) throws BeatException
 {
  try {
    //get max IX for this Dimension
   ResultSet rs = d_rdbms.getResultSet("SELECT MAX("+sqlFieldComboIx(d)+") "+
                                        "FROM "+sqlFileG2bCombo(d));

    // MAX over an empty table yields SQL NULL, which getInt reads as 0. The check below then
    // starts numbering at 1.
    rs.next();
   int ix = rs.getInt(1);
   d_rdbms.release(rs);
   // Example: with an existing maximum of 7 the new combo gets 8; an empty table gives 1.
   if (ix <= 0) {
    ix = 1;
   } else {
     ix++;
   }
   //add combo to combo-table
  d_rdbms.execute("INSERT INTO "+sqlFileG2bCombo(d)+" ("+sqlFieldComboIx(d)+","+sqlFieldComboName(d)+") "+
                  "VALUES("+ix+","+d_rdbms.createStringLiteral(combo_name)+")");

  //link with group-index in the members table
  for ( int i=0; i < grp_names.length; i++) {
   // Each member is linked by looking up its group name. A name with no matching group inserts no
   // row and raises no error.
   d_rdbms.execute("INSERT INTO "+sqlFileG2bC2g(d)+" SELECT "+ix+","+sqlFieldGroupIx(d)+" FROM "+sqlFileG2bGroup(d)+
                   " WHERE "+sqlFieldGroupName(d)+" = "+d_rdbms.createStringLiteral(grp_names[i])+"");
  }
  return ix;
} catch (SQLException eSql) {
  throw new BeatException(sqlExceptionText("error adding "+ d.getName() +"Combo",eSql));
} catch (RdbmsException eRdbms) {
  throw new BeatException("error adding "+ d.getName() +"Combo\n" + eRdbms);
    }
  }

////////////////////////////////////////////////////////////////////////////////
// methods for reading/writing fact data from/to the database
////////////////////////////////////////////////////////////////////////////////
/**
 * Opens a result set over the hourly facts and the combo indexes of all
 * dimensions, ordered by ascending timestamps.
 */
public void openFacts() throws BeatException {
  try
  {
    // Must be paired with closeFacts, which restores holdability from this saved value.
    AutoCommit = d_rdbms.getAutoCommit();
    //making sure the cursor is not closed after a commit
    d_rdbms.setResultSetHoldability(true);
    // Column order matters: timestamp is column 1, the combo indexes are columns 2..dims+1, then
    // hits, polexhits, atthits, failhits and severity. getNextFact reads them by position.
    StringBuffer sFactQuery = new StringBuffer("SELECT timestamp,");

    for (int i=0;i< Dimension.getDimensionCount();i++)
    {
      // Each combo column is named by its dimension name plus "comboix", in dimension order.
      sFactQuery.append(Dimension.getDimensionName(i) + "comboix,");
    }
    sFactQuery.append("hits, polexhits, atthits, failhits, severity FROM " + d_g2bPrefix +  "hours order by timestamp asc");
    d_factRSet = d_rdbms.getResultSet(sFactQuery.toString());

    //setting the fetch size for reading the fact ResultSet
    d_factRSet.setFetchSize(5000);
  } catch (SQLException eSql)
  {
    throw new BeatException(sqlExceptionText("error opening hourly facts", eSql));
  } catch (RdbmsException eRdbms)
  {
    throw new BeatException("error opening hourly facts\n" + eRdbms);
  }
}
/**
 * Returns the number of facts to aggregate.
 * @return integer number of facts to aggregate.
 */
public int countNumberOfFacts() throws BeatException
{
  try
  {
    StringBuffer sNumOfFacts = new StringBuffer("SELECT count(*)");
    sNumOfFacts.append(" FROM " + d_g2bPrefix +  "hours");
    ResultSet rsNum = d_rdbms.getResultSet(sNumOfFacts.toString());
    rsNum.next();
    // Caches the count so getNumberOfFacts can return it without a query; it stays 0 until this
    // runs.
    d_numberOfFacts = rsNum.getInt(1);
    d_rdbms.release(rsNum);
    return d_numberOfFacts;
  } catch (SQLException eSql)
  {
    throw new BeatException(sqlExceptionText("error opening hourly facts", eSql));
  } catch (RdbmsException eRdbms)
  {
    throw new BeatException("error opening hourly facts\n" + eRdbms);
  }

}

public int getNumberOfFacts() throws BeatException
{
  return d_numberOfFacts;
}

/**
 * Return the next hours' facts and increases the aggregated events for the hours ops, polex, att, severity
 * The combo-ix of each dimension as well as the severity level is read from the facts table.
 * @return A fact object or null if there are no more results of the query
 */
public Fact getNextFact() throws BeatException
{
  // Column positions follow openFacts: with 3 dimensions, hits is column 5 and severity is column
  // 9.
  int dims = Dimension.getDimensionCount();
  Fact fret = null;
  Group[]   grp_dummy = new Group[0];
  Combo combo_dummy = null;

  //every dimension has a specific combo
  Combo[] combos = new Combo[dims];
  try {

    if (d_factRSet.next())
    {
      for (int i = 0 ; i < dims ; i++) {
        // Each Combo carries only the index read from the row; the group list is left empty.
        Combo combo = new  Combo(grp_dummy);
        combo.setIx(d_factRSet.getInt(i + 2));
        combos[i] = combo;
      }
      //creating the new hourly fact
      fret = new Fact(d_factRSet.getTimestamp(1), combos);
      //setting severity and ops
      fret.setSeverity((d_factRSet.getInt(6+dims)));
      fret.increment(d_factRSet.getInt(2+dims));
      //setting exceptions

      if (d_factRSet.getInt(3+dims) > 0) fret.setIsPolicyEx();
      if (d_factRSet.getInt(4+dims) > 0) fret.setIsAttention();
      if (d_factRSet.getInt(5+dims) > 0) fret.setIsFailure();
    }
    // Returns null once the cursor is exhausted.
    return fret;
  } catch (SQLException eSql) {
    throw new BeatException(sqlExceptionText("error reading hourly fact", eSql));
  }
}

/**
 * Close the hourly facts result set
 */

public void closeFacts() throws BeatException
{
  try
    {
    d_factRSet.close();
      //setting back the holability to the AutoCommit Value
    d_rdbms.setResultSetHoldability(!AutoCommit);
    } catch (SQLException eSql) {
      throw new BeatException(sqlExceptionText("error closing hourly facts", eSql));
   } catch (RdbmsException eRdbms) {
     throw new BeatException("error closing hourly facts");
    }
  }

//////////////////////////////////////////////////////////////////////////////
// methods for writing facts to the database
//////////////////////////////////////////////////////////////////////////////

public void putFacts(Fact fact, int[] idx) throws BeatException
{
  d_jdbcStorage.putFacts(fact, idx);
  }


public void prepare() throws BeatException
{
  d_jdbcStorage.prepare();
}

////////////////////////////////////////////////////////////////////////////////
//Methods for opening/closing properties queries and getting a field from dbms
////////////////////////////////////////////////////////////////////////////////

  public int getProperty(String property) throws BeatException {
    try {
    // Takes the highest integer value stored for the property, or -1 when none exists. A
    // non-numeric value makes the CAST fail in SQL.
    ResultSet rs = d_rdbms.getResultSet("SELECT "+d_rdbms.isNull()+"(MAX(CAST (value as integer)),"+-1+") "+
                                          "FROM "+d_g2bSystem+" WHERE property = "+d_rdbms.createStringLiteral(property));
    d_results.clear();
    // MAX always yields one row, so next() is not checked.
    rs.next();
    int ix = new Integer(rs.getInt(1)).intValue();
    d_rdbms.release(rs);
   return ix;
  } catch (RdbmsException eRdbms) {
    throw new BeatException("error getting Property "+ property +"\n" + eRdbms);
  } catch (SQLException eSql) {
    throw new BeatException(sqlExceptionText("error getting Property "+ property,eSql));
  }
  }

  public String getPropertyDesc(String property) throws BeatException {
    try {
    ResultSet rs = d_rdbms.getResultSet("SELECT description FROM "+d_g2bSystem+" WHERE property = "+
                                          d_rdbms.createStringLiteral(property));
    d_results.clear();
    // If the property is missing, next() returns false and getString fails with an SQLException.
    rs.next();
    String ix = rs.getString(1);
    d_rdbms.release(rs);
   return ix;
  } catch (RdbmsException eRdbms) {
    throw new BeatException("error getting Property "+ property +"\n" + eRdbms);
  } catch (SQLException eSql) {
    throw new BeatException(sqlExceptionText("error getting Property "+ property,eSql));
  }
  }

  public void setProperty(String property,int value) throws BeatException {
    try {
    // An insert is tried first; any failure is treated as an existing key, and the value is
    // updated instead.
    d_rdbms.execute("INSERT INTO "+d_g2bSystem+" "+
                       "(property, value) "+
                       "VALUES ("+
                             d_rdbms.createStringLiteral(property)+",'"+value+"')");

    } catch (RdbmsException eRdbms) {
    try {
      d_rdbms.execute("UPDATE "+d_g2bSystem+" "+
                      "SET value = '"+value+"' "+
                      "WHERE property = "+d_rdbms.createStringLiteral(property));
    } catch (RdbmsException eRdbms2) {
      throw new BeatException("error setting Property "+ property +","+value+"\n" + eRdbms2);
    }
    }
  }

  public void setProperty(String property,int value, String description) throws BeatException {
    try {
    // The same insert-then-update pattern, here also replacing the description.
    d_rdbms.execute("INSERT INTO "+d_g2bSystem+" "+
                       "(property, value, description) "+
                       "VALUES "+
                       "("+
                       d_rdbms.createStringLiteral(property)+",'"+value+"',"+
                       d_rdbms.createStringLiteral(description)+""+")"
                      );
    } catch (RdbmsException eRdbms) {
    try {
      d_rdbms.execute("UPDATE "+d_g2bSystem+" "+
                      "SET value = '"+value+"',"+
                      "description ="+d_rdbms.createStringLiteral(description)+ " "+
                              "WHERE property = "+d_rdbms.createStringLiteral(property));
    } catch (RdbmsException eRdbms2) {
      throw new BeatException("error setting Property "+ property +","+value+"\n" + eRdbms2);
    }
    }
  }

  public void deleteOldEvents(String keepDays){
	  // call the delete aggregation stored procedure

	  if(keepDays == null) return;
	  try{
		  List l = new Vector();
		  String globalDBName = getG2bDBName();
		  l.add(globalDBName);
		  // The argument must be numeric; otherwise the Integer constructor throws
		  // NumberFormatException, which is not caught here.
		  l.add(new Integer(keepDays));
		  l.add(d_rdbms.getTablePrefix("gem"));
		  l.add(d_rdbms.getTablePrefix("g2b"));
		  // Procedure arguments in order: global database name, days to keep, gem prefix, g2b prefix.
		  d_rdbms.execute(globalDBName+".DeleteAggregation_main_procedure",l);
		  d_rdbms.release(globalDBName+".DeleteAggregation_main_procedure");
	  }
	  catch(RdbmsException e){
		  // Failures are only printed, so the caller never learns the cleanup failed.
		  System.out.println("BeatJDBCStorage::deleteOldEvents::"+e);
	  }
  }
  
public boolean isSchemaEmpty(String s_schemaname) throws BeatException {
	return d_jdbcStorage.isSchemaEmpty(s_schemaname);
}

public void emptySchema(String s_schemaname) throws BeatException{
	d_jdbcStorage.emptySchema(s_schemaname);
}

public boolean isSchemaExist(String schemaName) throws BeatException
{
	return d_jdbcStorage.isSchemaExist(schemaName);
}

public void clearGemTables()
throws BeatException
{
	d_jdbcStorage.clearGemTables();
}

public String getGlobalDatabaseName()
	throws BeatException
{
	return d_jdbcStorage.getGlobalDatabaseName();
}	

public void syncAggrdb(String s_aggrdb, String globalDB) throws BeatException{
	try{
        // aggrdb objects are synchronized by a stored procedure call
        d_rdbms.execute("grant alter any table to " + globalDB);
        d_rdbms.execute("grant update any table to " + globalDB);
        List l = new Vector();
        l.add(s_aggrdb);
        BeatJDBCStorage.log("syncAggrdb()::calling stored procedure syncAggrdbSchema(): ");
        BeatJDBCStorage.log("-> " + globalDB + ".AggrUtil.syncAggrdbSchema('" + s_aggrdb + "'" + ")" );
        d_rdbms.execute(globalDB + ".AggrUtil.syncAggrdbSchema",l);
        d_rdbms.release(globalDB + ".AggrUtil.syncAggrdbSchema");

   }catch(RdbmsException e){
		// Errors are logged and not rethrown.
		log("syncAggrdb()::error updating objects in schema '"+s_aggrdb +"'" + " \n" + e);
	} finally {
		try {
			d_rdbms.execute("revoke alter any table from " + globalDB);
			d_rdbms.execute("revoke update any table from " + globalDB);
		} catch (RdbmsException e2) {
			log("syncAggrdb()::error revoking rights from '" + globalDB + "'" + " \n" + e2);
		}
	}
}

}
