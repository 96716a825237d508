package nl.cyrofen.locker;

import java.util.Properties;

/**
 * Catalog of the build and version information of this package.
 */
class CrmCat {
   private static Properties s_properties = new Properties();
   static {
      // Holds build information for this package as key/value pairs.
      s_properties.put("name", "nl.cyrofen.locker.java"); //$NON-NLS-1$
      s_properties.put("id", "1192"); //$NON-NLS-1$
      s_properties.put("version", "0.0.9.0"); //$NON-NLS-1$
      s_properties.put("applicationname", "nl.cyrofen.cea.gensub.app"); //$NON-NLS-1$
      s_properties.put("applicationid", "542"); //$NON-NLS-1$
      s_properties.put("applicationversion", "8.0"); //$NON-NLS-1$
      s_properties.put("builddate", "2007/09/25/16:35"); //$NON-NLS-1$
   }
   /**
    * Returns the shared instance itself, not a copy.
    */
   static Properties getProperties(){ return s_properties; }
}
