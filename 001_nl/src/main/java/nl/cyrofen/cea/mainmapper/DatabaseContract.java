package nl.cyrofen.cea.mainmapper;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.cyrofen.cea.chunk.ObjValItem;
import nl.cyrofen.cea.logging.LogSink;
import nl.cyrofen.cea.logging.NullLogger;
import nl.cyrofen.rdbms.Rdbms;
import nl.cyrofen.rdbms.RdbmsException;
import nl.cyrofen.rdbms.RdbmsFactory;
import nl.cyrofen.util.IniProperties;
import nl.cyrofen.util.Schedule;
import nl.cyrofen.util.crmio.LocalDatabase;

/**
 * The Contract that provides commands to the MainMapper for a
 * Gem database.
 */
class DatabaseContract implements Contract {

	String d_server;
	String d_gem_database;
	String d_eprise_database;
	String d_user;
	String d_password;

	/* Allow/disallow early mapping */
	boolean d_map_early = false;
	/* Allow/disallow loading now regardless of schedule */
	boolean d_load_now = false;

	/* chunk file identifiers */
	Set d_lpis = new HashSet();

	/* the commands to use */
	List d_commands = new ArrayList();
	int d_commandindex = 0;

	/* properties of the command */
	Command d_start_time = null;
	String d_end_time = null;
	String d_load_time = null;
	long d_interval = 1000;

	/* administration */
	boolean d_done = false;
	Handling d_handler;
	Thread d_thread;
	LogSink d_log =  new NullLogger();
	File d_depotdir = null;

	Schedule d_current_schedule = null;
	Rdbms d_rdbms = null;

	private static final String DEFAULTCHUNKDEPOT = "../depot";

	String d_lc_parameter;
	String d_lcg_parameter;

	/**
	 *  Initialize the contract to process the specified
	 * database.
	 *
	 */
	DatabaseContract(String server, String gem_database,
			 String eprise_database, String user,
			 String password) {
		d_server = server;
		d_gem_database = gem_database;
		d_eprise_database = eprise_database;
		d_user = user;
		d_password = password;

		d_depotdir = determineDepotDir();
	}

	/**
	 * Opens the connection lazily and reuses it until refreshCredentials or stopListening sets
	 * d_rdbms back to null; a failure in openConnection or changeDatabase leaves a half-set
	 * d_rdbms that later calls reuse.
	 */
	Rdbms getSession() throws RdbmsException {
		if (d_rdbms == null) {
			d_rdbms = RdbmsFactory.getRdbms(d_server);
			d_rdbms.openConnection(d_user, d_password);
			d_rdbms.changeDatabase(d_eprise_database);
		}
		return d_rdbms;
	}

	void addCommand(Command command) {
		// Every command is stamped with the contract's current user before it is queued, so
		// commands queued after refreshCredentials carry the new user.
		d_commands.add(command.setUsername(d_user));
	}

	/**
	 * Figure out from the server database the actual depot directory.
	 */
	private File determineDepotDir() {

		// Precedence is ini file over the blrec value over this default, since the ini lookup
		// falls back to whatever path holds by then.
		String path = DEFAULTCHUNKDEPOT;

		// read the depot from the server first
		LocalDatabase blrec = new LocalDatabase("blrec");
		ObjValItem key = new ObjValItem();
		key.add(new ObjValItem("Chunklog Depot Path"));
		ObjValItem value = blrec.get(key);
		if (value != null) {
			value = value.get(0);
		}

		if (value != null) {
			path = (String) value.get(0).getValue();
		}

		// read the ini file next
		Properties properties = new IniProperties("MainMapper",
				"nl.cyrofen.cea.gensub.MainMapper");
		// The database-specific section is merged over the general one, so its chunkdepot wins
		// when both are set.
		properties.putAll(new IniProperties("MainMapper."
						+ d_gem_database,
				"nl.cyrofen.cea.gensub.MainMapper"));

		path = properties.getProperty("chunkdepot", path);

		// warn the user that the depot is set
		if (!DEFAULTCHUNKDEPOT.equals(path)) {
			d_log.message("MainMapper: chunkdepot set to '"
				+ path  + "'");
		}

		return new File(path);
	}

