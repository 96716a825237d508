package nl.cyrofen.cea.mainmapper;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Polls databasename.contract and databasename.contract.new on a daemon thread and turns their
 * contents into a replayable command list.
 */
class FileContract implements Contract {
	//the contract file name is based on the database name
	//and has ".contract" appended to it
	String d_databasename = null;
	int d_linenumber = 0;
	File d_oldfile, d_newfile;

	ContractParser d_parser = null;

	FileContract( String databasename ) {
		d_databasename = databasename;
		d_oldfile = new File( d_databasename + ".contract" );
		d_newfile = new File( d_databasename + ".contract.new" );
	}

	private boolean d_done = false;

	//following two items store the history of the contract command stream, since we always start at t=0
	private List d_commands = new ArrayList();
	/**
	 * Read position into d_commands; rewinding it to 0 replays the whole history to the consumer.
	 */
	private int d_commandindex = 0;


	/** return the next queued command. Null indicates there are no more commands */
	public Contract.Command nextCommand() {
		// Locks the same list object doUpdate locks, so a command is never read while the list is
		// being swapped or trimmed.
		synchronized ( d_commands ) {
			if ( d_commandindex >= d_commands.size() ) {
				return null;
			} else {
				return (Contract.Command)d_commands.get( d_commandindex++ );
			}
		}
	}

	private Handling d_handler;
	private Thread d_thread;

	private int d_interval = 1000;
	/** The amount of time, in milliseconds, between polls of the file that
	 * serves as the contract */
	public void setInterval( int milliseconds ) {
		d_interval = milliseconds;
	}

	public FileContract interval( int milliseconds ) {
		d_interval = milliseconds;
		return this;
	}

	private String d_errormessage = "OK";
	private int d_errorcode = 0;

	/** Sets the database error field. */
	public void setError( int errorcode, String errormessage ) {
		d_errorcode = errorcode;
		d_errormessage = errormessage;
	}

	/** Sets the database error field. The load time is not used. */
	public void setError( int errorcode, String errormessage, java.util.Date loadtime ) {
		d_errorcode = errorcode;
		d_errormessage = errormessage;
	}

	/** Returns true if finishing process could be succeeded completely */
	public boolean finish() {
		//write the contract file with the error code and error message
		try {
			// Writes code then message on two lines to databasename.contract.err; an IO failure
			// leaves the contract file in place and returns false.
			PrintWriter pw = new PrintWriter(
			    new FileWriter(
			        d_databasename + ".contract.err" ) );
			pw.println( d_errorcode );
			pw.println( d_errormessage );
			pw.close();
		} catch ( IOException ioe ) {
			return false;
		}

		//delete the contract
		return d_oldfile.delete();
	}

	public void interrupt() {
		// Ends the poll loop only when the thread is sleeping or checking interrupt status; throws
		// if startListening was never called.
		d_thread.interrupt();
	}

	private class UpdateThread implements Runnable {
		private boolean d_firsttime = true;
		private boolean d_error = false;

		public void doUpdate() {
			//lock the command list so other threads that call nextCommand()
			//can't get a handle to it
			synchronized ( d_commands ) {

				FileReader reader = null;
				try {
					reader = new FileReader( d_oldfile );
					ContractParser parser =
					    new ContractParser( reader );

					//store the results in a separate array so we can check for error
					//before we append the new commands to the list
					List newcommands = new ArrayList();
					//first, we have the contract info. This must be kept!
					newcommands.add( d_commands.get( 0 ) );

					// A trailing Error from the previous update is dropped and the read position
					// stepped back so the retry replaces it.
					if ( d_error ) { //kill the previous error message, try again...
						d_commands.remove( d_commands.size() - 1 );
						--d_commandindex;
					}


					parser.parse( newcommands );

					//check for error -- well, this is rather primitive but it should do the trick
					d_error = newcommands.size() <= d_commands.size();
					if ( !d_error ) {
						d_commands = newcommands;

					} else {
						d_commands.add( new Error( "new contract file was too short" ) );
					}
				} catch ( Throwable t ) {
					// add() returns true, so any exception during parsing marks the next update
					// for retry.
					d_error = d_commands.add( new Error( t.getMessage() ) );
				} finally {
					if ( reader != null ) {
						try {
							reader.close();
						} catch ( IOException ioe ) {
						}
					}

					// The handler is signalled on every update attempt, success or error, so the
					// consumer always checks nextCommand().
					d_handler.command(); //send the signal that we have something new

				}
			}
		}
		public void run() {


			do {
				try {
					// Only on the first pass does an existing contract file seed the history;
					// later changes arrive through the .new file.
					if ( d_firsttime && d_oldfile.exists() ) {
						d_commands.add( new NewContract( String.valueOf( d_oldfile ), new java.util.Date() ) );
						doUpdate();
					} else if ( d_newfile.exists() ) {
						// With no current contract the .new file starts a fresh history; otherwise
						// the old file is replaced and the history kept, so only appended commands
						// are new.
						if ( !d_oldfile.exists() ) { //simplest case
							d_newfile.renameTo( d_oldfile );
							synchronized ( d_commands ) {
								d_commandindex = 0; //redo everything again
								d_commands.clear(); //clear the command history
								d_commands.add(
								    new NewContract( String.valueOf( d_oldfile ), new java.util.Date() ) );
							}

						} else {
							d_oldfile.delete();
							d_newfile.renameTo( d_oldfile );
						}
						doUpdate();
					} else {
						Thread.sleep( d_interval );
					}
					d_firsttime = false;
				} catch ( InterruptedException ie ) {
					d_done = true;
				}
			} while ( !d_done );
		}
	}

	public void startListening( Handling handler ) {
		d_handler = handler;
		d_done = false;
		d_thread = new Thread( new UpdateThread() );
		d_thread.setDaemon( true );
		d_thread.start();
	}

	public void stopListening() {
		// The loop exits after its current sleep or update, so join can wait up to one interval.
		d_done = true;
		try {
			d_thread.join();
		} catch ( InterruptedException ie ) {
		} finally {
			d_thread = null;
		}
	}

}
