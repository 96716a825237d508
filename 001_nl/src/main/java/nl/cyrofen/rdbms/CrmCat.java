/*
 * Holds fixed identification properties for this package (name, id, version, application data and
 * build date), filled once in a static block and returned as the same shared Properties object.
 */
package nl.cyrofen.rdbms;

import java.util.Properties;

class CrmCat
{
   private static Properties s_properties=new Properties();
   static
   {
      s_properties.put("name","nl.cyrofen.rdbms.java");
      s_properties.put("id","673");
      s_properties.put("version","0.0.175.0");
      s_properties.put("applicationname","nl.cyrofen.cea.gensub.app");
      s_properties.put("applicationid","542");
      s_properties.put("applicationversion","8.0");
      s_properties.put("builddate","2007/09/25/16:35");
   }

   static Properties getProperties()
   {
      return s_properties;
   }
}
