package nl.cyrofen.cea.mainmapper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import nl.cyrofen.cea.logging.LogSink;
import nl.cyrofen.cea.syscommands.ServerTools;
import nl.cyrofen.util.FileUtils;

/**
 * This is a wrapper class for CEA's excerpt generator executable.
 * It runs the EE generator at various stages of processing.
 *
 */
public class ExcerptGeneratorRunner {
	/**
	 * Resolved on every call, so a change in the server tools setting takes effect on the next
	 * run.
	 */
	static String generatorExecutable() {
		return ServerTools.getEXCERPTGEN();
	}

	/**
	 * The command is built by plain concatenation, so gemdb and step must not contain spaces or
	 * the executable sees extra arguments.
	 */
	static void runGenerator( String gemdb, Date date, String step, LogSink log ) {
		// A null date is passed as the literal NODATE, which is how the recover step runs without
		// a load time.
		String loadtime = (null == date) ? "NODATE" : convertLoadTime( date );
		String command = 
			new StringBuffer().append( generatorExecutable() )
			.append( " ").append( gemdb )
			.append( " ").append( loadtime )
			.append( " ").append( step )
			.toString();
		FileUtils.systemCall( command, log );
	}


	public static void recoverLastLoad( String gemdb, LogSink log ) {
		runGenerator( gemdb, null, "recover", log );
	}


	public static void startLoad( String gemdb, Date loadtime, LogSink log ) {
		runGenerator( gemdb, loadtime, "assignment", log );
	}

	/** Convert a date to a string the EE generator likes */
	static String convertLoadTime( Date date ) {
		// A new formatter each call because SimpleDateFormat is not thread safe; e.g. 1 March 2004
		// 14:05 GMT gives "200403011405".
		DateFormat df = new SimpleDateFormat( "yyyyMMddHHmm" );
		//format in GMT, precise to the minute
		df.setTimeZone( TimeZone.getTimeZone( "GMT" ) );
		return df.format( date );
	}
	
	public static void endLoad( String gemdb, Date loadtime, LogSink log ) {
		runGenerator( gemdb, loadtime, "excerpt", log );
	}
	

}
