/*
 * Base of the request/reply connections. send gives each request an increasing id, records its
 * Reply in d_outstanding and writes the message the subclass builds. A reading thread started by
 * the subclass loops on readMessage, completing replies by id through handleReply or dispatching
 * incoming requests to the listener registered for their command. open must run before
 * startReadingThread, because the thread reads d_in. close marks the connection invalid, closes
 * the streams and fails every pending Reply with CLOSED, which also ends the reading loop.
 */
package nl.cyrofen.cea.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import nl.cyrofen.cea.chunk.ChunkParser;
import nl.cyrofen.cea.chunk.ObjValItem;
import nl.cyrofen.cea.chunk.ObjValList;
import nl.cyrofen.cea.chunk.ParseException;
import nl.cyrofen.cea.logging.LogSink;
import nl.cyrofen.cea.logging.NullLogger;

public abstract class ConnectionImpl implements Connection {
	
	Thread d_readingt;
	InputStream d_in;
	PrintStream d_printout;
	OutputStream d_out;
	boolean d_valid = true; 
	int d_timeflag = 0;
	protected int d_lastid=0;
	/**
	 * Maps a request id (Integer) to the Reply awaiting it. Caller threads and the reading thread
	 * both touch it, so every access synchronizes on the map itself.
	 */
	Map d_outstanding = new HashMap();
	/**
	 * Next id handed out by getUniqueId; starts at 1 and grows by one per call.
	 */
	int d_id = 1;
	protected LogSink d_log =  new NullLogger();
	/**
	 * The subclass places these in every header it builds as the sending agent and adapter;
	 * setAgent and setAdapter replace them.
	 */
	protected ObjValItem d_agent = ObjValItem.objIdCreate("12.1.1");
	protected ObjValItem d_adapter = ObjValItem.objIdCreate("1.2.4.30");
	

	public void open(Socket s) throws IOException {
		open(s.getInputStream(), s.getOutputStream());
	}
	
	public void open(InputStream in, OutputStream out) {
		d_in = in;
		d_out = out;
		d_printout  = new PrintStream(d_out);
		// Writes a fixed four-character preamble; the reading thread correspondingly skips the
		// first four bytes of input.
		d_printout.print("01\r\r");
	}
	
	protected void startReadingThread(boolean isDaemon) {
		d_readingt = new Thread(new Reading());
		d_readingt.setDaemon(isDaemon);
		d_readingt.start();
	}
	
	protected synchronized int getUniqueId() {
		return d_id++;
	}  	
	
	protected synchronized void writeToStream(ObjValList regobj) throws IOException {
		d_timeflag=1;
		d_printout.println(regobj);
	}
	
	
	protected void addToOutStandingReplies(int id, Reply rep) {
		synchronized(d_outstanding) {
			d_outstanding.put(new Integer(id), rep);
		}	
	}
	
	protected abstract ObjValList buildRequest(Request r, int id);
	
	protected abstract Request makeRequestFromMessage(ObjValItem message);
	
	
	//Sends the request and returns the Reply that will receive the answer.
	//Throws an IOException if this connection has been closed
	//or writing to the remote host fails.
	//When a reply has been set
	//use getStatus() to obtain the status of the request.
	//use getValue() to obtain the returned value.
	public Reply send(Request r) throws IOException {
		if(!d_valid) throw new IOException("closed");
		int myid =  getUniqueId();
		d_lastid = myid;
		Reply rep = new Reply(myid, r);

		// A high-level request completes rep itself through this connection, so it is neither
		// registered in d_outstanding nor written here.
		if(r instanceof HighLevelRequest) {
			((HighLevelRequest)r).execute(this,rep);
		} else {
			// The reply is registered before writing, so an answer arriving quickly on the reading
			// thread finds it; otherwise handleReply would drop it.
			addToOutStandingReplies(myid, rep);
			writeToStream(buildRequest(r, myid));
		}	
		return rep;
	}
	
