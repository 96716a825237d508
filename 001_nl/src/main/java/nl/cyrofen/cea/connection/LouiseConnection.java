package nl.cyrofen.cea.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import nl.cyrofen.cea.chunk.ObjValItem;
import nl.cyrofen.cea.chunk.ObjValList;
import nl.cyrofen.cea.chunk.ParseException;

/**
 * LouiseConnection
 *
 * Manage connection with a server, and send and receive data.
 */
public class LouiseConnection extends ConnectionImpl
{
	/**
	 * Static, so every connection shares one timeout: 2400000 ms is 40 minutes, and any instance
	 * built with an explicit timeout changes it for all of them.
	 */
	private static int s_timeout = 2400000;   // 40 minutes

	/**
	 * Default constructor for this class
	 * Note: this constructor is mostly for testing
	 */
	public LouiseConnection()
	{
	}

	/**
	 * Constructor that sets the socket connected to the server.
	 * @param s Socket connected to the server
	 */
	@SuppressWarnings("nls")
	public LouiseConnection(Socket s) throws IOException
	{
		this();
		open(s.getInputStream(),s.getOutputStream());
	}

	/**
	 * Constructor that sets the socket and the number of milliseconds to wait 
	 * for a reply from the server in a world where socket timouts do not work.
	 * @param s Socket connected to the server
	 * @param timeout The number of milliseconds to wait
	 */
	public LouiseConnection(Socket s, int timeout) throws IOException
	{
		this(s);
    	// Set only after this(s) has already opened the streams and started the reading thread,
    	// and it overwrites the shared static value rather than a per-connection one.
    	s_timeout = timeout;
	}

	/**
	 * Set the inputstream and outputstream used to send and receive data
	 * @param in InputStream from the server
	 * @param out OutputStream to the server
	 */
	@Override
	public void open(InputStream in, OutputStream out)
	{
		super.open(in,out);
		// The streams must be set by super.open before the reading thread starts, because that
		// thread reads from them at once.
		startReadingThread(true);
	}

	@Override
	protected synchronized void writeToStream(final ObjValList regobj)
	{
		// Synchronized so that two requests written at the same moment cannot interleave their
		// text on the shared print stream.
		d_printout.println(regobj);
	}

	/**
	 * Construct an ObjVal object which can be send through the connection
	 * @param r Request
	 * @param id request ID response ID
	 */
	@SuppressWarnings("nls")
	@Override
	protected ObjValList buildRequest(Request r, int id)
	{
    	// Wire layout is a list of two items: a header holding id then command, followed by the
    	// request value.
    	ObjValList reqobj = new ObjValList();
        ObjValItem header = new ObjValItem();
        ObjValItem value = r.getValue();
        int command = r.getCommand();
        ObjValItem com = new ObjValItem();
		com.setUint(command);
		ObjValItem idobj = new ObjValItem();
		idobj.setUint(id);
		// The id must be added before the command; readMessageInternal reads a reply header in
		// that order, with id at index 0 and status at index 1.
		header.add(idobj);
		header.add(com);
		reqobj.add(header);
		// A Request.Null returns null from getValue, so the value added here can be null.
		reqobj.add(value);
        return (reqobj);
	}

	@SuppressWarnings("nls")
	@Override
	protected Request makeRequestFromMessage(ObjValItem message)
	{
		// Every incoming message becomes a GenericRequest; the message content is not read here.
		return new GenericRequest();
	}

	/**
	 * Thread used to interrupt message reading after a timeout
	 */ 
	static class ReadingMessage extends Thread
	{	
		Reading parentobj;
		public Condition completed;

		private final LouiseConnection connection;
		
		ReadingMessage(LouiseConnection connection)
		{
			this.connection = connection;
			parentobj = null;
			completed = new Condition(false);
		}
		
		@Override
		public void run()
		{
			/* Read one message, then signal completion */
			try
			{
				// This blocks in the parser until a whole message arrives; a caller waiting on the
				// thread cannot interrupt it.
				connection.readMessageInternal();
			}
			catch (ParseException e)
			{
				// A connection closed on purpose ends the read with an error that is not reported.
				if (connection.d_valid) {
					System.out.println("Parse exception");//$NON-NLS-1$
					e.printStackTrace();
				}
				connection.close();
			}
			catch (IOException e)
			{
				if (connection.d_valid) {
					System.out.println("IO exception");//$NON-NLS-1$
					e.printStackTrace();
				}
				connection.close();
			}
			// Set after either outcome, so a parse or IO failure also counts as completed and
			// causes no timeout reply.
			completed.set(true);
		}
	};
	
	/**
 	* Read one complete message At the moment this routine uses a timer
	*/
	void readMessage()
	{
		ReadingMessage th = new ReadingMessage(this);
		th.start();
		try
		{
			// Waits at most s_timeout ms. On expiry the reading thread keeps running, and the
			// timeout reply goes to d_lastid and not to the id of the message still being read.
			if (!th.completed.waitForTruth(s_timeout))
			{
				System.out.println("timeout");//$NON-NLS-1$
                handleReply(d_lastid, Reply.TIMEOUT, new ObjValItem());
			}
		}
		catch (InterruptedException ie)
		{
		}
	}

	/**
	 * Read one complete message This routine can not be interrupted without closing the socket
	 */
	void readMessageInternal() throws ParseException, IOException
	{
		// The header is a pair: the request id at index 0, then the reply status at index 1.
		Thread.yield();
		ObjValList raw = d_parser.ObjValList();
		ObjValItem header = raw.getObjValItem(0);
		int id = header.get(0).getInt();
		int status = header.get(1).getInt();
		ObjValItem value = raw.getObjValItem(1);
        handleReply(id, status, value);
	}

	/**
	 * Main function which can be used for testing
	 */
	@SuppressWarnings("nls")
	public static void main(String[] args)
	{
		try
		{
			// Arguments are host, port, user and password; fewer than four raises
			// ArrayIndexOutOfBoundsException, which the catch below prints.
			Socket s = new Socket(args[0], Integer.parseInt(args[1]));
			Connection con = new LouiseConnection(s);
			Request logon = new LogonRequest(args[2], args[3]);
			Request ping = new PingRequest();

			// The ping is sent both before and after logon, which shows the reply from each state.
			Reply rep = con.send(ping);
			System.out.println("status="+rep.getStatus());
			System.out.println("response="+rep.getValue());

			rep = con.send(logon);
			System.out.println("status="+rep.getStatus());
			System.out.println("response="+rep.getValue());

			rep = con.send(ping);
			System.out.println("status="+rep.getStatus());
			System.out.println("response="+rep.getValue());

			con.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
