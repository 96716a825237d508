/*
 * Supplies connections, either bare or already logged on with given or implementation-chosen
 * credentials.
 */
package nl.cyrofen.cea.connection;

import java.io.IOException;

public interface  ConnectionFactory {
	Connection createConnection() throws IOException;
	Connection createOpenConnection(String name,String password) throws IOException;
	Connection createOpenConnection() throws IOException;
}