	public synchronized void close() {
		d_valid = false;
		if (d_printout != null) d_printout.close();
		try {
			if (d_in != null) d_in.close();
		} catch(IOException e) {
			e.printStackTrace();
		}
		// Every request still awaiting an answer is completed with CLOSED, so callers waiting on a
		// Reply are released rather than left hanging.
		synchronized(d_outstanding) {
			Collection outstanding = d_outstanding.values();
			for(Iterator i = outstanding.iterator();i.hasNext();) {
				Reply rep = (Reply)i.next();
				i.remove();
				rep.setError(Connection.CLOSED);
			}
		}	
	}
	
	 Collection listeners =  new HashSet();
	 Map commandtolistener = new HashMap(); 
	 ChunkParser d_parser;
	
	public void shutDown() {
		for(Iterator i = listeners.iterator();i.hasNext();) {
			RequestListener rl = (RequestListener) i.next();
			rl.shutDown();
		}
	}
	
	//register the request listener.
	//listener get callback when the request listener implements the commands
	public void addRequestListener(RequestListener rl) {
		listeners.add(rl);
		int commands[] = rl.getCommands();
		for(int i=0;i<commands.length;i++) {
			// A command already mapped to another listener is taken over by rl.
			commandtolistener.put(new Integer(commands[i]),rl);
		}	
	}
	
	public void removeRequestListener(RequestListener rl) {
		listeners.remove(rl);
		int commands[] = rl.getCommands();
		for(int i=0;i<commands.length;i++) {
			Object listener = commandtolistener.remove(new Integer(commands[i]));
			// Only commands still mapped to rl are unmapped; a command since taken over by another
			// listener is put back.
			if (listener!=rl)
				commandtolistener.put(new Integer(commands[i]), listener);	
		}	
	}
	
	
	protected RequestListener getRequestListener(int command) { 
		RequestListener rl = (RequestListener)commandtolistener.get(new Integer(command));
		if (rl!=null)
			return rl;
		// The fallback listener keeps handleRequest from ever dispatching to null.
		return RequestListener.NULL;
	}
	
	protected Reply handleRequest(int msgid, ObjValItem message) {
		Request request = makeRequestFromMessage(message);
		Reply reply = new Reply(msgid, request);
		getRequestListener(request.getCommand()).requestReceived(request,reply);
		return reply;
	}	
	
	void handleReply(int id, int status, ObjValItem value) {
		Reply reply;
		synchronized (d_outstanding) {
			reply =(Reply)d_outstanding.remove(new Integer(id));
		}
		// Ids not in the map, such as unknown ids or ones already failed by close, are ignored.
		if (reply != null) {
			reply.setReply(status, value);
		}
	}
	
	//hook for subclasses i could make this method return d_parser but that
	//causes ambiguities in subclasses,
	//because subclasses might not use a normal chunk parser.
	void initReader() throws ParseException, IOException {
		d_parser = new ChunkParser(d_in);
	}
	
	abstract void readMessage() throws ParseException ,IOException  ;
	
	class Reading implements Runnable {
		public synchronized void run() {
			try {
				// Matches the four-character preamble that open writes.
				d_in.skip(4); //skip the initial 4 bytes
				initReader();
				while(d_valid) {
					readMessage();
				}
			} catch(ParseException e) {
				e.printStackTrace();
			} catch(IOException e) {
				e.printStackTrace();
			}
			// Listeners are shut down here only when the loop ended through an exception while
			// still valid; when close had already cleared d_valid, this step is skipped.
			if(d_valid) shutDown();
			close();
		}		
	}
	
	public void setLog(LogSink log) {
		// The log actually used is a local sink derived from the given one using the CrmCat
		// properties.
		d_log = log.getLocalLogSink(CrmCat.getProperties());
	}
	
	public void setAgent(ObjValItem agent) {
		d_agent = agent;
	}
	
	public void setAdapter(ObjValItem adapter) {
		d_adapter = adapter;
	}
}
