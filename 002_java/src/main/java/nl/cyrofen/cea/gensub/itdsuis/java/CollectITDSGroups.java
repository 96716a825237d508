/*
 * Collects the directory's administrative identities from an LDAP server and hands the raw search
 * results to ITDSGroupingBuilder, which writes them into a grouping file. Arguments arrive as one
 * tilde-delimited string of key?value pairs that parseArgs turns into a table. main then runs
 * several connect–search–disconnect rounds on one LDAPSearcher: the configuration entry, the
 * supplier and replication entries, the AdminGroup entries, the members of the GlobalAdminGroup
 * policy entry, and then one person lookup for each member DN. After Connect and after each
 * Search, a status of 1 counts as failure, and any exception ends the process with exit code 1.
 */
package nl.cyrofen.cea.gensub.itdsuis.java;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchResult;

import nl.cyrofen.cea.gensub.itim.java.LDAPSearcher;

public class CollectITDSGroups
{
    /**
     * Separates arguments both when parseArgs splits the joined argument string and in the usage
     * text; within one argument, "?" separates the key from the value.
     */
    private static final String FENCE = "~";

    public static void main(String[] amArgs)
    {
        try
        {
            // Create own ITDSGroupingBuilder !
            ITDSGroupingBuilder groupBuilder = new ITDSGroupingBuilder(); 
            // Get Parameters
            Hashtable htArgs = parseArgs(amArgs);

            String subtree = new String("erparent");
            // Values are cast to String. A key given more than once is stored by parseArgs as a
            // Vector, so the cast throws and control goes to the outer catch, giving exit code 1.
            String pListFilename = (String)htArgs.get("Filename");
            String pLDAPServerHost = (String)htArgs.get("LDAPHost");
            String pLDAPServerPort = (String)htArgs.get("LDAPPort");
            String pLDAPDirMgrDN = (String)htArgs.get("UserName");
            String pLDAPDirMgrPW = (String)htArgs.get("Password");

            String strDN = "CN=CONFIGURATION";

            String strFilter;

            // The configuration and AdminGroup searches ask only for this attribute, and the
            // builder reads the same attribute back as each user's logon.
            String[] astrAttrFilter = {"ibm-slapdAdminDN"};
            // The builder takes the master DN value as the logon and cn as the display name for
            // every supplier or replication entry.
            String[] astrAttrIdentity = {"ibm-slapdmasterdn","cn"};
            // The builder joins cn and sn into the display name and uses the member DN, not an
            // attribute, as the logon.
            String[] astrAttrPerson = {"cn","sn"};

            NamingEnumeration neConfigurationRes = null;
            NamingEnumeration neAdminGroupRes = null;
            NamingEnumeration neGlobalAdminRes = null;
            NamingEnumeration neGetPersonRDN = null;
            // Holds two enumerations, supplier results first and replication results second; the
            // builder puts the entries of both into the same "Master DN" group.
            Vector vSupplRes = new Vector();
            // Filled in step with vMemberDN, so element i of one belongs to element i of the
            // other; the builder uses that index to label each person result.
            Vector vGetPersonRes = new Vector();

            Vector vMemberDN = new Vector();

            SearchResult srGPRDN = null;

            String strDN1 = null;

            int iStatus = 0;

            // first step - get dsmgr DN
            LDAPSearcher lsSearcher = new LDAPSearcher();

            // Connect takes the search base as its third argument and returns 1 on failure; a
            // failed connect throws without calling Disconnect.
            iStatus = lsSearcher.Connect(pLDAPServerHost,pLDAPServerPort,strDN,pLDAPDirMgrDN,pLDAPDirMgrPW);
            if (iStatus == 1)
                throw new Exception("Couldn't connect to the " + pLDAPServerHost);
            strFilter = "(CN=CONFIGURATION)";
            neConfigurationRes = lsSearcher.Search(strFilter,astrAttrFilter);
            if(lsSearcher.getSearchStatus() == 1)
            {
				// disconnect from LDAP server
				testStatus(lsSearcher.Disconnect(),pLDAPServerHost);
				throw new Exception("Couldn't obtain user information from the " + pLDAPServerHost);
            }
            // get supplier DNs
            strFilter = "(objectclass=ibm-slapdSupplier)";
            // The enumeration itself is stored, not its entries; the builder drains it later.
            vSupplRes.add(lsSearcher.Search(strFilter,astrAttrIdentity));
            if(lsSearcher.getSearchStatus() == 1)
            {
				// disconnect from LDAP server
				testStatus(lsSearcher.Disconnect(),pLDAPServerHost);
				throw new Exception("Couldn't obtain user information from the " + pLDAPServerHost);
            }
            // get replicator DNs
            strFilter = "(objectclass=ibm-slapdreplication)";
            vSupplRes.add(lsSearcher.Search(strFilter,astrAttrIdentity));
            if(lsSearcher.getSearchStatus() == 1)
            {
				// disconnect from LDAP server
				testStatus(lsSearcher.Disconnect(),pLDAPServerHost);
				throw new Exception("Couldn't obtain user information from the " + pLDAPServerHost);
            }  
			// disconnect from LDAP server
			testStatus(lsSearcher.Disconnect(),pLDAPServerHost);
        			
            // second step - get AdminGroup persons
            strDN = "cn=AdminGroup,CN=CONFIGURATION";
            // The second round is based at the AdminGroup entry, and the (cn=*) filter matches any
            // entry there that has a cn.
            iStatus = lsSearcher.Connect(pLDAPServerHost,pLDAPServerPort,strDN,pLDAPDirMgrDN,pLDAPDirMgrPW);
            if (iStatus == 1)
                throw new Exception("Couldn't connect to the " + pLDAPServerHost);
            strFilter = "(cn=*)";
            neAdminGroupRes = lsSearcher.Search(strFilter,astrAttrFilter);
            if(lsSearcher.getSearchStatus() == 1)
            {
				// disconnect from LDAP server
				testStatus(lsSearcher.Disconnect(),pLDAPServerHost);
				throw new Exception("Couldn't obtain user information from the " + pLDAPServerHost);
            }
			// disconnect from LDAP server
			testStatus(lsSearcher.Disconnect(),pLDAPServerHost);
            
            // third step - get getPerson DNs
            strDN = "globalGroupName=GlobalAdminGroup,CN=IBMPOLICIES";
            strFilter = "(globalGroupName=GlobalAdminGroup)";            
            iStatus = lsSearcher.Connect(pLDAPServerHost,pLDAPServerPort,strDN,pLDAPDirMgrDN,pLDAPDirMgrPW);
            if (iStatus == 1)
                throw new Exception("Couldn't connect to the " + pLDAPServerHost);
            String[] astrGlobalAdminFilter = {"member"};
            // This enumeration is the one walked below. Each member value it yields becomes the
            // base DN of its own connection.
            neGlobalAdminRes = lsSearcher.Search(strFilter,astrGlobalAdminFilter);
            lsSearcher.Search(strFilter,astrGlobalAdminFilter);
            if(lsSearcher.getSearchStatus() == 1)
            {
				// disconnect from LDAP server
				testStatus(lsSearcher.Disconnect(),pLDAPServerHost);
				throw new Exception("Couldn't obtain person information from the " + pLDAPServerHost);
            }
            // disconnect from LDAP server
            testStatus(lsSearcher.Disconnect(),pLDAPServerHost);
            // collect the members of the global admin group and look up each person
            while(neGlobalAdminRes.hasMore())
            {
                srGPRDN = (SearchResult)neGlobalAdminRes.next();
                //		Get RDN
                strDN = srGPRDN.getName();			    	
                // Get attributes of the _current_ RDN
                Attributes attrsGPRDN = srGPRDN.getAttributes();
				
                try
                {
					strDN1 = new String(strDN);
					NamingEnumeration ne = attrsGPRDN.getAll();
					while (ne.hasMore())
					{
						//			Fetch each attribute
						Attribute attrGPRDN = (Attribute)ne.next();
						//			Fetch all values within an attribute
						NamingEnumeration neItem = attrGPRDN.getAll();
						
						while (neItem.hasMore())
						{
							Object oValue = neItem.next();
							// Only values of the member attribute are used; every value is still
							// taken with next so the inner loop advances.
							if(attrGPRDN.getID().compareTo("member")==0)
							{
								String RDN = new String((String)oValue);
								try
								{		
									// get person entry of this member
									strDN = RDN;
									// A failed connect here throws a plain Exception, which
									// neither inner catch handles, so it ends main with exit code
									// 1.
									iStatus = lsSearcher.Connect(pLDAPServerHost,pLDAPServerPort,strDN,pLDAPDirMgrDN,pLDAPDirMgrPW);
									if (iStatus == 1)
										throw new Exception("Couldn't connect to the " + pLDAPServerHost);
									strFilter = "(cn=*)";               
									neGetPersonRDN = lsSearcher.Search(strFilter,astrAttrPerson);
									// The result and its DN are recorded before the status check;
									// a failed search then throws to the outer catch, so the two
									// vectors never reach the builder out of step.
									vGetPersonRes.add(neGetPersonRDN);
									vMemberDN.add(RDN);
									if(lsSearcher.getSearchStatus() == 1)
									{
										// disconnect from LDAP server
										testStatus(lsSearcher.Disconnect(),pLDAPServerHost);
										throw new Exception("Couldn't obtain person information from the " + pLDAPServerHost);
									}

									// disconnect from LDAP server
									testStatus(lsSearcher.Disconnect(),pLDAPServerHost);			
								}     
								catch(NameNotFoundException nnfe)
								{
									// A member whose entry cannot be found is printed to stderr,
									// and the loop moves on to the next member value.
									System.err.println(nnfe);            	
								}
							}
						}
					}
                }
                catch(NamingException ne)
                {
                    // Any other naming error while reading this result's attributes skips the rest
                    // of that result, and the outer loop continues with the next search result.
                    System.err.println(ne);            	
                }
            }
            // store GetPerson identity into config file
            iStatus = groupBuilder.BuildCFGFile(pListFilename,neConfigurationRes,neAdminGroupRes,vSupplRes,vGetPersonRes,vMemberDN);
            if(iStatus == 1)
            {
                throw new Exception("Couldn't create grouping file " + pListFilename);
            }
        }
        catch (Exception e)
        {
            // handle errors...
            e.printStackTrace();
            // Every failure path ends here: bad arguments, connect or search failure, and file
            // errors all give exit status 1.
            java.lang.Runtime.getRuntime().exit(1);
        }
    }

