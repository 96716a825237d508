/*
 * Connects to a WebSphere server through a secured SOAP admin client and writes a text
 * configuration file of persons, source groups and role blocks. main reads the role assignments
 * first. It then tries the admin commands for users and groups. If those yield no users, it looks
 * up the UserRegistry through JNDI at the server's bootstrap port and pairs each user name with
 * that user's groups. adminClient must be set before roles, getUsers, getGroups, command or getURL
 * run, and the process ends with exit code 0 on success or 1 on any failure.
 */
package nl.cyrofen.cea.gensub.iwasuis.java;

import com.ibm.websphere.management.AdminClient;
import com.ibm.websphere.management.AdminClientFactory;
import com.ibm.websphere.management.Session;
import com.ibm.websphere.management.cmdframework.AdminCommand;
import com.ibm.websphere.management.cmdframework.CommandMgr;
import com.ibm.websphere.management.cmdframework.CommandNotFoundException;
import com.ibm.websphere.management.configservice.ConfigService;
import com.ibm.websphere.management.configservice.ConfigServiceProxy;
import com.ibm.websphere.security.UserRegistry;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;

public class GetWASGroups {
	private String nodeHost = null;
	private String nodePort = null;
	private String userName = null;
	private String password = null;
	private UserRegistry registry = null;
	AdminClient adminClient = null;
	/**
	 * Shared by all methods; main fetches it again and opens it to every level before any logging.
	 */
	private static Logger logger = Logger.getLogger("MyLog");

