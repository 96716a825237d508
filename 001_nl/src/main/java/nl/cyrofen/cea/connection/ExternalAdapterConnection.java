/*
 * Binary message connection. Each outgoing message is XDR-encoded after a size header holding the
 * byte length of the encoded message, and the reading thread started in open reads the same pair
 * back and branches on the type taken from the message trailer. Requests get a reply built from
 * the listener's Reply, replies complete the outstanding Reply by id, permission messages get a
 * fixed answer, and exit closes the connection and shuts down listeners. buildMessage defines the
 * layout whose positions readMessage and makeRequestFromMessage read back. main connects or
 * listens according to a connect string and serves ping requests.
 */
package nl.cyrofen.cea.connection;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.StringTokenizer;

import nl.cyrofen.cea.chunk.ObjValItem;
import nl.cyrofen.cea.chunk.ObjValList;
import nl.cyrofen.cea.chunk.XDRInputStream;
import nl.cyrofen.cea.chunk.XDROutputStream;
import nl.cyrofen.cea.logging.BinLogger;
import nl.cyrofen.cea.logging.CrmLogger;
import nl.cyrofen.cea.logging.LogSink;

public class ExternalAdapterConnection extends ConnectionImpl {
	/**
	 * Message type codes carried in the header and trailer of each message; readMessage switches
	 * on them.
	 */
	static final int MSG_REQUEST = 1;
	static final int MSG_REPLY = 2;
	static final int MSG_PERMISSION = 3;
	static final int MSG_INIT = 4;
	static final int MSG_EXIT = 5;
	
	/**
	 * Indexed by type code; entry 0 has no matching MSG constant.
	 */
	static final String MSG_TYPES[] = {"ERROR","REQUEST", "REPLY", "PERMISSION", "INIT", "EXIT"};
	
	/**
	 * The same type codes as items, for the hand-built init and permission lists.
	 */
	static final ObjValItem OMSG_REQUEST = new ObjValItem(1,false);
	static final ObjValItem OMSG_REPLY = new ObjValItem(2,false);
	static final ObjValItem OMSG_PERMISSION = new ObjValItem(3,false);
	static final ObjValItem OMSG_INIT = new ObjValItem(4,false);
	static final ObjValItem OMSG_EXIT = new ObjValItem(5,false);
	
	//use these streams to do low level operation to the outside world
	//do not use the Streams of the superclass
	//because parts or all of the wire format might have been already read/buffered in the 
	//reader/writer
	//can be null if still no stream has been opened.
	XDRInputStream d_xdrin;
	XDROutputStream d_xdrout;
	
	
	
	public ExternalAdapterConnection() {
				
	}
	
	public ExternalAdapterConnection(Socket s) throws IOException {
		this();
		open(s.getInputStream(), s.getOutputStream());
	}
	
	public void open(InputStream in, OutputStream out) {
		super.open(in, out);
		d_xdrin = new XDRInputStream(new BufferedInputStream(d_in));
		d_xdrout = new XDROutputStream(new BufferedOutputStream(d_out));
		// Non-daemon, so the reading thread keeps the JVM running after main returns.
		startReadingThread(false);
	}
	
	/**
	 * Scratch objects reused for every write; only writeToStream touches them, and it is
	 * synchronized.
	 */
	ObjValItem d_sizeheader= new ObjValItem();
	ObjValItem d_message = new ObjValItem();
	ByteArrayOutputStream d_bytebuffer = new ByteArrayOutputStream();
	XDROutputStream d_xdroutbuffer = new XDROutputStream(d_bytebuffer);
	
	/**
	 * Synchronized because callers of send and the reading thread, which writes replies and
	 * permissions, share the scratch buffers and the output stream.
	 */
	protected synchronized void writeToStream(ObjValList regobj) throws IOException {
		d_message.addAll(regobj);
		d_bytebuffer.reset();
		// The message is first encoded into memory only to measure it: if its encoding is 120
		// bytes, the size header written next holds 120.
		d_message.writeObject(d_xdroutbuffer);
		d_sizeheader.add(new ObjValItem(d_bytebuffer.size(),false));
		d_sizeheader.writeObject(d_xdrout);
		d_message.writeObject(d_xdrout);
		d_xdrout.flush();
		//because the Objvallist will later be used in another ObjValIterm
		//reset the buffer.
		//not still setting the length to 0, results in a memory leak
		//because details cannot be garbage collected while still 
		//referenced.
		d_bytebuffer.reset();
		d_sizeheader.clear();
		d_message.clear();
	}
	
	private static final ObjValItem DEFAULT_OWNER = ObjValItem.objIdCreate("0.0.0");
	
