/*
 * Registers an aggregator in the consolidation database's beat history table, and copies its
 * aggregation data across by running a stored procedure on the consolidation connection. The
 * constructor works out a display URL from the aggregator connection. It also overwrites the
 * shared static table prefixes with ones read from the consolidation connection.
 * addDataToBeatHistoryTable picks a beatix for the aggregator, while copyAggrGemToBeat takes its
 * beatix and second number from its argument array. A loader built with the no-argument
 * constructor is a dummy whose two operations return true without touching any database.
 */
package nl.cyrofen.beat;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import nl.cyrofen.rdbms.Rdbms;
import nl.cyrofen.rdbms.RdbmsException;

public class BeatDataLoader {
	
	/**
	 * Static defaults shared by every instance; each constructor that reads the prefixes
	 * overwrites them for all loaders.
	 */
	static String beatPrefix="g2b_";
	static String gemPrefix="gem_";

	Rdbms aggrConnection=null;
	Rdbms consConnection=null;
	String aggrName=null;
	String consName=null;
	String aggrUrl=null;
	String aggrDisplayName=null;
	/**
	 * Set by addDataToBeatHistoryTable to either the beatix of this aggregator's existing history
	 * row or one more than the table maximum.
	 */
	int beatixValue=0;
	boolean dummy=false;;
	
	public BeatDataLoader() {
		super();
		// A dummy loader has no connections, so both operations return true at once.
		this.dummy=true;
	}
	
	public BeatDataLoader(Rdbms aggrConnection, Rdbms consConnection, String aggrName, String consName, String aggrDisplayName) {
		super();
		this.aggrConnection=aggrConnection;
		this.consConnection=consConnection;
		this.aggrName=aggrName;
		this.consName=consName;
		this.aggrDisplayName=aggrDisplayName;
		aggrUrl=this.aggrConnection.getDatabaseUrl();
	    // Keeps only the text after the first '@', so 'jdbc:x:u@host:1521:db' becomes
	    // 'host:1521:db'; a URL without '@' is kept whole.
	    int i= aggrUrl.indexOf("@");
	    if (i>-1) {
	        aggrUrl = aggrUrl.substring(i+1,aggrUrl.length());
	    }
		// A prefix lookup failure is only logged, and the previous static prefixes stay in use.
		try {
			beatPrefix=consConnection.getTablePrefix("g2b");
			gemPrefix=consConnection.getTablePrefix("gem"); 
		}
		catch(RdbmsException e) {
			BeatDataLoader.log("unable to get DB prefixes::"+e);
		} 
	}
	/**
	 * log
	 * @param msg
	 */
	public static void log(String msg) {
	    Engine.s_log.message(msg);
	    Date dt = new Date();
	    System.out.println(dt.toString()+"::BeatDataLoader::"+msg);
	}
	/**
	 * add data to beat history table
	 * @return boolean
	 */
	public boolean addDataToBeatHistoryTable() {
		
		if (this.dummy) {
			return true;
		}
		try {
			// Label stored in aggr_name that identifies this aggregator; display name 'Main' with
			// URL 'host:1521:db' gives 'Main(host:1521:db)'.
			String aggrLabel=this.aggrDisplayName+"("+this.aggrUrl+")";
			String beathistquery="select max(beatix) from "+consName+"."+beatPrefix+"beat_history";
			ResultSet rs=this.consConnection.getResultSet(beathistquery);
			
			if(rs.next()) {
				try {
					String maxbeatix=rs.getString(1);
					// An empty table yields a null maximum, so the first aggregator ever
					// registered gets beatix 1.
					if (maxbeatix==null) {
						maxbeatix="0";
					}	
					beatixValue=Integer.parseInt(maxbeatix);
					beatixValue++;
				}
				catch(SQLException se) {
					BeatDataLoader.log("addDataToBeatHistoryTable::"+se);
				}
			}
			
			// A case-insensitive label match reuses that row's beatix in place of the new maximum,
			// so registering twice adds no second row.
			beathistquery="select beatix,aggr_name from "+consName+"."+beatPrefix+"beat_history";
			rs=this.consConnection.getResultSet(beathistquery);
			boolean found=false;
			while(rs.next()) {
				if (rs.getString(2).equalsIgnoreCase(aggrLabel)) {
					beatixValue=rs.getInt(1);
					found=true;
					break;
				}
			}
			if (!found) {
				// history table updated with aggregator name and current beatix
				String insquery="insert into "+consName+"."+beatPrefix+"beat_history"+"(beatix, aggr_name) values("+beatixValue+",'"+aggrLabel.replace("'", "''")+"')";
				this.consConnection.execute(insquery);
			}
		}
		catch(RdbmsException re) {
			BeatDataLoader.log("addDataToBeatHistoryTable::"+re);
			return false;
		}
		catch(SQLException se) {
			BeatDataLoader.log("addDataToBeatHistoryTable::"+se);
			return false;
		}
		return true;
		
	}
		
	/**
	 *  copy aggregator info to beat by calling the InsertAggregation stored procedure
	 * 
	 * @param args args[1] is the beatix, args[2] the second numeric procedure argument
	 * @return boolean
	 */
	public boolean copyAggrGemToBeat(String[] args) {
		if (this.dummy) {
			return true;
		}
		if (consConnection==null) {
			return false;
		}
		try {			
			// The order must match the procedure's arguments: aggregator name, consolidation name,
			// beatix, node id, gem prefix, g2b prefix, options, atfirstrun.
			List params = new Vector();
			params.add(this.aggrName);
			params.add(this.consName);
			// args[1] and args[2] must be numeric strings, and a NumberFormatException is not
			// caught in this method.
			params.add(new Integer(args[1]));//int beatix,
			params.add(new Integer(args[2]));//int nodeid,
			
			params.add(this.consConnection.getTablePrefix("gem"));//String gemPrefix
			params.add(this.consConnection.getTablePrefix("g2b"));//String beatPrefix
			
			params.add(new Integer(0));//int options
			params.add(new Integer(-1));//int atfirstrun
			
			BeatDataLoader.log("copyAggrGemToBeat::calling stored procedure: ");

			// This text is only logged; the procedure receives the params list.
			StringBuffer query = new StringBuffer();
			query.append("-> "+this.consName+".InsertAggregation.main_procedure(");
			query.append("'").append(this.aggrName).append("', ");
			query.append("'").append(this.consName).append("', ");
			query.append(args[1]).append(", ");
			query.append("'").append(args[2]).append(", ");
			query.append("'").append(this.consConnection.getTablePrefix("gem")).append("', ");
			query.append("'").append(this.consConnection.getTablePrefix("g2b")).append("', ");;
			query.append(0).append(")");

			BeatDataLoader.log(query.toString());
			
			// The procedure is executed, then released under its name.
			this.consConnection.execute(this.consName+".InsertAggregation"+ "_main_procedure", params);
			this.consConnection.release(this.consName+".Insertaggregation"+ "_main_procedure");
			
		} catch (RdbmsException re) {
			BeatDataLoader.log("copyAggrGemToBeat::"+re);
			 return false;
		}    
		return true;
	}
}
