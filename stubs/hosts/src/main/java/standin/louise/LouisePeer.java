/*
 * Stand-in for the agent that nl.cyrofen.cea.connection.LouiseConnection talks to (not in the repo):
 * a peer on the Louise text protocol, listening on loopback. Per connection it sends the "01\r\r"
 * greeting, skips the client's, then answers each request line
 * ((objval)((uint) id(uint) command)value) with ((objval)((uint) id(uint) status)value), echoing the
 * value except for a logon, which gets an empty value.
 * Before a logon every request is refused (PERM_DENIED); a logon (command 2010) with the user and
 * password the peer was started with answers OK and then every request answers OK; a logon with
 * other credentials is refused and leaves the client logged off.
 */
package standin.louise;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import nl.cyrofen.cea.chunk.ChunkParser;
import nl.cyrofen.cea.chunk.ObjValItem;
import nl.cyrofen.cea.chunk.ObjValList;
import nl.cyrofen.cea.chunk.ParseException;
import nl.cyrofen.cea.connection.Reply;

public class LouisePeer implements Runnable {
    static final int LOGIN = 2010;

    private final Socket d_socket;
    private final String d_user;
    private final String d_password;

    LouisePeer(Socket socket, String user, String password) {
        d_socket = socket;
        d_user = user;
        d_password = password;
    }

    /** LouisePeer port user password: serves clients on 127.0.0.1:port (0 picks a free port). */
    public static void main(String[] args) throws IOException {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("Louise peer listening on 127.0.0.1:" + server.getLocalPort());
        serve(server, args[1], args[2]);
    }

    /** Answers each client in its own thread until the server socket is closed. */
    public static void serve(ServerSocket server, String user, String password) throws IOException {
        while (true) {
            Thread t = new Thread(new LouisePeer(server.accept(), user, password));
            t.setDaemon(true);
            t.start();
        }
    }

    public void run() {
        try (Socket s = d_socket) {
            PrintStream out = new PrintStream(s.getOutputStream(), true);
            out.print("01\r\r");
            out.flush();
            DataInputStream in = new DataInputStream(s.getInputStream());
            in.readFully(new byte[4]);
            ChunkParser parser = new ChunkParser(in);
            boolean loggedOn = false;
            while (true) {
                ObjValList request = parser.ObjValList();
                ObjValItem header = request.getObjValItem(0);
                ObjValItem value = request.getObjValItem(1);
                boolean logon = header.get(1).getInt() == LOGIN;
                if (logon) {
                    loggedOn = d_user.equals(value.get(0).getString()) && d_password.equals(value.get(1).getString());
                }
                ObjValItem replyHeader = new ObjValItem();
                replyHeader.add(new ObjValItem(header.get(0).getInt(), false));
                replyHeader.add(new ObjValItem(loggedOn ? Reply.OK : Reply.PERM_DENIED, false));
                ObjValList reply = new ObjValList();
                reply.add(replyHeader);
                reply.add(logon ? new ObjValItem() : value);
                out.println(reply);
            }
        } catch (ParseException | IOException e) {
            // the client closed the connection
        }
    }
}