	/**
	 * Set the chunk depot directory.
	 */
	public DatabaseContract depotdir(String path) {
		d_depotdir = new File(path);
		// Unlike determineDepotDir, this creates the directory and fails fast when that is not
		// possible.
		if (!d_depotdir.exists()) {
			if (!d_depotdir.mkdirs()) {
				throw new RuntimeException(
					"Depot directory does not exist, "
					+ "couldn't create: " + path);
			}
		}
		return this;
	}

	/**
	 * Set the log sink for this contract.
	 */
	public DatabaseContract logSink(LogSink log) {
		d_log = log;
		return this;
	}

	/**
	 * Refresh login credentials (for example after changing the
	 * eprise password).
	 */
	protected void refreshCredentials() {
		LocalDatabase blrec = new LocalDatabase("blrec");
		ObjValItem key = new ObjValItem();
		key.add(new ObjValItem("Enterprise Database Server Data"));
		ObjValItem value = blrec.get(key);
		if (value != null) {
			value = value.get(0);
		}
		if (value != null) {
			// The record is read by position: index 1 user, 2 password, 3 enterprise database
			// name.
			d_user =  (String)  value.get(1).getValue();
			d_password =  (String)  value.get(2).getValue();
			d_eprise_database =  (String)  value.get(3).getValue();
		}

		// The old connection is dropped even when its close fails, so getSession below always
		// builds a new one with the refreshed credentials.
		if(d_rdbms != null) {
			try {
				d_rdbms.closeConnection();
			}
			catch (RdbmsException re) {
				d_log.error("Couldn't close connection to rdbms:" + re);
			}
			d_rdbms = null;
		}
		try {
			d_rdbms = getSession();
		} catch (RdbmsException re) {
			d_log.error("Couldn't reopen connection to rdbms:" + re);
		}
	}

	/**
	 * Get the next command for MainMapper. This decouples the MainMapper
	 * completely from the Contract . If there are no commands available
	 * , returns null.
	 */
	public Command nextCommand() {
		synchronized (d_commands) {
			// Once every queued command has been handed out, the list is emptied and the index
			// reset, so the list does not grow without bound; the null tells the caller the batch
			// is done.
			if (d_commandindex>=d_commands.size()) {
				d_commands.clear();
				d_commandindex = 0;
				return null;
			}
			return (Command) d_commands.get(d_commandindex++);
		}
	}

	/**
	 * Hardcode the interval in milliseconds that the contract
	 * should consult the database for changes.
	 */
	public void setInterval(int milliseconds) {
		d_interval = milliseconds;
	}

	/**
	 * Set an error status (and mapper message) in the GEM database.
	 */
	public void setError(int errorcode, String message) {
		setError(errorcode,message,new Date());
	}

	/**
	 * Set an error status (and mapper message) in the GEM database.
	 * The parameter loadtime is used as the construct time if the errorcode
	 * equals 4.
	 */
	public void setError(int errorcode, String message, Date loadtime) {

		if (loadtime == null) {
			loadtime = new Date();
		}

		// The code is prefixed before truncation, so it always survives; the stored text is cut to
		// 79 characters when longer than 80, e.g. a 100 character message keeps characters 0 to
		// 78.
		message = "(" + errorcode + ") " + message;
		try {
			if (errorcode == 0) {
				d_log.message(message);
			} else {
				d_log.error(message);
			}
			Rdbms database = getSession();
			if (message.length()>80) {
				message = message.substring(0,79);
			}

			// This uses d_rdbms directly, which is set by the getSession call above.
			setDatabaseStatus(d_gem_database,errorcode);
			// they want the mapper message set too
			database.execute("update Object"
					+ " set description = '"+message.replace("'", "''")+"' "
					+ "where classix = 21"
					+ " and ix = "
					+ "(select DBILoadedGemDBIX"
					+ " from MetaDBInstance where"
					+ " dbiname = '"+d_gem_database+"')");

			// Only code 4 also stamps the construct time, using loadtime, or now when none was
			// given.
			if (errorcode == 4) {
				setConstructtime(d_gem_database,loadtime);
			}
		}
		catch (Throwable t) {
			d_log.warning("MainMapper could not set error "
					+ "message in the database: "
					+ t.getMessage());
		}
	}

