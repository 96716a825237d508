package nl.cyrofen.cea.gensub.forensic;

import java.sql.ResultSet;
import java.util.HashMap;

import nl.cyrofen.cea.gensub.generating.model.CSPException;
import nl.cyrofen.cea.gensub.generating.model.ConfigurationStoreProxy;
import nl.cyrofen.cea.gensub.generating.model.GensubIniPlatforms;
import nl.cyrofen.rdbms.Rdbms;
import nl.cyrofen.rdbms.RdbmsFactory;

/**
 * This class is a plain old CSP loader from GslAccessor, copied because of
 * synchronization wrapper.
 */
public class CSPIndexer implements ConfigurationStoreProxy {
	private HashMap d_ESproperties = new HashMap();
	/**
	 * @param server
	 * @param serverId
	 * @param username
	 * @param password
	 *
	 */
	public CSPIndexer(String server, String serverId, String username, String password) {
		try {
			// The server id is inserted into the query, so it must be numeric
			if(serverId != null && !serverId.trim().matches("-?\\d+")) {
				throw new IllegalArgumentException("Invalid server id: " + serverId);
			}
			Rdbms rdbms = RdbmsFactory.getRdbms(server);
			rdbms.openConnection(username, password);

			//@formatter:off
		    ResultSet rs = rdbms.getResultSet(
			        "SELECT vprop.value, vprop.sourceid, vprop.handle " +
		            "FROM CLMDB.SRC_V_PROPERTIES vprop " +
		            "WHERE vprop.serverid="+serverId+
			        " AND vprop.handle like '%GSL%'");
		    //@formatter:on
			d_ESproperties.clear();

		    while(rs != null && rs.next()) {
		    	// Key is sourceid#sublogix, matching the lookup format in getGslName; for example
		    	// "12#3".
		    	String hash = rs.getString(2) + "#" + GensubIniPlatforms.extractSublogixFromHandle(rs.getString(3));
		        d_ESproperties.put(hash, rs.getString(1));
		    }

		} catch(Exception e) {
			// Any failure, the numeric check included, surfaces as a CSPException.
			throw new CSPException(e);
		}
	}
	public synchronized String getGslName(int lpiix, int sublogix) {
		//With this class instance never needs to query the CSP anymore
		return (String)d_ESproperties.get(lpiix+"#"+sublogix);
	}
}
