package nl.cyrofen.cea.util.email;

import java.util.Properties;

/**
 * Catalog of the build and version information of this package.
 */
class CrmCat {
   /**
    * Passed to the logger by AbstractSocket.setLog to tag log output from this package.
    */
   private static Properties s_properties = new Properties();
   static {
      s_properties.put("name", "nl.cyrofen.cea.util.email.java"); //$NON-NLS-1$
      s_properties.put("id", "653"); //$NON-NLS-1$
      s_properties.put("version", "0.0.23.0"); //$NON-NLS-1$
      s_properties.put("applicationname", "nl.cyrofen.cea.gensub.app"); //$NON-NLS-1$
      s_properties.put("applicationid", "542"); //$NON-NLS-1$
      s_properties.put("applicationversion", "8.0"); //$NON-NLS-1$
      s_properties.put("builddate", "2007/09/25/16:35"); //$NON-NLS-1$
   }
   /**
    * Returns the shared instance itself, so a change made by a caller is seen by every later
    * caller.
    */
   static Properties getProperties(){ return s_properties; }
}
