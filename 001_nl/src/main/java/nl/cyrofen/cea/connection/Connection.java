/*
 * Contract for a connection that sends requests and hands back a Reply to be filled in later, and
 * accepts incoming requests through registered listeners. OK and CLOSED are status codes carried
 * in its replies.
 */
package nl.cyrofen.cea.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import nl.cyrofen.cea.chunk.ObjValItem;
import nl.cyrofen.cea.logging.LogSink;

public interface Connection  {
	public static final int OK = 0;
	public static final int CLOSED=-30;
	
	Reply send(Request r) throws IOException;
	void open(Socket s) throws IOException;
	void open(InputStream in, OutputStream out);
	void close();
	void addRequestListener(RequestListener rl);
	void removeRequestListener(RequestListener rl);
	void setLog(LogSink log);
	void setAgent(ObjValItem agent);
	void setAdapter(ObjValItem adapter);
}