    /**
     * A failed disconnect is only reported on stdout and never stops the run.
     */
    private static void testStatus(int status,String pServerName)
    {
        if (status == 1)
            System.out.println("Couldn't disconnect from the " + pServerName);
    }
    // methods for checking input arguments
    public static Hashtable parseArgs(String[] amArgs) throws Exception
    {
        // The tokens will be put in a Hashtable with pairs like (key,value)
        // where key = token, and value = <Object> token value
        Hashtable htArgs = new Hashtable();

        // Arguments are joined without separators, so only FENCE divides them: "~LDAPHost?h" and
        // "~LDAPPort?389" become "~LDAPHost?h~LDAPPort?389", which gives two tokens.
        String logData = "";

        for (int iI=0;iI<amArgs.length;iI++)
            logData += amArgs[iI];

        try
        {
            // Only the first "?" splits a token, so "Password?a?b" yields key Password and value
            // "a?b". A token with no "?" makes indexOf return -1, and substring(0, -1) then throws
            // into the catch below.
            final String DELIMITER = "?";
            StringTokenizer oStargArgs = new StringTokenizer(logData,FENCE);
            // Place all string-valued arguments in the hashtable (initially)
            while(oStargArgs.hasMoreTokens())
            {
                // Gets a token
                String strToken = oStargArgs.nextToken();
                // Get key and value using DELIMITER
                int iIndex = strToken.indexOf(DELIMITER);
                String strArgName = strToken.substring(0, iIndex);
                String strArgValue = strToken.substring(iIndex + 1, strToken.length());
                // Put key and value in hashtable
                if (htArgs.get(strArgName) != null)
                {
                    // Argument appeared more than once: collect its values in a Vector
                    Object objOldvalue = htArgs.get(strArgName);
                    // The first repeat of a key turns its String value into a two-element Vector,
                    // and each later repeat appends to that Vector.
                    if (objOldvalue instanceof String)
                    {
                        Vector vNewValue = new Vector(1);
                        vNewValue.add((String)objOldvalue);
                        vNewValue.add(strArgValue);
                        // Replace the single value with the vector
                        htArgs.put(strArgName, vNewValue);
                    }
                    else if (objOldvalue instanceof Vector)
                    {
                        // Add
                        ((Vector)objOldvalue).add(strArgValue);
                        // Override <key,value> pair with the new vector
                        htArgs.put(strArgName, objOldvalue);
                    }
                }
                else
                {
                    // Simply put key and value in hashtable
                    htArgs.put(strArgName, strArgValue);
                }
            }

            // Verify all necessary arguments are present
            if (!htArgs.containsKey("LDAPHost") || !htArgs.containsKey("LDAPPort") || !htArgs.containsKey("UserName") || !htArgs.containsKey("Password")
                || !htArgs.containsKey("Filename") )
            {
                // All five keys are required; any other keys are kept in the table, but main never
                // reads them.
                throw new Exception("Couldn't parse input parameters");
            }
        }
        catch (Exception e)
        {
            // print error message
            e.printStackTrace();
            // Every parsing failure, including a missing key, prints the stack trace and the usage
            // text and then throws a fresh exception with a single fixed message.
            printUsage("Invalid command syntax");
            throw new Exception("Couldn't parse input parameters");
        }
        return htArgs;
    }

    /**
     * Prints the message and argument help to stdout and always returns false.
     */
    public static boolean printUsage(String strMessage)
    {
        StringBuffer strBufUsage = new StringBuffer();
        strBufUsage.append("\n" + "CollectTdsGrouping: " + strMessage + "\n");

        strBufUsage.append("usage: CollectTdsGrouping ");
        strBufUsage.append(FENCE + "[argument]?\"[value]\"" + "\n");

        strBufUsage.append("\n");

        strBufUsage.append(FENCE + "LDAPHost\t" + "Specifies DNS name or IP address of system on which the target LDAP directory server is running" + "\n");
        strBufUsage.append(FENCE + "LDAPPort\t" + "Specifies port number on which the LDAP directory server is running" + "\n");
        strBufUsage.append(FENCE + "UserName\t" + "Specify user name to access the LDAP directory server" + "\n");
        strBufUsage.append(FENCE + "Password\t" + "Specify user's password to access the LDAP directory server" + "\n");
        strBufUsage.append(FENCE + "Filename\t" + "Specify output grouping filename" + "\n");
        strBufUsage.append("\n");

        System.out.println(strBufUsage);
        return false;
    }
}
