package nl.cyrofen.cea.gem;

import java.util.Enumeration;

import nl.cyrofen.rdbms.Rdbms;
import nl.cyrofen.rdbms.RdbmsException;
import nl.cyrofen.rdbms.RdbmsFactory;
import nl.cyrofen.util.IniProperties;

/**
  * The <code>ExtRdbmsFactory</code> class is a factory class for  creating
  * class instances of a ExtRdbms subclass instance that corresponds with a
  * particular type of server.<p>
  *
  * The selection of the correct class is  based on the type of the server
  * with the given  name.  This type should be known  by the factory. The
  * settings file is read to know this classname.  This file should contain
  * the string "<type>=cname" wherein "cname" is the  fully qualified
  * classname  of the desired ExtRdbms implementation, specific  to a  given
  * database server.
  *
 */
public class ExtRdbmsFactory extends RdbmsFactory
  {
    /**
      * Constant <code>STR_EXTCLASS</code> contains the class used
      * for the static methods of the extended Rdbms purpose.
      *
    */
    public static final String STR_EXTCLASS = ExtRdbmsFactory.class.getName();


    /**
      * Method getRdbms returns the ExtRdbms instance for the given server.
      *
      * @param   strServerName
      * @return  Rdbms with this server.
      * @exception  RdbmsException when the server's type is unknown.

      */
    public static final Rdbms getRdbms(String strServerName)
      throws RdbmsException
      {
        String strType, strValue;

        // The server name is the lookup key in every server list, so null is rejected up front.
        if (strServerName == null)
          {
            throw new RdbmsException("no name of desired server given: " + strServerName);
          }

        // initialize

        init(STR_EXTCLASS); // to prevent baseclass Rdbms to be used to create the factory instance

        // Now get the class name we are looking for

        ExtRdbms rdbms = null;

        // search in the types that we know
        for (Enumeration eTypes = s_ipServerTypes.keys(); eTypes.hasMoreElements() && rdbms == null;)
          {
            // Types are scanned until the first one whose server list contains the name; if
            // several types list it, enumeration order of the properties decides which wins.
            strType = (String)eTypes.nextElement();
            strValue = s_ipServerTypes.getProperty(strType);
            IniProperties ipServers = getServerNames(strType);
            String strServerDetails = (ipServers.getProperty(strServerName));
            // Both the server entry and the type's class mapping must exist; a type without a
            // class name is skipped.
            if (strServerDetails != null && strValue != null)
              {
                // we found something
                strValue = strValue.trim();
                strServerDetails = strServerDetails.trim();

                // Only the first item of the type's value is used as the implementation class
                // name.
                String strRdbmsClass = getFirst(strValue);
                rdbms = getRdbms(strServerName, strServerDetails, strType, strRdbmsClass);
              }
          }

        // Reached when no type lists the server, or every matching type lacked a class name.
        if (rdbms == null)
          {
            throw new RdbmsException("no specification of server " + strServerName + " in " + getServerNames());
          }

        return rdbms;
      }

    /**
      * Method getRdbms creates an ExtRdbms object.
      *
      * @param strServerName   symbolic name for server, used in file which maps
      *        server names to server connection data.
      * @param strServerDetails connection data
      * @param strType         server type (ASE, IFX, etc)
      * @param strRdbmsClass   the Rdbms class we want
      * @return ExtRdbms
      * @exception RdbmsException
      */
    private static ExtRdbms getRdbms(
                                 String strServerName,
                                 String strServerDetails,
                                 String strType,
                                 String strRdbmsClass)
      throws RdbmsException
      {
        ExtRdbms rdbms = null;

        try
          {
            // The class must have a public no-argument constructor and implement ExtRdbms; a class
            // that does not implement it raises ClassCastException, which is not caught here.
            rdbms = (ExtRdbms)Class.forName(strRdbmsClass)
                                    .newInstance();
            rdbms.setLogSink(s_log);
            rdbms.setConnectInfo(strServerName, strType, strServerDetails);
          }

        catch (RdbmsException exRdbms)
          {
            // Rethrown unchanged so the original message from setLogSink or setConnectInfo is
            // kept.
            throw exRdbms;
          }

        catch (ClassNotFoundException ex)
          {
            throw new RdbmsException(
                  "unable to create "     + strRdbmsClass        +
                  " for "                 + strServerName        +
                  "("                     + strType              +
                  ")"                     + " : "                + ex);
          }

        catch (IllegalAccessException ex)
          {
            throw new RdbmsException(
                  "unable to create "     + strRdbmsClass        +
                  " for "                 + strServerName        +
                  "("                     + strType              +
                  ")"                     + " : "                + ex);
          }

        catch (InstantiationException ex)
          {
            throw new RdbmsException(
                  "unable to create "     + strRdbmsClass        +
                  " for "                 + strServerName        +
                  "("                     + strType              +
                  ")"                     + " : "                + ex);
          }
          return rdbms;
      }

    /**
      * Method resetServerTypes resets the server types to null. This is
      * a static method.
      */
    protected static void resetServerTypes()
      {
        // Clearing the types forces the next init to reload them from the settings file.
        s_ipServerTypes = null;
      }
  }
