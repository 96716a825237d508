/*
 * Opens a socket to a fixed host and port for each new connection. The credential variant then
 * sends a LogonRequest on that connection and returns it only when the reply status is OK,
 * otherwise null. Subclasses decide how the no-argument open connection is obtained.
 */
package nl.cyrofen.cea.connection;

import java.io.IOException;
import java.net.Socket;

public abstract class ConnectionFactoryImpl implements ConnectionFactory {
	protected final String d_host;
	protected final int d_port;
	
	public ConnectionFactoryImpl(String host,int port) {
		d_host=host;
		d_port=port;
	}
	
	public Connection createConnection() throws IOException {
		Socket s = new Socket(d_host,d_port);
		return new LouiseConnection(s);
	}
	

	public Connection createOpenConnection(String name,String password) throws IOException {
		Connection newcon = createConnection();
		try {
			Reply rep = newcon.send(new LogonRequest(name,password));
			if (rep.getStatus()==Connection.OK) {
				return newcon;
			} else {
				newcon.close();
				return null;
			}
		} catch (InterruptedException e) {
			return null;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			return null;
		}
		
	}
	
	public abstract Connection createOpenConnection() throws IOException;
}