	/**
	 * The arguments are joined with no separator, so each value is read as the text between its
	 * marker and the next one. All six markers must appear in the order -host, -port, -username,
	 * -password, -chunk, -propsfile; a missing one makes substring throw, which the catch turns
	 * into exit 1.
	 */
	public static void main(String[] args) {
		try {
			String cmdLine = "";
			for (int i=0;i<args.length;i++) {
				cmdLine+=args[i];
			}

			String hst = parseArgs(cmdLine, "-host", "-port");
			String prt = parseArgs(cmdLine, "-port", "-username");
			String usr = parseArgs(cmdLine, "-username", "-password");
			String pwd = parseArgs(cmdLine, "-password", "-chunk");
			// The -chunk value is the path of the output file that buildCFGFile truncates and
			// rewrites.
			String chk = parseArgs(cmdLine, "-chunk", "-propsfile");
		
			logger = Logger.getLogger("MyLog");
			logger.setLevel(Level.ALL); 

			logger.log(Level.INFO, "Collect WAS User Information Source");
			GetWASGroups gwg = new GetWASGroups(hst,
					prt,
					usr,
					pwd);
			
			// Must come first, since roles, getUsers, getGroups and getURL all go through
			// adminClient.
			gwg.adminClient=gwg.createAdminClient();
			// Produces an ordered list of "role=", "user=" and "group=" strings, which
			// writeRolesInfo later splits at the first '='.
			List userRoles = gwg.roles(gwg.adminClient.isAlive());
			List checkUsers = new ArrayList();
			List checkGroups =new ArrayList();
			List groupsInfo = new ArrayList();
			List users = gwg.getUsers();
			// getUsers returns an empty list when the admin commands are unavailable, so this
			// branch picks the command path or the registry fallback.
			if (!(users.isEmpty())) {
				List groups = gwg.getGroups();
				logger.log(Level.INFO, "Build CFGFile");
				if (gwg.buildCFGFile(chk, users, groups, userRoles) != 0)
					Runtime.getRuntime().exit(1);
			}
			else { 
				Properties env = new Properties();
		        // If no bootstrap endpoint matches, getURL returns an empty string, and that is
		        // still used as the provider URL.
		        env.put(javax.naming.Context.PROVIDER_URL, gwg.getURL(gwg.adminClient.isAlive()));
		        InitialContext ic = new InitialContext(env);
		        gwg.registry = (UserRegistry) ic.lookup("UserRegistry");
			    String realm = gwg.registry.getRealm();
			    logger.log(Level.INFO, "Collect User Information Source from "+realm);
			    List ul = gwg.registry.getUsers("*",0).getList();	
				if (!ul.isEmpty()) {
				    for (Iterator j = ul.iterator(); j.hasNext();) {
				    	String uname = (String) j.next();
				    	// groupsInfo alternates a user-name String with that user's group list;
				    	// the realm overload of buildCFGFile relies on this pairing.
				    	groupsInfo.add(uname);
				    	groupsInfo.add(gwg.registry.getGroupsForUser(uname));
				    }
				}
				logger.log(Level.INFO, "Build CFGFile");
				// The String last argument selects the realm overload, which is given userRoles as
				// its role list.
				if (gwg.buildCFGFile(chk, groupsInfo, userRoles, realm) != 0)
					Runtime.getRuntime().exit(1);
			}
			Runtime.getRuntime().exit(0);
		} catch (NameNotFoundException nnfe) {
			// A failed lookup of "UserRegistry" ends here rather than in the general catch.
			logger.log(Level.SEVERE, nnfe.getMessage());
			logger.log(Level.SEVERE, "User Registry is not specified.");
			logger.log(Level.SEVERE, "Collect will not be performed.");
			Runtime.getRuntime().exit(1);
        } catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage());
			Runtime.getRuntime().exit(1);
		}

	}

	GetWASGroups(String risHost, 
			String risPort, 
			String risUsr, 
			String risPass) 
	{
		nodeHost=risHost; 
		nodePort=risPort; 
		userName=risUsr; 
		password=risPass;
	}

	/**
	 * Scans every NamedEndPoint and keeps the ones whose config id, up to its first '|', equals
	 * the same-length prefix of this server's mbeanIdentifier. For example, "abc|x" gives
	 * targetIndex 3 and is compared with the first 3 characters of serverID. The port of the first
	 * EndPoint of the matching BOOTSTRAP_ADDRESS entry is joined with nodeHost; if nothing
	 * matches, the result is "".
	 */
	private String getURL(Session session) throws Exception {
        String url = "";
	    ConfigService configService = new ConfigServiceProxy(adminClient);
		ObjectName[] namedEndPoints = configService.resolve(session, "NamedEndPoint");
		String serverID = adminClient.getServerMBean().getKeyProperty("mbeanIdentifier");
		int nerl = namedEndPoints.length;
		for(int i=0; i<nerl;++i) {
			ObjectName namedEndPoint = namedEndPoints[i];
			String configID = namedEndPoint.getKeyProperty("_Websphere_Config_Data_Id");
			int targetIndex = configID.substring(0, configID.indexOf('|')).length();
			if(serverID.substring(0, targetIndex).equals(configID.substring(0, configID.indexOf('|'))))
			{
				String endPointName = (String)configService.getAttribute(session, namedEndPoint, "endPointName", true);
				if(endPointName.equals("BOOTSTRAP_ADDRESS"))
				{
					ObjectName[] endPoints = configService.resolve(session, namedEndPoint, "EndPoint");
					Object port = configService.getAttribute(session, endPoints[0], "port", true);
					url="corbaloc:iiop:1.0@"+nodeHost+":"+port+"/NameService";
					break;
				}
			}
		}	
		return url;
	}

	/**
	 * Searches users with sn "*", takes element 0 of the result as the list of unique names, and
	 * fetches each name's attribute map with getUser. Either caught exception stops collection and
	 * returns the maps gathered so far, which may be none.
	 */
	private List getUsers() throws Exception {
		List results = new ArrayList();
		logger.log(Level.INFO, "Get users");
		try {
			List allusers = (List) command("searchUsers", "sn", "*");
			if (!(allusers.isEmpty())) {
				Iterator k = ((List) allusers.get(0)).iterator();
				while (k.hasNext()) {
					List entity = (List) command("getUser","uniqueName",(String) k.next());
					results.add((Map) entity.get(0));
				}
			}
		} catch (ClassCastException c) {
			logger.log(Level.INFO, "Current User Registry is not a WIMUserRegistry");

		} catch (CommandNotFoundException d) {
			logger.log(Level.INFO, "User Information is collected from WAS 6.0");
		}			
		return results;
	}

	/**
	 * The result alternates a group's unique name and one member's attribute map, so a group with
	 * three members adds its name three times. The first comma-delimited token of each member
	 * string picks getUser for "PersonAccount" and getGroup otherwise. The text after the first ",
	 * " is the unique name passed on, so "PersonAccount, uid=bob,o=dept" fetches "uid=bob,o=dept".
	 */
	private List getGroups() throws Exception {
		List results = new ArrayList();
		logger.log(Level.INFO, "Get groups");
		List groups = (List) command("searchGroups", "cn", "*");
		if (!(groups.isEmpty())) {
			Iterator i = ((List) groups.get(0)).iterator();
			while (i.hasNext()) {
				String t = (String) i.next();
				List members = (List) command("getMembersOfGroup","uniqueName",t);
				if (!(members.isEmpty())) {
					Iterator j = ((List) members.get(0)).iterator();
					while (j.hasNext()) {
						results.add(t);
						String member = (String) j.next();
						StringTokenizer st = new StringTokenizer(member,",",true);							
						String memberInfo = new String();
						st.hasMoreTokens();
						memberInfo = st.nextToken();
						if (memberInfo.equals("PersonAccount")) {
							List entity = (List) command("getUser","uniqueName",parseArgs(member,", ",", "));
							results.add((Map) entity.get(0));
						}							
						else {
							List entity = (List) command("getGroup","uniqueName",parseArgs(member,", ",", "));
							results.add((Map) entity.get(0));
						}
					}
				}
			}
		} 
		return results;
	}

	/**
	 * For each role assignment, the role name is read through the assignment's "role" reference. A
	 * role line is followed by one "user=" line per user and one "group=" line per group.
	 */
	private List roles(Session session) throws Exception {
		logger.log(Level.INFO, "Get roles");
		List userRole = new ArrayList();
	    ConfigService configService = new ConfigServiceProxy(adminClient);
	    ObjectName[] roleAssignments = configService.resolve(session,"RoleAssignmentExt");
	    for (int i=0;i<roleAssignments.length;i++) {
  			Object role = configService.getAttribute(session,(ObjectName)configService.getAttribute(session,roleAssignments[i],"role",true),"roleName",true);
	    	ObjectName[] users = configService.resolve(session,roleAssignments[i],"UserExt");
	    	ObjectName[] groups = configService.resolve(session,roleAssignments[i],"GroupExt");
	    	// The role line is added only when the role has users or groups.
	    	if (users.length > 0 || groups.length > 0) 
	    		userRole.add("role="+(String)role);
	    	for (int j=0;j<users.length;j++) {
	    		Object user = configService.getAttribute(session,users[j],"name",true);
	    		userRole.add("user="+(String)user);
	    	}
	    	for (int k=0;k<groups.length;k++) {
	    		Object group = configService.getAttribute(session,groups[k],"name",true);
	    		userRole.add("group="+(String)group);  			
	    	}
	    }
		return userRole;
	}

	/**
	 * Builds the connector properties from the four constructor fields.
	 */
	private AdminClient createAdminClient() throws Exception {
		Properties props = new Properties();
		props.setProperty( AdminClient.CONNECTOR_TYPE, AdminClient.CONNECTOR_TYPE_SOAP );
		props.setProperty( AdminClient.CONNECTOR_HOST, nodeHost );
		props.setProperty( AdminClient.CONNECTOR_PORT, nodePort );
		props.setProperty( AdminClient.CONNECTOR_SECURITY_ENABLED, "true" );
		props.setProperty( AdminClient.USERNAME, userName);
		props.setProperty( AdminClient.PASSWORD, password);			
		logger.log(Level.INFO, "Connect to host " + nodeHost +  " at port " + nodePort + " with SOAP connector security enabled.");
		return AdminClientFactory.createAdminClient(props);
	}

	/**
	 * Every call opens a new session from isAlive() and creates a new command, setting exactly one
	 * parameter. Callers cast the result to a List and take element 0.
	 */
	private Collection command(String cmd, String param, String value) throws Exception { 
		Session session = adminClient.isAlive();
		CommandMgr commandMgr = CommandMgr.getClientCommandMgr(adminClient); 
	    AdminCommand command = commandMgr.createCommand(cmd); 
	    command.setConfigSession(session); 
	    command.setLocale( Locale.getDefault() );
	    command.setParameter(param, value);
	    command.execute();
	    return command.getResult();
	}			

	/**
	 * Returns the last map whose values include the name, or null when none does or the list is
	 * empty.
	 */
	private Map returnUser(List users, String userName) {
		Map r = null;
		if (!users.isEmpty()) {
			Iterator a = users.iterator();
			while (a.hasNext()) {
				Map b = (Map) a.next();
				if (b.containsValue(userName)) r = b;
			}
		}
		return r;
	} 
	
	/**
	 * Toggles the realm prefix. With realm "r1", "r1/bob" becomes "bob", dropping the realm and
	 * the one character after it, while "bob" becomes "r1/bob". A name no longer than the realm is
	 * always prefixed.
	 */
	private String returnUser(String userName, String realm) throws Exception {
		String newUserName = new String();
		
		if (userName.length()>realm.length()) {
			if (userName.substring(0,realm.length()).equals(realm))
				newUserName = userName.substring(realm.length()+1);
			else 
				newUserName = realm + "/" + userName;
		} else newUserName = realm + "/" + userName;
		return newUserName;
	}

	/**
	 * A map with "uid" is treated as a user and gets three logonname blocks; any other map is
	 * treated as a group. For uniqueName "uid=bob,o=dept", the base name is everything after the
	 * first ",o=", that is "dept", giving "dept/bob".
	 */
	private void writeItemInfo(Map users, RandomAccessFile outf) throws Exception {	
			if (users.containsKey("uid")) {
				String temp = (String) users.get("uniqueName");
				String baseName = parseArgs(temp,",o=",",o=");
				outf.writeBytes("{\n");
				outf.writeBytes("  match logonname \"" + (String) users.get("uniqueName") + "\"\n");
				outf.writeBytes("}\n");
				outf.writeBytes("{\n");
				outf.writeBytes("  match logonname \"" + (String) users.get("uid") + "\"\n");
				outf.writeBytes("}\n");
				outf.writeBytes("{\n");
				outf.writeBytes("  match logonname \"" + baseName + "/" + (String) users.get("uid") + "\"\n");
				outf.writeBytes("}\n");
			}
			else {
				outf.writeBytes("{\n");
				outf.writeBytes("  in src_group \"" + (String) users.get("cn") +  " group\"\n");
				outf.writeBytes("}\n");
			}
	}

	/**
	 * Writes the name both as given and with its realm prefix toggled by returnUser.
	 */
	private void writeUserInfo(String users, String realm, RandomAccessFile outf) throws Exception {
		outf.writeBytes("{\n");
		outf.writeBytes("  match logonname \"" + users + "\"\n");
		outf.writeBytes("}\n");
		outf.writeBytes("{\n");
		outf.writeBytes("  match logonname \"" + returnUser(users,realm) + "\"\n");
		outf.writeBytes("}\n");
	}

	private void writeRolesInfo(List roles, List users, String realm, RandomAccessFile outf) throws Exception {	
		if (!(roles.isEmpty())) {
			Iterator g = roles.iterator();
			while (g.hasNext()) {
				String userRole = (String) g.next();
				// Relies on every entry containing '=', which roles guarantees.
				String role = userRole.substring(0,userRole.indexOf("="));
				if (role.equals("role")) {
					// With equal markers, parseArgs keeps everything after the first '=', so
					// "role=a=b" yields "a=b".
					String userRole1 = parseArgs(userRole,"=","=");
					outf.writeBytes("\"" + userRole1 + " role\"" + "\n");
				}
				if (role.equals("group")) {
					String userRole1 = parseArgs(userRole,"=","=");
					outf.writeBytes("{\n");						
					outf.writeBytes("  in src_group \"" + getNameWithoutRealm(userRole1) +  " group\"\n");
					outf.writeBytes("}\n");						
				}
				if (role.equals("user")) {
					// The "default" realm means attribute maps came from the command path, so the
					// user's map is looked up; a missing user is written by its name alone.
					if (realm.equals("default")) {
						String userName1 = parseArgs(userRole,"=","=");
						Map userMap = returnUser(users, userName1);
						if (userMap != null)
							writeItemInfo(userMap, outf);
						else {
							outf.writeBytes("{\n");
							outf.writeBytes("  match logonname \"" + userName1 + "\"\n");
							outf.writeBytes("}\n");
						}
					}
					else
						writeUserInfo(parseArgs(userRole,"=","="), realm, outf);
				}
			}
		}
	}

	/**
	 * "grp@realm" becomes "grp"; a name starting with '@' is returned unchanged, because the index
	 * must be above 0.
	 */
	private String getNameWithoutRealm(String userRole) {
		if (userRole.indexOf("@")>0) 
			return userRole.split("@")[0];
		else
			return userRole;
	}
	
	/**
	 * Expects users to alternate a name String with that user's group list, as main builds it,
	 * while groups here holds the role strings. The first pass writes a Persons line for each
	 * name. The second pass remembers the last name seen and writes, for each group in the
	 * following list, a group heading followed by that user's match blocks, so a shared group
	 * appears once per user.
	 */
	public int buildCFGFile(String fileName, List users, List groups, String realm) {
		String currentGroup = "";
		try {
		
			RandomAccessFile outf = new RandomAccessFile(fileName,"rw");			
			// Truncates any earlier content; "rw" alone would overwrite from the start and leave a
			// longer old tail behind.
			outf.setLength(0);
			if (!users.isEmpty()) {
				Iterator b = users.iterator();
					outf.writeBytes("[Persons]" + "\n");
					while (b.hasNext()) {
						Object a = b.next();
						if (a.getClass().getName().equals("java.lang.String")) {
							String user = "\"" + (String) a + "\" ";
							// For "bob" this writes "bob" twice in quotes followed by "0" in
							// quotes. writeBytes keeps only the low byte of each character.
							outf.writeBytes(user + user + "\"0\"" + "\n");
							writeUserInfo((String) a, realm, outf);
						}
					}
					b = users.iterator();
					outf.writeBytes("[SourceGroup]" + "\n");
					while (b.hasNext()) {
						Object a = b.next();						
						if (a.getClass().getName().equals("java.lang.String"))
							currentGroup = (String) a;
						else {
							List groupsList = (List) a;
							Iterator f = groupsList.iterator();
							while (f.hasNext()) {
								Object c = f.next();
								outf.writeBytes("\"" + c + " group" + "\"" + "\n");
								writeUserInfo(currentGroup, realm, outf);
							}
						}
					}
				}
				writeRolesInfo(groups, users, realm, outf);
				outf.close();			
			} catch (Exception e) {
				System.out.println(e.getMessage());
				return 1;
			}
			return 0;
	}

	/**
	 * Users are the attribute maps from getUsers, and groups is the alternating name/member-map
	 * list from getGroups. The [SourceGroup] header is written only when users is non-empty.
	 */
	public int buildCFGFile(String fileName, List users, List groups, List roles) {
		
		try {
			RandomAccessFile outf = new RandomAccessFile(fileName,"rw");
			outf.setLength(0);
			if (!users.isEmpty()) {
				Iterator b = users.iterator();
				outf.writeBytes("[Persons]" + "\n");
				while (b.hasNext()) {
					Map a = (Map) b.next();
					String user = "\"cn=" + (String) a.get("cn") + ", sn=" + (String) a.get("sn") + "\" ";
					outf.writeBytes(user + user + "\"0\"" + "\n");
					writeItemInfo(a, outf);
				}				
				outf.writeBytes("[SourceGroup]" + "\n");
			}
			if (!(groups.isEmpty())) {
				Iterator h = groups.iterator();
				while (h.hasNext()) {
					Object g = h.next();
					String group = new String();
					if (g.getClass().getName().equals("java.lang.String")) {
						// Keeps the text between "cn=" and the first ',', so "cn=admins,o=dept"
						// yields "admins group".
						group = parseArgs((String) g, "cn=", ",");
						outf.writeBytes("\"" + group + " group" + "\"" + "\n");
					}
					else 
						writeItemInfo((Map) g, outf);
				}
			}
			// Passing "default" makes writeRolesInfo match role users against the maps in users.
			writeRolesInfo(roles,users,"default",outf);			
			outf.close();			
		} catch (Exception e) {
			System.out.println(e.getMessage());
			return 1;
		}
		return 0;	
	}

	// Returns the text between s1 and s2; when both markers are equal, everything after s1.
	public static String parseArgs (String cmdLine, String s1, String s2) {
		String s = "";
		if (s1.equals(s2)) { 
			// With equal markers, "role=admin" and "=" give start 5 and the result "admin"; an
			// absent marker gives a start of s1.length()-1.
			int a = cmdLine.indexOf(s1) + s1.length();
			s = cmdLine.substring(a);
		}
		else {
			// "-hosth1-port88" with "-host" and "-port" gives a=5 and b=7, so the result is "h1".
			int a = cmdLine.indexOf(s1) + s1.length();
			int b = cmdLine.indexOf(s2);
			s = cmdLine.substring(a,b);
		}
		return s;
	}
}
