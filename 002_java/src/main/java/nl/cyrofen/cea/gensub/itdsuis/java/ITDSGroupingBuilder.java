/*
 * Turns directory search results into a text grouping file. BuildCFGFile drains each enumeration
 * it is given and wraps every entry in a tdsUser, which picks a logon and a display name from
 * chosen attributes. Valid users go into one overall list and into one of four tdsGroup slots. It
 * then writes a [Persons] section, a [SourceGroup] section listing the logons of each non-empty
 * group, and an "End Users" block that points to each non-empty group. It returns 0 on success and
 * 1 when reading a result or writing the file fails.
 */
package nl.cyrofen.cea.gensub.itdsuis.java;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchResult;

public class ITDSGroupingBuilder
{
    //TDS User object.
    // Contains user name and user's full name.
    private class tdsUser
    {
        /**
         * Name and Logon both start empty; isValid rejects a user if either one is still empty.
         */
        private String Name;		// Full Name
        private String Logon;		// Logon
		
        /**
         * Reads every attribute value, and the last value of a repeated attribute wins. For the DN
         * "CN=CONFIGURATION", both fields come straight from the two attributes. Otherwise the DN
         * becomes the logon, and the name is set only if both attributes are present: DN
         * "cn=a,o=x" with cn "Ann" and sn "Lee" gives Logon "cn=a,o=x" and Name "Ann Lee".
         */
        public tdsUser(String DN,Attributes attrs,String LogonAttribute,String NameAttribute)
        {
            String lognameVal = "";
            String cnVal 	  = "";
            Name  = "";
            Logon = "";
            try
            {
                NamingEnumeration ne = attrs.getAll();
                while (ne.hasMore())
                {
                    //			Fetch each attribute
                    Attribute attr = (Attribute)ne.next();
                    //			Fetch all values within an attribute
                    NamingEnumeration neItem = attr.getAll();
                    while (neItem.hasMore())
                    {
                        // Each branch must call next exactly once so the value loop advances.
                        if(attr.getID().compareTo(LogonAttribute) == 0)
                        {
                            lognameVal = (String)neItem.next();
                            lognameVal = new String(lognameVal);
                        }
                        else if(attr.getID().compareTo(NameAttribute) == 0)
                        {
                            cnVal = (String)neItem.next();
                            cnVal = new String(cnVal);
                        }
                        else    
                            neItem.next();
                    }            		
                }

                // The builder passes this fixed DN for supplier and replication entries, which
                // selects the attribute-only branch.
                if (DN.compareTo("CN=CONFIGURATION") == 0)
                {
                    Logon = lognameVal;
                    Name  = cnVal;
                }
                else
                {
                    Logon = DN;
                    if (lognameVal.compareTo("") != 0 && cnVal.compareTo("") != 0)
                        Name  = lognameVal + " " + cnVal;
                }
                
            }
            catch (NamingException ne)
            {
                // An error inside the loop leaves Logon and Name empty, because they are assigned
                // only after the loop, so isValid drops the user.
                System.err.println(ne); 
            }
        }

        /**
         * Copies the LogonAttribute value into both fields. After each attribute, Name is replaced
         * by the entry name unless Logon is exactly "cn=root". So a value "cn=root" gives Name
         * "cn=root", while any other value gives the entry's name as Name.
         */
        public tdsUser(String DN,Attributes attrs,String LogonAttribute)
        {
            Name  = "";
            Logon = "";
            try
            {
                NamingEnumeration ne = attrs.getAll();
                while (ne.hasMore())
                {
                    //			Fetch each attribute
                    Attribute attr = (Attribute)ne.next();
                    //			Fetch all values within an attribute
                    NamingEnumeration neItem = attr.getAll();
                    while (neItem.hasMore())
                    {
                        if(attr.getID().compareTo(LogonAttribute) == 0)
                        {
                            Name = (String)neItem.next();
                            Name = new String(Name);
                            Logon = Name;
                        }
                        else    
                            neItem.next();
                    }            		
                    if (Logon.compareTo("cn=root") != 0 )
                    {
                        Name = DN;
                    }
                }
            }
            catch (NamingException ne)
            {
                System.err.println(ne); 
            }
        }

        public String getName()
        {
            return Name;
        }

        public String getLogon()
        {
            return Logon;
        }
		
