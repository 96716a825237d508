/*
 * Command-line tool that produces a grouping policy directory. When readChunkNameFile returns
 * chunk names for the file in the first argument, it writes one config file per chunk into the
 * target directory named by the second argument. With no chunks, it copies a date-selected
 * configuration from ../config/grouping/automatic, but only if a third argument gives the date and
 * a configuration is found. Failures end the process with the MainCallException's exit code, or
 * UNEXPECTEDEXCEPTION for anything else.
 */
package nl.cyrofen.cea.groupmapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import nl.cyrofen.cea.chunk.ChunkHeader;
import nl.cyrofen.cea.gensub.database.DatabaseIF;
import nl.cyrofen.cea.logging.BinLogger;
import nl.cyrofen.cea.logging.CrmLogger;
import nl.cyrofen.cea.logging.LogSink;
import nl.cyrofen.cea.logging.SimpleLogger;
import nl.cyrofen.util.MainCallException;

public class AutoPolicy extends GroupMapper {

	protected List /*<String>*/ d_chunks;

	public AutoPolicy(List chunklist, LogSink log) {
		super(DatabaseIF.NULL, null, null, null, null, null, null, log);
		d_chunks = chunklist;
		}

	public AutoPolicy(String fn, LogSink log) {
		// The empty list is replaced at once by the names read from the file.
		this(new ArrayList(), log);
		d_chunks = readChunkNameFile(fn);
		}

	public File selectDir(String date) {
		File startdir = new File("../config/grouping/automatic");
		d_log.message("Selecting policy configuration from "+startdir.getAbsolutePath());
		if (startdir.exists()) {
			File automatic = findGroupingSet(startdir, date);
			// When findGroupingSet returns the start directory itself, this is taken to mean no
			// dated set was found.
			if (automatic == startdir) {
				d_log.message("No policy configuration exists.");
				return null;
				}
			d_log.message("Using policy configuration from "+automatic.getAbsolutePath());
			return automatic;
			}
		else {
			d_log.message("No policy configuration exists.");
			return null;
			}
		}

	public void copyPolicyDir(File fromdir, File todir) {
		d_log.message("Creating policy in "+todir.getAbsolutePath());
		try {
			copyDir(fromdir, todir);
			}
		catch (IOException e) {
			d_log.printStackTrace(e);
			throw new MainCallException("copy policy dir failed",-1);
			}
		}

	public void createPolicyDir(File todir) {
		d_log.message("Creating policy in "+todir.getAbsolutePath());
		todir.mkdirs();
		Iterator i = d_chunks.iterator();
		while (i.hasNext()) {
			ChunkHeader ch = new ChunkHeader((String)i.next());
			String option1 = ch.getProperty("Option1");
			if (option1 == null || !option1.endsWith("_group.cfg")) {
				throw new MainCallException("There is no valid Option1 in "+ch,
					GroupMapper.OPTION1);
				}
			// The platform is Option1 up to its last underscore, so "unix_group.cfg" gives "unix".
			String platform = option1.substring(0,option1.lastIndexOf('_'));
			String machine = ch.getPlatformInstanceName();
			File groupsfile = new File(todir+"/"+platform+"/"+machine+".cfg");
			int dup = 1;
			// Name clashes get a counter suffix: machine.cfg, then machine1.cfg, machine2.cfg and
			// so on.
			while (groupsfile.exists()) {
				groupsfile = new File(todir+"/"+platform+"/"+machine+dup+".cfg");
				dup++;
				}
			d_log.message("Creating file '"+groupsfile.getAbsolutePath()+"' from "+ch);
			writeConfigFile(ch, groupsfile);
			}
		}

	void work(String[] initfiles) {
		File todir = new File(initfiles[1]);
		// Explicit chunks take precedence; without them, the copy path needs the date argument.
		if (d_chunks.isEmpty()) {
			if (initfiles.length>2) {
				File fromdir = selectDir(initfiles[2]);
				if (fromdir==null) {
					d_log.message("No grouping information available");
					}
				else {
					copyPolicyDir(fromdir, todir);
					}
				}
			else {
				d_log.message("No grouping information available");
				}
			}
		else {
			createPolicyDir(todir);
			}
		}

	public static void main(String[] initfiles) {
		LogSink log = new SimpleLogger(System.out);
		File logdir = new File("../log/autopolicy.log");
		try {
			// If building the file logger throws, the console logger stays in use, so that failure
			// is still logged.
			log = new CrmLogger(new BinLogger(logdir,10000,3), CrmCat.getProperties());
			AutoPolicy pol = new AutoPolicy(initfiles[0], log);
			pol.work(initfiles);
			}
		catch (MainCallException e) {
			log.printStackTrace(e);
			System.exit(e.code());
			}
		catch (Throwable t) {
			log.printStackTrace(t);
			System.exit(MainCallException.UNEXPECTEDEXCEPTION);
			}
		}
	}
