/*
 * Loads the GSL property values once, at construction, into a map. Each value is keyed by its
 * source id and a sublogix number taken from its handle. getGslName answers from that map without
 * going back to the database. A failure while connecting or reading is wrapped in CSPException.
 */
package nl.cyrofen.cea.mainmapper;

import java.sql.ResultSet;
import java.util.HashMap;

import nl.cyrofen.cea.gensub.generating.model.CSPException;
import nl.cyrofen.cea.gensub.generating.model.ConfigurationStoreProxy;
import nl.cyrofen.cea.gensub.generating.model.GensubIniPlatforms;
import nl.cyrofen.rdbms.Rdbms;
import nl.cyrofen.rdbms.RdbmsFactory;

public class CSPMapper implements ConfigurationStoreProxy {
    private HashMap d_ESproperties = new HashMap() ;
    public CSPMapper(String server, String username, String password) {
    	try {
    	    Rdbms rdbms = RdbmsFactory.getRdbms(server);
    	    rdbms.openConnection(username, password) ;
    	    ResultSet rs = rdbms.getResultSet("SELECT vprop.value, vprop.sourceid, vprop.handle FROM LMDB.SRC_V_PROPERTIES vprop "
    	    		                              +"WHERE vprop.handle like '%GSL%'") ;
       	    d_ESproperties.clear();
    	    while (rs != null && rs.next()) {
                // The key format "<sourceid>#<sublogix>" must match the one getGslName builds; for
                // example, source 12 with sublogix 3 gives "12#3".
                String hash = rs.getString(2)+"#"+GensubIniPlatforms.extractSublogixFromHandle(rs.getString(3)) ;
    	    	d_ESproperties.put(hash, rs.getString(1)) ;
            }
            rdbms.closeConnection();
    	} catch (Exception ex) {
    		throw new CSPException(ex) ;
    	}
    }
    
	public String getGslName(int lpiix, int sublogix) {
		// Returns null when no property was loaded for this pair.
		return (String)d_ESproperties.get(""+lpiix+"#"+sublogix);
	}
	
}
