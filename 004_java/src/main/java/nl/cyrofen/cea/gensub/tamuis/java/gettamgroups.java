/*
 * Command-line tool that logs in through the PD admin API and writes a plain-text report of all
 * users and groups to a file. main needs four arguments in order: report path, admin id, password
 * and config directory. It builds its connection context from pdperm.properties, or from
 * PD.properties if that is absent. The report holds a [Persons] section with one quoted name line
 * and logonname match block per user, then a [SourceGroup] section with each group name followed
 * by one match block per member. A PD, URL or IO error inside the main work prints a [FAILURE]
 * line and exits with status 1.
 */
package nl.cyrofen.cea.gensub.tamuis.java;

import com.tivoli.pd.jadmin.PDAdmin;
import com.tivoli.pd.jadmin.PDGroup;
import com.tivoli.pd.jadmin.PDUser;
import com.tivoli.pd.jutil.PDContext;
import com.tivoli.pd.jutil.PDException;
import com.tivoli.pd.jutil.PDMessages;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

public class gettamgroups {
    public static void main (String[] args) throws MalformedURLException, IOException {
        // Exactly four arguments are required; any other count exits with status 1 before the
        // report file is opened.
        if (null == args || (Integer.valueOf(args.length) != 4))
        {
            System.out.println("[FAILURE] TAM UIS - Missed arguments!");
            System.exit(1);
        }
        String dataFile = args[0];
		String admin = args[1];
		String password = args[2];
		String configdir = args[3];
        // Truncates or creates the report with autoflush, so each println reaches the file before
        // any later exit; this sits outside the try, so an error opening it is thrown from main
        // instead of printing a [FAILURE] line.
        PrintWriter reportfile = new PrintWriter(new FileOutputStream(dataFile), true);
        PDMessages messages = new PDMessages();
        try {
            // initialize the admin API
            PDAdmin.initialize("gettamoslogs", messages);

			java.util.Locale locale = new java.util.Locale("ENGLISH", "US");

			//define configuration file
			String pdproperties ="";
			File Fpdpermproperties = new File(configdir + "/pdperm.properties");
			File FPDproperties = new File(configdir + "/PD.properties");
			// pdperm.properties wins when both exist; with neither, pdproperties stays empty, so
			// the URL constructor below throws MalformedURLException and the matching handler
			// exits.
			if (Fpdpermproperties.exists()) {
				//Use pdperm.properties
				pdproperties = "file:///" + configdir + "/pdperm.properties";
			} else if (FPDproperties.exists()) {
				//Use PD.properties
				pdproperties = "file:///" + configdir + "/PD.properties";
			} else {
				System.out.println("[FAILURE] TAM UIS - PD configuration file is not available");
			}

			URL PD_Conf = new URL(pdproperties);
			PDContext ctx = new PDContext(locale,admin,password.toCharArray(),PD_Conf);

			//generate report
			//define a list for users and user in groups
			reportfile.println("[Persons]");
			List users = PDUser.listUsers(ctx,"*",0,false,messages);
			Iterator iterUsers = users.iterator();

			while (iterUsers.hasNext()) {
				String un = iterUsers.next().toString();
				PDUser user = new PDUser (ctx,un,messages);
				// Example: logon name u1 with first name A and last name B yields the line "A" "B"
				// "0", then a brace block with match logonname "u1".
				String firstname = user.getFirstName();
				String lastname = user.getLastName();
				//define personal properties
				reportfile.println('\"' + firstname + '\"' + ' ' + '\"' + lastname + '\"' +
						' ' + '\"' + '0' + '\"');
				reportfile.println('{');
				reportfile.println("  match logonname " + '\"' +  un  + '\"');
				reportfile.println('}');
			}

			//define Groups report
			reportfile.println("[SourceGroup]");
			List groups = PDGroup.listGroups(ctx, "*", 0, false, messages);
			Iterator iterGroup = groups.iterator();
			while (iterGroup.hasNext()) {
				String groupname = iterGroup.next().toString();
				reportfile.println('\"' + groupname + '\"');
				PDGroup newgroup = new PDGroup(ctx,groupname,messages);
				// Members use the same match-block form as persons; a group with no members prints
				// only its quoted name.
				Iterator iterMembers = newgroup.getMembers().iterator();
				while (iterMembers.hasNext()) {
					String userGroup = iterMembers.next().toString();
					reportfile.println("{");
					reportfile.println("  match logonname " + '\"' +  userGroup  + '\"');
					reportfile.println("}");
				}
			}
			// Reached only when no exception occurs, because every handler below exits first.
			PDAdmin.shutdown(messages);
		}
        catch (PDException pde){
            System.out.println("[FAILURE] TAM UIS - PDException occured: ");
            System.out.println(pde.toString());
            System.exit(1);
        }
        catch (MalformedURLException muex){
            System.out.println("[FAILURE] TAM UIS - MalformedURLException occured: ");
            System.out.println(muex.toString());
            System.exit(1);
        }
        catch (IOException ioex) {
            System.out.println("[FAILURE] TAM UIS - IOException occured: ");
            System.out.println(ioex.toString());
            System.exit(1);
        }
        return;
    }
}
