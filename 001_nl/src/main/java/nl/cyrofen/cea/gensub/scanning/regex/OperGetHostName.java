/*
 * Resolves an address to a host name through InetAddress and caches results in a static map shared
 * by all instances. A byte array is first turned into a textual address, while other input uses
 * its string form. On any failure the input itself is cached under that address and returned, so a
 * later lookup of the same address does not resolve it again.
 */
package nl.cyrofen.cea.gensub.scanning.regex;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;

import nl.cyrofen.cea.gensub.matching.PlatformEvent;
import nl.cyrofen.cea.gensub.scanning.ScanningException;
import nl.cyrofen.cea.gensub.scanning.ScanningInitialisationException;
import nl.cyrofen.cea.gensub.scanning.Source;
import nl.cyrofen.util.CacheMap;

public class OperGetHostName implements GSL_Operator {

    private static Map s_cache = new CacheMap();

    public void setArguments(String name, List args, GSL_Element child) throws ScanningInitialisationException {
        if (args!=null && args.size()>0)
            throw new ScanningInitialisationException("no arguments allowed; found "+args);
    }

    public Object eval(Source log, Object line, PlatformEvent pe, Object input) throws ScanningException
    {
        String ip = "";
        try {
            if (input instanceof byte[]) {
                // getByAddress takes a 4- or 16-byte array, and getHostAddress renders it in
                // dotted or colon notation.
                ip = InetAddress.getByAddress((byte[])input).getHostAddress();
            } else {
                ip = input.toString();
            }

            String name = (String)s_cache.get(ip);
            if (name==null) {
                // it is quite common that many events with the same ip will arrive
                // within a short time, so resolved names are cached
                InetAddress address = InetAddress.getByName(ip);
                // getHostName performs a reverse lookup and returns the textual address when no
                // name is found.
                name = address.getHostName();
                s_cache.put(ip,name);
            }
            return name;
        } catch (Exception e) {
            s_cache.put(ip,input);
            return input;
        }
    }
}
