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
public class CSPSearcher implements ConfigurationStoreProxy {
	private HashMap d_ESproperties = new HashMap();
	/**
	 * Each thread picks its own server, so a single shared instance serves all servers.
	 */
	private static ThreadLocal s_serverid=new ThreadLocal();

	/**
	 * @param server
	 * @param username
	 * @param password
	 *
	 */
	public CSPSearcher(String server,String username, String password) {
		try {
			Rdbms rdbms = RdbmsFactory.getRdbms(server);
			rdbms.openConnection(username, password);
			//@formatter:off
		    ResultSet rs = rdbms.getResultSet(
			        "SELECT vprop.value, vprop.sourceid, vprop.handle,vprop.serverid "+
		            "FROM CLMDB.SRC_V_PROPERTIES vprop "+
			        "WHERE  vprop.handle like '%GSL%'");
		    //@formatter:on

			d_ESproperties.clear();

		    while(rs != null && rs.next()) {
		    	// Key is serverid#sourceid#sublogix, for example "7#12#3"; without the server id,
		    	// rows from different servers would overwrite each other.
		    	String hash = rs.getString(4) + "#" + rs.getString(2) + "#" + GensubIniPlatforms.extractSublogixFromHandle(rs.getString(3));
		        //Now when making a new hash, we need to take the serverid into account
		        d_ESproperties.put(hash, rs.getString(1));
		    }

		} catch(Exception e) {
			throw new CSPException(e);
		}
	}
	public synchronized String getGslName(int lpiix, int sublogix) {
		//With this class instance never needs to query the CSP anymore
		if(s_serverid.get()==null) throw new NullPointerException("ServerId needs to be set.");
		return (String)d_ESproperties.get(s_serverid.get()+"#"+lpiix+"#"+sublogix);
	}
	static void setServerId(String serverid) {
		s_serverid.set(serverid);
	}
}
