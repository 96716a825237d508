/*
 * Holds a fixed table of descriptive key/value properties that the static initializer fills once,
 * when the class loads, and that getProperties hands out.
 */
package nl.cyrofen.cea.gensub.iwasuis.java;

import java.util.Properties;

class CrmCat {
	static private Properties Props = new Properties();
	static {
		Props.put("name","nl.cyrofen.cea.gensub.iwasuis.java");
		Props.put("id","2001");
		Props.put("version","0.0.2.2");
		Props.put("applicationname","eprise.product.actuator.app");
		Props.put("applicationid","261");
		Props.put("applicationversion","8.0");
		Props.put("builddate","2009/04/17/17:25");
		Props.put("builddate2","2009-04-17T17:25:07");
		Props.put("copyright","Licensed Materials - Property of IBM, 5724-S67, \ufffd Copyright IBM Corp. 1998, 2009   All Rights Reserved., US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.");
	}
	/**
	 * Returns the shared instance itself rather than a copy, so any change a caller makes is seen
	 * by every later caller.
	 */
	static Properties getProperties() {
		return Props;
	}
}
