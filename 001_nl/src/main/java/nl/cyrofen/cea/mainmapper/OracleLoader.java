package nl.cyrofen.cea.mainmapper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

import nl.cyrofen.cea.gem.postproc.PostProcessing;
import nl.cyrofen.cea.gensub.database.BulkLoader;
import nl.cyrofen.cea.logging.LogSink;
import nl.cyrofen.cea.syscommands.ServerTools;
import nl.cyrofen.locker.Lock;
import nl.cyrofen.locker.LockException;
import nl.cyrofen.locker.LockerJDBC;
import nl.cyrofen.rdbms.Rdbms;
import nl.cyrofen.rdbms.RdbmsException;
import nl.cyrofen.util.FileUtils;
import nl.cyrofen.util.MainCallException;

/**
 * A Loader is the set of routines that move bulk data to the gem database.
 *
 */
public class OracleLoader extends BulkLoader {
	protected Date d_starttime;

	public OracleLoader( String server, String eprise, String database, String username,
						 String password, LogSink log ) {
		super( server, eprise, database, username, password, log );
	}

	/** Prepare the gem database for uploading. Returns the exit code of the clean command */
	public int clearGemDb( boolean sliding ) {
		// Start time of the load, which aggregate() passes on (the current time without a load).
		d_starttime = new Date();

		String slideparameter = sliding ? "1" : "0";

		return FileUtils.systemCall( ServerTools.getGEMCLN() + " " + d_server + " " + d_username +
									 " " + d_password + " " + d_gemdb
									 + " " + d_eprise + " " + slideparameter
									 );
	}



	/** workaround */
	private synchronized void staggerLoad() {
		//wait a random amount of time to stay out of the way of the other loaders
		try {
			// Sleeps up to 20 ms; being synchronized, concurrent callers on this loader are also
			// spread out one after another.
			Thread.sleep( (long)( Math.random() * 20 ) );
		} catch ( InterruptedException ie ) {
		}
	}

	/** Imports a single file into the gemdatabase,
	 * returns the exit code of the bulk load.
	 * @param bcpfile file to be loaded, assumed to be not null
	 */
	public int intoDatabase( File bcpfile ) {
		String bcpfilename = bcpfile.getAbsolutePath();
		int result = 0;

		//check if we can read. If not, skip the file and return a "successful" result.
		if ( FileUtils.canReadDataFromFile( bcpfile ) ) {

			staggerLoad();

			log().message( "Bulk loading " + bcpfilename );
			File ctlfile = new File( "./" + d_gemdb + "/"
									 + bcpfile.getName().replaceFirst( "\\.bcp$", "" ) );
			// The login goes to sqlldr in a parameter file that only this user can read, so the
			// password does not show on the command line.
			File parfile = new File( ctlfile.getPath() + ".par" );
			try {
				parfile.createNewFile();
				parfile.setReadable( false, false );
				parfile.setReadable( true, true );
				FileWriter par = new FileWriter( parfile );
				par.write( "userid=" + d_username + "/" + d_password + "@" + d_server + "\n" );
				par.close();
			} catch ( IOException ioe ) {
				log().error( "STATUS: Bulk loading failed for " + bcpfilename + ": " + ioe );
				return 1;
			}
			result = FileUtils.systemCall(
						 "sqlldr parfile=" + parfile
						 + " data=" + bcpfile + " control=" + ctlfile
						 + " log=" + logname( bcpfile )
						 + " errors=999999999"
						 , logname( bcpfile ) );
			parfile.delete();
			if ( result != 0 ) {
				log().error( "STATUS: Bulk loading failed for " + bcpfilename + "; see " +
							 FileUtils.absolutePathName( logname( bcpfile ) ) + " for details." );
			} else {
				log().message( "Bulk loading " + bcpfilename + " succeeded" );
			}
		}
		return result;
	}

	/** Sets the error state of the gem database, in case there was an error in the
	 * loading phase so we don't do any post processing.
	 * @return returns the exit code of the gemerr script. Should be 0 in case of success
	 */
	public int setErrorState() {
		return FileUtils.systemCall( ServerTools.getGEMERR() + " " + d_server + " " + d_username + " \"" + d_password + "\" " + d_gemdb );
	}

	/** return the name of the logfile. */
	public String logname( File bcpfile ) {
		return ServerTools.getLogDir() + File.separator + d_gemdb + "." + bcpfile.getName() + ".err";
	}


