package nl.cyrofen.cea.mainmapper;

import java.io.File;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Interface of the mapper's contract: a source of commands, each a subclass
 * of Contract.Command, that are dispatched to a Handling.
 */
interface Contract {

	/**
	 * Each command dispatches itself to the matching Handling overload, a double dispatch.
	 */
	abstract class Command {

		abstract void accept(Handling handler);

		/**
		 * Defaults to the moment the command was created.
		 */
		private Date d_date = new Date();
		private String d_name;

		Command setDate(Date date) {
			d_date = date;
			return this;
		}

		Command setUsername(String name) {
			d_name = name;
			return this;
		}

		Date getDate() {
			return d_date;
		}

		String getUsername() {
			return d_name;
		}
	}

	interface Handling {

		public void command();

		public void handle(NewContract contract);

		public void handle(LoadTime loadTime);

		public void handle(StartTime startTime);

		public void handle(EndTime endTime);

		public void handle(AddDirectory directory);

		public void handle(RemoveDirectory directory);

		public void handle(Error error);

		public void handle(Cancel cancel);
	}

	/**
	 * NewContract starts a new contract for a database, with an
	 * end time and grouping properties.
	 */
	class NewContract extends Command {

		String d_databasename = null;
		Date d_endtime;
		Set d_dirs = new LinkedHashSet();

		NewContract(String databasename, Date endtime) {
			d_databasename = databasename;
			d_endtime = endtime;
		}

		NewContract(String databasename) {
			this(databasename, new Date());
		}
		
		private String d_section = "1";
		private String d_set = "matching";

		public NewContract groupingProperties(String section, String set) {
			d_section = section;
			d_set = set;
			return this;
		}
		public String groupingSet() {
			return d_set;
		}
		public String groupingSection() {
			return d_section;
		}

		public String databasename() {
			return d_databasename;
		}

		public Date endtime() {
			return d_endtime;
		}

		/**
		 * @param dirs the grouping directories to add
		 * @return this for fluency
		 */
		public NewContract setGroupingDirs(Set dirs) {
			// Adds to the directories already present rather than replacing them.
			d_dirs.addAll(dirs);
			return this;
		}

		public Set getGroupingDirs() {
			return d_dirs;
		}

		public void accept(Handling handler) {
			handler.handle(this);
		}
	}

	/**
	 * LoadTime holds the load time. The image "now" leaves the
	 * load time unset and requests loading right away.
	 */
	class LoadTime extends Command {
		Date d_loadtime;
		boolean d_map_early;
		boolean d_load_now;

		/**
		 * Parsing happens eagerly; a bad literal fails in ContractParser when the command is
		 * built.
		 */
		LoadTime(String image, boolean map_early, boolean load_now) {
			if ("now".equals(image)) {
				d_loadtime = null;
				d_load_now = true;
			} else {
				d_loadtime = ContractParser.parseTimeLiteral(image);
				d_load_now = load_now;
			}
			d_map_early = map_early;
		}

		LoadTime(String image, boolean map_early) {
			this(image, map_early, false);
		}

		LoadTime(String image) {
			this(image, false);
		}

		Date loadtime() {
			return d_loadtime;
		}

		/**
		 * True for "now" too, because that image leaves the load time null.
		 */
		boolean never() {
			return d_loadtime == null;
		}

		boolean mapEarly() {
			return d_map_early;
		}

		boolean loadNow() {
			return d_load_now;
		}

		public void accept(Handling handler) {
			handler.handle(this);
		}
	}

	/** StartTime defines the oldest date to be considered by the mapper,
	 *  either as a time literal or as an offset in seconds (starting with '-')
	 *  before the load time.
	 */
	class StartTime extends Command {

		Date d_starttime = null;
		long d_offset = 0;

		StartTime(String image) {
			// A leading '-' selects an offset; an empty image throws
			// StringIndexOutOfBoundsException.
			if (image.charAt(0) == '-') {
				d_offset = ContractParser.parseOffset(image);
			} else {
				d_starttime = ContractParser.parseTimeLiteral(image);
			}
		}

		Date starttime() {
			return d_starttime;
		}

		long offset() {
			return d_offset;
		}

		/**
		 * Fixes the start time as the offset in seconds before the load time, or before the
		 * current time; an offset of 60 gives one minute earlier. This overwrites d_starttime.
		 */
		Date starttime(Date loadtime) {
			Date result;
			if (loadtime != null) {
				result = new Date(loadtime.getTime() - (d_offset * 1000));
			} else {
				result = new Date(System.currentTimeMillis() - (d_offset * 1000));
			}
			d_starttime = result;
			return result;
		}

		/**
		 * A zero offset counts as fixed, not sliding.
		 */
		boolean sliding() {
			return d_offset != 0;
		}

		public void accept(Handling handler) {
			handler.handle(this);
		}

		public boolean equals(Object o) {
			if (o == null || !(o instanceof StartTime)) {
				return false;
			} else {
				StartTime other = (StartTime) o;
				return other.d_offset == d_offset && ((other.d_starttime == null && d_starttime == null) || (other.d_starttime != null && other.d_starttime.equals(d_starttime)));
			}
		}
	}

	/**
	 * EndTime is a container for the end time.
	 */
	class EndTime extends Command {

		Date d_endtime;

		EndTime(String image) {
			d_endtime = ContractParser.parseTimeLiteral(image);
		}

		Date endtime() {
			return d_endtime;
		}

		public void accept(Handling handler) {
			handler.handle(this);
		}
	}

	/**
	 * AddDirectory is a container for a directory to add to the scan.
	 */
	class AddDirectory extends Command {

		File d_directory;

		AddDirectory(String image) {
			d_directory = new File(image);
		}

		File directory() {
			return d_directory;
		}

		public void accept(Handling handler) {
			handler.handle(this);
		}
	}

	/**
	 * RemoveDirectory is a container for a directory to remove from the scan.
	 */
	class RemoveDirectory extends Command {

		File d_directory;

		RemoveDirectory(String image) {
			d_directory = new File(image);
		}

		File directory() {
			return d_directory;
		}
		
		public void accept(Handling handler) {
			handler.handle(this);
		}
	}

	class Error extends Command {

		String d_message;

		Error(String message) {
			d_message = message;
		}

		String message() {
			return d_message;
		}
		
		public void accept(Handling handler) {
			handler.handle(this);
		}
	}

	class Cancel extends Command {

		public void accept(Handling handler) {
			handler.handle(this);
		}
	}

	/**
	 * nextCommand returns the next command.
	 */
	Command nextCommand();

	/**
	 * sets the interval.
	 */
	void setInterval(int interval);

	/**
	 * set the error code and message.
	 */
	void setError(int error, String message);

	/**
	 * set the error code, message and date.
	 */
	void setError(int error, String message, Date date);

	/**
	 * finish ends the contract.
	 */
	boolean finish();

	/**
	 * starts listening for commands, passing them to the handler.
	 */
	void startListening(Handling handler);

	/**
	 * stops listening for commands.
	 */
	void stopListening();
}