	/**
	 * Uses the all-zero default owner, as for replies.
	 */
	private ObjValList buildMessage(int type, int command, int id, ObjValItem value,  ObjValItem destAgent,  ObjValItem destAdapter) {
		return buildMessage(type, command, id, value,destAgent, destAdapter, DEFAULT_OWNER); 
	}
	
	
	private ObjValList buildMessage(int type, int command, int id, ObjValItem value,  ObjValItem destAgent,  ObjValItem destAdapter, ObjValItem owner) {
		ObjValList result = new ObjValList();
		// Header order: type, subheader (1, command, owner), id, own agent, own adapter,
		// destination agent, destination adapter, three zero times, then 4 and 1.
		ObjValItem header = new ObjValItem();
		
		//PDU HEADER
		header.add(new ObjValItem(type,false));
	
		//MESSAGE HEADER
		//message details and mesage-id
		ObjValItem subheader = new ObjValItem();
		subheader.add(ObjValItem.UNSIGNEDONE); //message nr
		subheader.add(new ObjValItem(command,false)); //command
		subheader.add(owner); //owner
		
		header.add(subheader);
		header.add(new ObjValItem(id,false));
	
	
		
		//fill source/destination ids 
		header.add(d_agent);
		header.add(d_adapter);
		
		//info about wrrequest/name of destination agent? -- remark, duplicate	
		header.add(destAgent);
		header.add(destAdapter);
	
		ObjValItem dummytime = new ObjValItem();
		dummytime.setTime("0.0");
		
		//unknown fields
		header.add(dummytime);
		header.add(dummytime);
		//respone time field, apparently not used in our implementation
		header.add(dummytime);
	
		//no flags, nor assistbus info or extendinfo
		header.add(new ObjValItem(4,false));
		header.add(ObjValItem.UNSIGNEDONE);
		
	    // Result layout: a leading 1, the header, the value, and a trailer of type then id;
	    // readers depend on these positions.
	    result.add(new ObjValItem(1,false));
		//add header and argument value
		result.add(header);
		result.add(value);
		//the trailer tells more what message it is.
		result.add(new ObjValItem(type,false));
		result.add(new ObjValItem(id,false));
		return result;
	}
	
	
	//used to write a request over the connection
	protected ObjValList buildRequest(Request r, int id) {
		return buildMessage(MSG_REQUEST, r.getCommand(),id, r.getValue(),r.getDestinationAgent(),r.getDestinationAdapter(),r.getOwner());
	}
	
	/**
	 * If waiting for the status or value is interrupted, the reply goes out with status 0 or an
	 * empty value.
	 */
	ObjValList buildReply(Reply rep, int id) {
		int status = 0;
		try {
			status = rep.getStatus();
		} catch(InterruptedException ex) {
			//keep the default status
		}
		ObjValItem value = new ObjValItem();
		try {
			value = rep.getValue();
		} catch(InterruptedException ex) {
			//keep the empty value
		}
		// The destination comes from the incoming request, which makeRequestFromMessage addressed
		// back to the sender.
		return buildMessage(MSG_REPLY,status,id, value,rep.getRequest().getDestinationAgent(),rep.getRequest().getDestinationAdapter());		
	}
		
	@Override
	void initReader() throws IOException {
		ObjValItem init = new ObjValItem();
		init.add(d_adapter);
		init.add(OMSG_INIT);
		init.add(ObjValItem.UNSIGNEDZERO);
		writeToStream((ObjValList)init.getValue());
	}
	
	void handleInit(ObjValItem message) {
		d_log.message("init:"+message);
	} 
	
	void handleExit(ObjValItem message) {
		d_log.message("exit:"+message);
		close();
		shutDown();
	}
	
	/**
	 * Every permission message gets the same fixed content; only the sender's agent from the
	 * header and the message id in the trailer vary.
	 */
	void handlePermission(int msgid, ObjValItem message) throws IOException {
		//se,... wat te antwoorden.
		ObjValItem permission =  new ObjValItem();
		
		
		permission.add(ObjValItem.objIdCreate("0"));
		
		ObjValItem objvalname = new ObjValItem();
		
		objvalname.add(new ObjValItem("test"));
		
		permission.add(objvalname);
		
		permission.add(ObjValItem.UNSIGNEDONE);
		permission.add(ObjValItem.UNSIGNEDZERO);
		
		// Header position 3 is where buildMessage places the sender's own agent.
		ObjValItem sourceagent = message.get(1).get(3);
		permission.add(sourceagent);
		permission.add(OMSG_PERMISSION);
		permission.add(new ObjValItem(msgid,false));
		writeToStream(((ObjValList)permission.getValue()));
	}
	