	/**
	* This method cleans up user locks which may have been left on the gem/eprise databases
	* because errors occurred on postproccesing or otherwise
	* in the MainMapper
	*/
	public void invalidateLocks() {
		Rdbms rdbms = null;
		try {
			// the aggregation database is looked up on a connection to the server
			Rdbms server = PostProcessing.getRdbms( d_server, d_username, d_password );
			if ( server != null ) {
				rdbms = getRdbms( PostProcessing.findAggregationDatabase( server ) );
				server.closeConnection();
			}
			if ( rdbms != null ) {
				LockerJDBC locker = new LockerJDBC( rdbms, log() );
				Lock current = new Lock(
				    "lock." + d_gemdb, -1, new java.util.Date().getTime() );
				locker.validateLockList( current );
			}
		} catch ( LockException le ) {
			log().warning( "Failure while removing invalid locks" + le );
		} catch ( RdbmsException re ) {
			log().warning( "Failure while removing invalid locks" + re );
		}
		// Runs even after a LockException so the cached connection is always released.
		closeRdbms();
	}

	public int aggregate() {
		int error = 0;

		error = FileUtils.systemCall(
					ServerTools.getGEM2BEAT() + " " + d_server + " " + d_username + " " + d_password + " "
					+ d_eprise + " " + d_gemdb + " " + ( d_starttime == null ? new Date() : d_starttime ).getTime() / 60000
					, log() );

		// if there was an error, clean up locks
		if ( error != 0 ) {
			invalidateLocks();
		}
		return error;
	}

	Rdbms d_rdbms = null;

	/**
	 * Caches one connection; the database argument is only applied when a new connection is
	 * opened, so a cached one keeps its earlier database.
	 */
	private Rdbms getRdbms( String database ) {
		if ( d_rdbms == null ) {
			d_rdbms = PostProcessing.getRdbms( d_server, d_username, d_password );
			try {
				d_rdbms.changeDatabase( database );
			} catch ( RdbmsException re ) { //if cannot connect, we're still null
				log().warning( "OracleLoader: could not connect to " + database + ":" + re );
				d_rdbms = null;
			}
		}
		return d_rdbms;
	}

	private void closeRdbms() {
		if ( d_rdbms != null ) {
			try {
				d_rdbms.closeConnection();
			} catch ( RdbmsException re ) {
				log().warning( "postProcess: Could not close connection to rdbms:" + re );
			}
			d_rdbms = null;
		}
	}

	/**
	 * Performs all post-processing steps
	 * @param sliding
	 * @param nr_of_days
	 * @return 0 on success, 1 on failure
	 */
	public synchronized int postProcess( boolean sliding, int nr_of_days ) {
		PostProcessing.setLogSink( log() );
		String step = "";
		Rdbms rdbms = getRdbms( d_gemdb );
		// A sliding load always forces a full fill of the meta tables.
		boolean forceFullFillMetas = sliding;
		boolean error = rdbms == null;

		if ( !error ) {
			if ( sliding ) {
				PostProcessing.deleteEvents(
				    rdbms, d_gemdb, nr_of_days );
			}

			// execute gempst and save its output in a separate log file; failure aborts post-processing

			error = 0 != FileUtils.systemCall(
						ServerTools.getGEMPST() + " " + d_server + " "
						+ d_username + " " + d_password + " " + d_gemdb,
						logname( new File( "gempst" ) ), true );
			if ( error ) {
				closeRdbms();
				throw new MainCallException( "STATUS: Postprocessing failed for "
											 + d_gemdb + " (" + error + "); see " +
											 FileUtils.absolutePathName( logname( new File( "gempst" ) ) ) + " for details.",
											 MainCallException.POSTPROCESSINGERROR );
			}

			// Each later step runs even if an earlier one failed; failures are collected in step,
			// not stopped on.
			error = !PostProcessing.synchScopingAssets( rdbms, d_gemdb );
			if ( error ) {
				step += ", synchronize assetgroups";
			}

			error = !PostProcessing.fillOwnerTables( rdbms, d_gemdb );
			if ( error ) {
				step += ", fill owner tables";
			}

			error = !PostProcessing.calcTableStatistics( rdbms, d_gemdb );
			if ( error ) {
				step += ", calculate table statistics";
			}

			error = !PostProcessing.fillMetaTables( rdbms, d_gemdb, forceFullFillMetas );
			if ( error ) {
				step += ", fill meta tables";
			}

			error = !PostProcessing.createSummarizedTables( rdbms, d_gemdb );
			if ( error ) {
				step += ", create summarized tables for threshold reports";
			}

			closeRdbms();
			// only the above calls can "fail". If any step failed, it is recorded in step,
			// so still keep error=true
			error = !step.equals( "" );
		} else {
			step = ", open connection";
		}

		// now do error and log handling
		if ( error ) {
			log().error( "STATUS: Postprocessing failed" + step + " for" + d_gemdb );
		} else {
			log().message( "STATUS: Postprocessing succeeded for " + d_gemdb + "." );
		}
		d_postprocessing_needed = false;
		return error ? 1 : 0;
	}
}