	private boolean setDatabaseStatus(String databasename,
					  int status) throws RdbmsException {
		// Besides the status, this points DBILoadedGemDBIX at the last generated GEM database,
		// which the description update in setError and setConstructtime then look up.
		return d_rdbms.execute("update MetaDBInstance set DBIStatus = " + status + "," +
					" DBILoadedGemDBIX = " +  
					" (select LastGendGemDBIX " +
					" from AuditAutoGemDB where" +
					" DBInstance = '" + databasename + "')" +
					" where DBIName = '" + databasename + "'");
	}

	/**
	 * update the constructtime of a given database.
 	 */
	protected boolean setConstructtime(String databasename, Date time)
		throws RdbmsException {

		return d_rdbms.execute("update AuditGemDB set "
					+ "ConstructTime = "
					+ d_rdbms.toDate(time) + " "
					+ "where GemDBIX = "
					+ "(select dbiloadedgemdbix "
					+ "from MetaDBInstance "
					+ "where dbiname = '" + databasename + "')");
	}

	/**
	 * Log that the contract is finished.
	 */
	public boolean finish() {
		d_log.message("Finished contract for " + d_gem_database);
		return true;
	}

	/**
	 * SQL query to read the scheduling information and load data
	 * that concerns this database.
	 */
	private String scheduleQuery(String databasename) {
		if (databasename == null) {
			throw new NullPointerException(
				"Need the name of a GEM database");
		}
		return "SELECT OLC.description, OLCG.description, "
			+ "constructtime, S.SchdleMin, S.SchdleHour, "
			+ "S.SchdleMonthDay, S.SchdleMonth, "
			+ "S.SchdleYear, S.SchdleWeekDay, S.SchdleYearDay "
			+ "FROM AuditGemDb LC, AuditAutoGemdb LCG, "
			+ "Object OLCG, Object OLC, AuditSchedule S "
			+ "WHERE dbinstance = '" + databasename + "' and "
			+ "LCG.lastgendgemdbix = LC.gemdbix and "
			+ "OLC.classix = 21 and "
			+ "OLC.ix = gemdbix and "
			+ "OLCG.classix = 22 and "
			+ "OLCG.ix = LCG.autogemdbix and "
			+ "S.schdleix = LCG.schdleix";
	}

	/**
	 * SQL query to get the chunkfile identifiers.
	 */
	public String lpiQuery(String databasename) {
		return ("select AudPltfInstIX from AuditAutoGemdb LCG,"
			+ " AuditAutoGemdbMember LCGM"
			+ " where LCG.DBInstance = '" + databasename + "' and"
			+ " LCGM.AutoGemDBIX = LCG.AutoGemDBIX");
	}

	/**
	 * Create the commands to add directories to the MainMapper. It
	 * assumes the indices are already sorted in the right way.
	 */
	void createAddDirectoryCommands(List commands, Set lpis) {
		Iterator indexes = lpis.iterator();
		while (indexes.hasNext()) {
			addCommand(new AddDirectory(d_depotdir
				+ "/*." + indexes.next()));
		}
	}


	/**
	 * Create the commands to remove directories from the MainMapper. It
	 * assumes the indices are already sorted in the right way.
	 */
	void createRemoveDirectoryCommands(List commands, Set lpis) {
		Iterator indexes = lpis.iterator();
		while (indexes.hasNext()) {
			addCommand(new RemoveDirectory(d_depotdir
				+ "/*." + indexes.next()));
		}
	}

	/* time format used in the database (yyyyMMddHHmmss) */
	static final SimpleDateFormat UTC =
	            	new SimpleDateFormat ("yyyyMMddHHmmss");

