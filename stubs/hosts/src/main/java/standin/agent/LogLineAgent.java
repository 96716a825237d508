/*
 * Stand-in for the agent that sends log lines to nl.cyrofen.cea.gensub.realtime.RealtimeMapper (not in
 * the repo): it speaks the external-adapter protocol through the project's own
 * ExternalAdapterConnection and sends each line of a file as a request with command 30001 and value
 * {(string) line[, (string) logtype]}, one at a time, waiting for each answer. It prints the peer's
 * INIT and each status, then ends, which closes the connection; it exits 0 when every line was
 * answered with status 0.
 * Like ExternalAdapterConnection's main, a connect string starting with "A" dials host:port, any
 * other letter listens on port of 127.0.0.1 (port 0 picks a free one) and serves the first peer.
 */
package standin.agent;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import nl.cyrofen.cea.chunk.ObjValItem;
import nl.cyrofen.cea.connection.ExternalAdapterConnection;
import nl.cyrofen.cea.connection.GenericRequest;
import nl.cyrofen.cea.connection.Reply;
import nl.cyrofen.cea.logging.SimpleLogger;

public class LogLineAgent {
    static final int LOGLINE = 30001;

    /** LogLineAgent "<A|S|I><name>:<host>:<port>[:<adapter>]" <file> <agentOid> [<logtype>] */
    public static void main(String[] args) throws Exception {
        String connectstring = args[0];
        Socket socket;
        if (connectstring.startsWith("A")) {
            socket = new Socket(ExternalAdapterConnection.getHostFrom(connectstring), ExternalAdapterConnection.getPortFrom(connectstring));
        } else {
            try (ServerSocket server = new ServerSocket(ExternalAdapterConnection.getPortFrom(connectstring), 1, InetAddress.getLoopbackAddress())) {
                System.out.println("agent listening on 127.0.0.1:" + server.getLocalPort());
                socket = server.accept();
            }
        }
        ExternalAdapterConnection conn = new ExternalAdapterConnection();
        conn.setLog(new SimpleLogger(System.out, true));
        conn.setAgent(ObjValItem.objIdCreate(args[2]));
        conn.setAdapter(ExternalAdapterConnection.getIdFrom(connectstring));
        conn.open(socket);
        int failed = 0;
        for (String line : Files.readAllLines(Paths.get(args[1]), StandardCharsets.ISO_8859_1)) {
            ObjValItem value = new ObjValItem();
            value.add(new ObjValItem(line));
            if (args.length > 3) value.add(new ObjValItem(args[3]));
            int status = conn.send(new GenericRequest(LOGLINE, value)).getStatus();
            System.out.println("status=" + status);
            if (status != Reply.OK) failed++;
        }
        conn.close();
        // ending the process closes the socket under the reading thread
        System.exit(failed == 0 ? 0 : 1);
    }
}