	protected Request makeRequestFromMessage(ObjValItem message) {
		// Position 1 is the header and 2 the value; header.get(1).get(1) is the command slot of
		// the subheader. Header positions 3 and 4 hold the sender's agent and adapter, so the new
		// request is addressed back to the sender.
		int command = message.get(1).get(1).get(1).getInt();
		ObjValItem value =message.get(2);
		GenericRequest newrequest = new GenericRequest(command,value);
		ObjValItem agent = message.get(1).get(3);
		newrequest.setDestinationAgent(agent);
		ObjValItem adapter  = message.get(1).get(4);
		newrequest.setDestinationAdapter(adapter);	
		return newrequest;
	}
	
	@Override
	void readMessage() throws IOException {
		ObjValItem message = new ObjValItem();
		ObjValItem sizeheader = new ObjValItem();
		sizeheader.readObject(d_xdrin);
		message.readObject(d_xdrin);
		// Two successive shrink() calls yield msgid and then msgtype. buildMessage ends each
		// message with type followed by id, and the init and permission lists likewise end with
		// type then id.
		int msgid = message.shrink().getInt();					
		int msgtype = message.shrink().getInt();
		switch(msgtype) {
		case MSG_REQUEST:
			Reply reply = handleRequest(msgid, message);
			// The reply is written from the reading thread, so no further message is read until it
			// has been sent.
			writeToStream(buildReply(reply,msgid));
			break;
		case MSG_REPLY:
			ObjValItem value =message.get(2);
			// buildReply stores the status in the command slot, so it is read back from that same
			// position.
			int status = message.get(1).get(1).get(1).getInt();
			handleReply(msgid,status,value);
			break;
		case MSG_PERMISSION:
			handlePermission(msgid,message);
			break;			
		case MSG_INIT:
			handleInit(message);
			break;
		case MSG_EXIT:
			handleExit(message);
			break;
		// Unknown types are ignored and the loop continues.
		default:
			break;
		}
	}
	
	void closeReader() {
		
	}
	
	/**
	 * Connect strings have the form name:host:port with an optional fourth id part, e.g.
	 * "A:localhost:5000" gives 5000. Fewer than three parts throws NoSuchElementException, and a
	 * non-numeric port throws NumberFormatException.
	 */
	public static int getPortFrom(String connectstring) {
		StringTokenizer st = new StringTokenizer(connectstring,":");
		st.nextToken();
		st.nextToken();
		String portstring = st.nextToken();
		return Integer.parseInt(portstring);		
	}
	
	public static String getHostFrom(String connectstring) {
 		// The host is the text between the first two colons, so "A:localhost:5000" gives
 		// "localhost"; fewer than two colons falls back to the loopback address.
 		int startindex = connectstring.indexOf(":");
 		int stopindex = connectstring.indexOf(":",startindex+1);
 		if((startindex == -1) || (stopindex == -1)) return "127.0.0.1";
 		return connectstring.substring(startindex+1, stopindex);
	}
	
	public static ObjValItem getIdFrom(String connectstring) { 
		StringTokenizer st = new StringTokenizer(connectstring,":");
		st.nextToken(); //name
		st.nextToken(); //host
		st.nextToken(); //port
		String idstring = "1.2.4.30"; //default id
		if (st.hasMoreTokens()) idstring = st.nextToken();
		return ObjValItem.objIdCreate(idstring);
	}
	
	
	/**
	 * Expects the arguments connect string, log file name and agent id, in that order.
	 */
	public static void main(String args[]) {
		try {
			String connectstring = args[0];
			String logfilename=args[1];
			String agentid = args[2];
			Socket socket=null;
			// A connect string starting with "A" makes this side connect out; any other makes it
			// listen on the port and serve the first client it accepts.
			if (connectstring.startsWith("A")) {
				socket = new Socket(getHostFrom(connectstring),getPortFrom(connectstring));
			} else  {
				ServerSocket server = new ServerSocket(getPortFrom(connectstring));
				socket  = server.accept();
			}
			
			Connection conn =  new ExternalAdapterConnection();
			// The listener and log are set before open, because open starts the reading thread
			// that uses them.
			conn.addRequestListener(new PingRequestListener(6000));
			LogSink log = new CrmLogger(new BinLogger(new File(logfilename),1000,10),CrmCat.getProperties());
			conn.setLog(log);
			conn.open(socket);	
			conn.setAgent(ObjValItem.objIdCreate(agentid));
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
}