        /**
         * Users failing this test are left out of both the overall list and the groups, and so
         * never reach the file.
         */
        public boolean isValid()
        {
            if (Logon.compareTo("") != 0 && Name.compareTo("") != 0)
                return true;
            else
                return false;	
        }
    }

    /**
     * Holds users in insertion order; usersSize changes only through addUser, so it always equals
     * the vector's size.
     */
    private class tdsGroup
    {
        private Vector users;		// Users vector
        private int usersSize; 		// Users count
        /**
         * Stays null until setFullName is called. Every group that gains a user is also named in
         * the same block, so the writer never prints a null name.
         */
        private String FullName; 	// Full name

        public tdsGroup()
        {
            users = new Vector();
            usersSize = 0;
        }

        public void addUser(tdsUser user) 
        {
            users.add(user);
            usersSize++;
        }

        public void setFullName(String FullName)
        {
            this.FullName = new String(FullName);
        }
 
        public tdsUser getUser(int UserIndex)
        {
            return (tdsUser)users.elementAt(UserIndex);
        }

        public int getUsersSize()
        {
            return usersSize;
        }
    
        public String getFullName()
        {
            return FullName;
        }
    }

    // Method creates tds config file from the collected search results.
    // @Param cFile - config filename.
    // @Param neAdminRes - directory administrator search results.
    // @Param neAdminGroupRes - administrative group search results.
    // @Param vSupplRes - Vector of NamingEnumerations for suppliers and replicas.
    // @Param vGetPersonRes - Vector of NamingEnumerations for global admin group persons.
    // @Param vMemberDN - Vector of member DNs of the global admin group.
    public int BuildCFGFile(String cFile, NamingEnumeration neAdminRes, NamingEnumeration neAdminGroupRes, Vector vSupplRes, Vector vGetPersonRes, Vector vMemberDN )
    {
        try
        {
            Vector users = new Vector();        // all members
            // Array - 0 adminDN
            // Array - 1 masterDN
            // Array - 2 adminGroupDN
            // Array - 3 globalAdminGroup
            tdsGroup[] tdsGroups = new tdsGroup[4];
            int iI;

            // init tdsGroups
            for (iI = 0; iI < 4; iI++)
                tdsGroups[iI] = new tdsGroup();

            SearchResult sr = null;
            String name = null;
            Attributes attrs = null;

            // data about directory administrator
            if (neAdminRes != null)
            {
                while(neAdminRes.hasMore())
                {
	
                    //		Get RDN
                    sr = (SearchResult) neAdminRes.next();
                    name = sr.getName();	
			    	
                    // Get attributes of the _current_ RDN
                    attrs = sr.getAttributes();
				
                    tdsUser user = new tdsUser(name,attrs,"ibm-slapdAdminDN");                  
                    if (user.isValid())
                    {
                        // all members
                        users.add(user);
                        // tds administrator
                        tdsGroups[0].addUser(user);
                    }

                }
                tdsGroups[0].setFullName("Directory Administrator");		
            }

            if (!vSupplRes.isEmpty())
            {
                for (iI = 0; iI < vSupplRes.size(); iI++)
                {
                    // Null enumerations are skipped.
                    if ((NamingEnumeration)vSupplRes.elementAt(iI) != null)
                    {    

                        // data about master DN
                        while(((NamingEnumeration)vSupplRes.elementAt(iI)).hasMore())
                        {
                            // The fixed DN makes the tdsUser take both its logon and name from
                            // attributes rather than from the entry name.
                            name = "CN=CONFIGURATION";
                            sr = (SearchResult) ((NamingEnumeration)vSupplRes.elementAt(iI)).next();
                            // Get attributes of the _current_ RDN
                            attrs = sr.getAttributes();

                            tdsUser user = new tdsUser(name,attrs,"ibm-slapdmasterdn","cn");

                            if (user.isValid())
                            {
                                // all members
                                users.add(user);
                                // master DN
                                tdsGroups[1].addUser(user);
                            }

                        }
                        tdsGroups[1].setFullName("Master DN");
                    }
                }
            }
            // data about Administrative Groups
            if (neAdminGroupRes != null)
            {
                while(neAdminGroupRes.hasMore())
                {
                    //		Get RDN
                    sr = (SearchResult) neAdminGroupRes.next();
                    name = sr.getName();	
			    	
                    // Get attributes of the _current_ RDN
                    attrs = sr.getAttributes();
					
                    tdsUser user = new tdsUser(name,attrs,"ibm-slapdAdminDN"); 
                    if (user.isValid())
                    {
                        // all members
                        users.add(user);
                        // administrative group
                        tdsGroups[2].addUser(user);
                    }
                } 
                tdsGroups[2].setFullName("Administrative Group");		
            }
            
            // data about Global Administrative Groups
            if (!vGetPersonRes.isEmpty())
            {           
                for (iI = 0; iI < vGetPersonRes.size(); iI++)
                {
                    if ((NamingEnumeration)vGetPersonRes.elementAt(iI) != null)
                    {     
                        // data about Global Administrative Groups
                        while(((NamingEnumeration)vGetPersonRes.elementAt(iI)).hasMore())
                        {
                            // Get attributes of the _current_ RDN
                            sr = (SearchResult) ((NamingEnumeration)vGetPersonRes.elementAt(iI)).next();		
                            attrs = sr.getAttributes();
                          
                            // Uses the same index into vMemberDN, so the member DN becomes the
                            // logon. If one enumeration yields several entries, they all get that
                            // same logon.
                            tdsUser user = new tdsUser((String)vMemberDN.elementAt(iI),attrs,"cn","sn"); 

                            if (user.isValid())
                            {
                                // all members
                                users.add(user);
                                // global administrative group
                                tdsGroups[3].addUser(user);
                            }                        
                        }
                        tdsGroups[3].setFullName("Global Administrative Group");		
                    }
                }
             
            }
			
            // Create tds config file
            try
            {
                // Open tds config file
                RandomAccessFile config = new RandomAccessFile(cFile,"rw");
                config.setLength(0);

                // write [Persons]
                if (!users.isEmpty())
                {
                    config.writeBytes("[Persons]\n");
                    for (iI = 0; iI < users.size(); iI++)
                    {
                        // Write "Full Name" "Full Name" "0"
                        String strUserName = "";
                        // Writes the name twice, quoted, followed by "0": Name "Ann Lee" gives
                        // "Ann Lee" "Ann Lee" "0". writeBytes keeps only the low eight bits of
                        // each character.
                        strUserName = "\"" + ((tdsUser)users.elementAt(iI)).getName() + "\" " +
                                      "\"" + ((tdsUser)users.elementAt(iI)).getName() + "\" \"0\"\n";
                        config.writeBytes(strUserName);
                        // Write block
                        config.writeBytes("{\n");
                        config.writeBytes("  match logonname \"" + ((tdsUser)users.elementAt(iI)).getLogon() + "\"\n");
                        config.writeBytes("}\n");	
                    }
                    config.writeBytes("[SourceGroup]\n");
                }    

                // write groups
                for (iI = 0; iI < 4; iI++)
                {
                    // A user in several groups, or found in several results, is written once per
                    // occurrence, because neither list removes duplicates.
                    if (tdsGroups[iI].getUsersSize() != 0)
                    {
                        config.writeBytes("\"" + tdsGroups[iI].getFullName() + "\"");
                        config.writeBytes("\n");
                        // Write Users
                        for (int sI = 0; sI < tdsGroups[iI].getUsersSize(); sI++) 
                        {
                            config.writeBytes("{\n");
                            config.writeBytes("  match logonname \"" + tdsGroups[iI].getUser(sI).getLogon() + "\"\n");
                            config.writeBytes("}\n");
                        }
                    }
                }

                config.writeBytes("\"End Users\"\n");
                // write end user groups
                for (iI = 0; iI < 4; iI++)
                {
                    if (tdsGroups[iI].getUsersSize() != 0)
                    {
                        config.writeBytes("{\n");
                        // Each non-empty group gets one src_group line naming it, in slot order.
                        config.writeBytes("  out src_group \"" + tdsGroups[iI].getFullName() + "\"\n");
                        config.writeBytes("}\n");
                    }
                }
                
                config.close();
            }
            // Error on file write
            catch (IOException e)
            {
                // The IOException message goes to stdout, and whatever was already written stays
                // in the file.
                System.out.println(e.getMessage());
                return 1;	
            }
        }
        catch(NamingException ne)
        {
            System.err.println(ne);
            return 1;
        }
        // Reached only when every enumeration was read and the file was written without error.
        return 0;
    }
};