	static {
		UTC.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	String toUtc(java.util.Date time) {
		if (time == null) {
			// A null time becomes the text "never" rather than null, so comparisons with equals on
			// the result do not need a null check.
			return "never";
		}
		return UTC.format(time);
	}

	java.util.Date fromUtc(String time) {
		if (time == null) {
			return null;
		}
		try {
			return UTC.parse(time);
		}
		catch (java.text.ParseException pe) {
			// Unparsable text gives null, the same as null input, which NewContract receives as
			// "no end time".
			return null;
		}
	}

	String toUtc(Timestamp time) {
		String result = null;
		try {
			SimpleDateFormat jdbcformat =
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			jdbcformat.setTimeZone(TimeZone.getTimeZone("GMT"));
			// Timestamp.toString gives "yyyy-MM-dd HH:mm:ss.f"; the parse ignores the fractional
			// tail and reads the value as GMT, e.g. "2001-02-03 04:05:06.0" becomes
			// "20010203040506". A null time becomes "never", as in the Date overload.
			if (time == null) {
				return "never";
			}
			result = UTC.format(jdbcformat.parse(time.toString()));
			return result;
		}
		catch (java.text.ParseException pe) {
			throw new RuntimeException("Error parsing " + time
						    + ":" + pe);
		}
	}

	/**
	 * Fourteen digits, matching the yyyyMMddHHmmss database format.
	 */
	private static final String TIME =
		"\\d\\d\\d\\d"
		+ "\\d\\d\\d\\d"
		+ "\\d\\d\\d\\d"
		+ "\\d\\d";

	StartTime getStartTime(String lcparameter, String lcgparameter,
				String lastlctime) {

		String result = null;

		// An explicit "start:<time>:" parameter wins over the sliding and last-construct-time
		// rules and also forces loading now; map early/late is then left as it was.
		if (lcparameter.matches("(?i)^start:" + TIME + ":.*")) {
			result = lcparameter.split(":")[1];
			d_load_now = true;
		} else {
			Matcher sliding = Pattern.compile("(?i)sliding ("
						+ TIME + ")").matcher(lcgparameter);
			if (sliding.find()) {
				// The leading minus marks the sliding time as relative rather than absolute.
				result = "-" + sliding.group(1);
			} else {
				result = lastlctime;
			}
			Matcher maptime = Pattern.compile("(?i)map (early|late)").matcher(lcgparameter);
			if (maptime.find()) {
				d_map_early = "early".equalsIgnoreCase(maptime.group(1));
			}
			d_load_now = false;

		}
		return new StartTime(result);
	}

	String getEndTime(String lcparameter) {

		if (lcparameter.matches("(?i)^start:"
					+ TIME + ":end:"
					+ TIME + ".*")) {
			// With "start:<t1>:end:<t2>..." field 3 after splitting on ':' is t2 plus any trailing
			// text up to the next colon, trimmed.
			return lcparameter.split(":")[3].trim();
		}
		return null;
	}

	/**
	 * Returns a "grouping" SQL query that
	 * returns the Grouping Platform indices.
	 */
	 private String groupingPlatformsQuery() {
		return "select prop.ix from "
			+ "  Properties prop"
			+ " where "
			+ " prop.classix = 18"
			+ "  and "
			+ " prop.handle = 'PlatformType'"
			+ "  and "
			+ " prop.value  = 'GROUPING'"
			+ " order by prop.ix";
	}

	private String readPropertiesQuery(String databasename) {
		return "select gsection.value, gset.value" +
			" from " +
			"  Properties gsection, " +
			"  Properties gset, " +
			" AuditAutoGemDb lcg, " +
			"  AuditGemDb lc" +
			" where "+
			"  lc.gemdbix = LCG.lastgendgemdbix and" +
			"   dbinstance = '" + databasename + "' and " +
			"  lc.gemdbix = gset.ix and " +
			"  lc.gemdbix = gsection.ix and " +
			"  gsection.classix = 21 and " +
			"  gset.classix = 21 and " +
			"  gsection.handle = 'section' and " +
			"  gset.handle = 'grouping'";
	}

	private void setGroupingProperties(Rdbms rdbms,
			NewContract command, boolean load_now) throws RdbmsException, SQLException {

		// Without load now the properties are not read and the fixed defaults "1" and "matching"
		// are used; the same defaults apply when no row is found.
		if (!load_now) {
			command.groupingProperties("1", "matching");
		} else {
			ResultSet data = rdbms.getResultSet(readPropertiesQuery(d_gem_database));
			if (data.next()) {
				command.groupingProperties(data.getString(1), data.getString(2));
			} else {
				command.groupingProperties("1", "matching");
			}
			rdbms.release(data);
		}
	}

	public boolean getData(List commands) {

		// get the schedule and the chunk file indices.

		try {
			// Yeah, yeah, a lot of duplication here. But
			// with the equals in the schedule this is now a lot
		 	// easier to do. A lot easier to read too. I guess.

			ResultSet data;
			NewContract newcontract = null;

			boolean canceled = false;

			Rdbms rdbms = getSession();

			data = rdbms.getResultSet(scheduleQuery(d_gem_database));

			boolean haveData = data.next();

			if (haveData) {
				int column = 1;
				// Snapshot taken before getStartTime, which may change d_map_early and d_load_now,
				// so the LoadTime check below can see whether they changed.
				boolean map_early = d_map_early;
				boolean load_now = d_load_now;
				String lc_parameter = data.getString(column++);
				String lcg_parameter = data.getString(column++);

				Command start_time = getStartTime(lc_parameter,
						lcg_parameter,
						toUtc(data.getTimestamp(column++)));

				Schedule schedule = new Schedule(
                                                data.getInt(column++),
                                                data.getInt(column++),
                                                data.getInt(column++),
                                                data.getInt(column++),
                                                data.getInt(column++),
                                                data.getInt(column++),
                                                data.getInt(column++));

				// CANCEL if it used to have a schedule
				// but no longer

				canceled = schedule.never()
						&& d_current_schedule != null
						&& !d_current_schedule.never();

		 		if (canceled) {
					addCommand(new Cancel());
					d_current_schedule = schedule;
				} else {

					// make a new contract if either
					// the current schedule is new
					// and didn't have one before or
					// if the schedule changed

					if (d_current_schedule == null) {
						d_current_schedule = schedule;
					}

					String load_time = toUtc(schedule.due());

					String end_time = getEndTime(lc_parameter);

					// A new contract is made when the end time appears or changes, the end time
					// disappears, or the schedule is unchanged but its due time moved. Clearing
					// d_lpis makes every directory be re-added below.
					if ((end_time != null
						&& !end_time.equals(d_end_time))
						|| (end_time == null
						&& d_end_time != null)
						|| (schedule.equals(d_current_schedule)
						&& !load_time.equals(d_load_time))) {
					      newcontract
						  = new NewContract(d_gem_database,
								fromUtc(end_time));
					      addCommand(newcontract);
					      d_lpis.clear();
					      d_load_time = null;
					}

					d_current_schedule = schedule;

					// Because d_load_time was reset when a new contract was made, a LoadTime
					// command always follows a new contract.
					if (!load_time.equals(d_load_time)
						|| map_early != d_map_early
						|| load_now != d_load_now) {
							addCommand(new LoadTime(load_time, d_map_early, d_load_now));
					}

					d_load_time = load_time;

					if (!start_time.equals(d_start_time)) {
						addCommand(start_time);
					}
					d_start_time = start_time;

					if (end_time != null
						&& !end_time.equals(d_end_time)) {
						addCommand(new EndTime(end_time));
					}

					d_end_time = end_time;
				}
			}

			rdbms.release(data);


			// Find if there are any non-CEA processes
			// to re-group.
			// if the schedule was canceled or newcontract
			// was null this shouldn't get looked up.

			if (!canceled
				&& newcontract != null) {
				Set groupingdirs = new LinkedHashSet();
				data = rdbms.getResultSet(groupingPlatformsQuery());
				while (data.next()) {
					groupingdirs.add(new File(d_depotdir+ "/*." + data.getInt(1)));
				}
				newcontract.setGroupingDirs(groupingdirs);
				rdbms.release(data);
			}

			// Directory changes are sent as differences against the previous set: new indices are
			// added, vanished ones removed, both in query order.
			if (!canceled
				&& d_current_schedule != null) {
				// get the chunkfile indices.

				data
					= rdbms.getResultSet(
						lpiQuery(d_gem_database));

				Set lpis = new LinkedHashSet();
				while (data.next()) {
					lpis.add(new Integer(data.getInt(1)));
				}
				Set current_lpi_set = new LinkedHashSet(lpis);
				Set added_lpis = new LinkedHashSet(lpis);
				added_lpis.removeAll(d_lpis);
				Set removed_lpis = new LinkedHashSet(d_lpis);
				removed_lpis.removeAll(lpis);
				createAddDirectoryCommands(commands, added_lpis);
				createRemoveDirectoryCommands(commands, removed_lpis);

				d_lpis = current_lpi_set;
				rdbms.release(data);
			}

			if (!canceled && newcontract != null) {
				setGroupingProperties(rdbms, newcontract, d_load_now);
			}


			return haveData;
		} catch (SQLException se) {
			d_log.printStackTrace(se);
			addCommand(new Error("SqlException:"
					+ se.getMessage()));
			// After any database error the connection is rebuilt from blrec, so the next poll runs
			// with fresh credentials.
			refreshCredentials();
		} catch (RdbmsException re) {
			addCommand(new Error("RdbmsException:"
					+ re.getMessage()));
			refreshCredentials();

		}
		return false;
	}

	private class UpdateThread implements Runnable {
		public void doUpdate() {
			// Holding the command list lock for the whole poll keeps nextCommand from clearing the
			// list while commands are added.
			synchronized (d_commands) {
				int oldsize = d_commands.size();
				try {
					getData(d_commands);
				} catch (Throwable t) {
					addCommand(new Error(
							t.getClass().getName()
							+ ":"
							+ t.getMessage()));
					d_log.printStackTrace(t);
				} finally {
					// The handler is only notified when this poll queued something and the
					// contract is not stopping.
					if (d_commands.size() > oldsize
						       && !d_done) {
						d_log.message("Update to contract"
							+ " detected" + ", "
							+ d_commands.size()
							+ " command(s)");
						d_handler.command();
					}
				}
			}
		}

		public void run() {
			while (true) {
				try {
					doUpdate();
					Thread.sleep(d_interval);
				} catch (InterruptedException ie) {
					// An interrupt during the sleep ends the loop just as stopListening does.
					d_done = true;
				}
				if (d_done) {
					d_log.message("Database Contract"
						+ " thread" + " stopped"
						+ " running");
					break;
				}
			}
		}
	}


	/**
	 * Start listening to the database for a GEM database.
	 */
	public void startListening(Handling handler) {
		// reset the old contract
		d_log.message("Database Contract started listening");
		d_handler = handler;
		d_done = false;
		d_thread = new Thread(new UpdateThread());
		// Daemon thread, so a running poll never keeps the JVM alive.
		d_thread.setDaemon(true);
		d_thread.start();
	}

	/**
	 * Stop listening to the GEM database and reset the contract.
	 */
	public void stopListening() {
		// The thread sees this only after its current poll and sleep, so join can wait up to
		// d_interval.
		d_done = true;
		try {
			d_thread.join();
			d_log.message("Database Contract stopped"
				+ " listening");
		} catch (InterruptedException ie) {
		} finally {
			d_thread = null;
		}
		// shut down properly

		try {
			if (d_rdbms != null) {
				d_rdbms.closeConnection();
				d_rdbms = null;
			}
		}
		catch (RdbmsException re) {
			d_log.error("Couldn't shut down ");
		}
	}

}
