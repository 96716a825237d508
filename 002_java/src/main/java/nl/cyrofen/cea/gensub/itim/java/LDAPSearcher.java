package nl.cyrofen.cea.gensub.itim.java;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;

/**
 * Binds to an LDAP server over JNDI with a simple bind and searches the subtree below one base
 * DN. Connect and Disconnect return 0 on success and 1 on failure; Search keeps its status for
 * getSearchStatus.
 */
public class LDAPSearcher
{
    /**
     * Stays null until a Connect succeeds, so Search and Disconnect need a successful Connect
     * first.
     */
    private DirContext ctx = null;
    private String baseDN = null;
    /**
     * Status of the last Search only; 0 before any search.
     */
    private int searchStatus = 0;

    public LDAPSearcher()
    {
    }

    /**
     * Binds as userDN to ldap://host:port and remembers baseDN as the base of the next searches.
     */
    public int Connect(String host, String port, String baseDN, String userDN, String pw)
    {
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, "ldap://" + host + ":" + port);
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, userDN);
        env.put(Context.SECURITY_CREDENTIALS, pw);
        try
        {
            ctx = new InitialDirContext(env);
            // Set only after the bind succeeds, so a failed Connect keeps the earlier base.
            this.baseDN = baseDN;
            return 0;
        }
        catch (NamingException ne)
        {
            // The exception goes only to stderr; the caller sees just the 1.
            System.err.println(ne);
            return 1;
        }
    }

    /**
     * Searches the base entry and everything below it, returning only the given attributes; the
     * result names are relative to the base. A missing base is thrown as NameNotFoundException,
     * any other failure sets the search status to 1 and returns null.
     */
    public NamingEnumeration Search(String filter, String[] attrs) throws NamingException
    {
        SearchControls controls = new SearchControls();
        controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        // A null attrs array returns all attributes.
        controls.setReturningAttributes(attrs);
        try
        {
            NamingEnumeration ne = ctx.search(baseDN, filter, controls);
            // Reset on success so that an earlier failure does not linger.
            searchStatus = 0;
            return ne;
        }
        catch (NameNotFoundException nnfe)
        {
            // Rethrown so callers can tell a missing base from other failures, which return null.
            throw nnfe;
        }
        catch (NamingException ne)
        {
            System.err.println(ne);
            searchStatus = 1;
            return null;
        }
    }

    public int getSearchStatus()
    {
        return searchStatus;
    }

    /**
     * Closes the context; enumerations that are still open keep the connection until they are
     * read to the end.
     */
    public int Disconnect()
    {
        try
        {
            // A failure to close is printed and reported as 1.
            ctx.close();
            return 0;
        }
        catch (NamingException ne)
        {
            System.err.println(ne);
            return 1;
        }
    }
}
