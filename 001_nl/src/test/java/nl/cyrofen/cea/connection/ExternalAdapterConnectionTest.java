package nl.cyrofen.cea.connection;

import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import nl.cyrofen.cea.chunk.ObjValItem;

/** ExternalAdapterConnection mains on loopback: one listens, one dials; each answers ping on 6000. */
public class ExternalAdapterConnectionTest {

    private final File dir;
    private Process listener;
    private Process dialler;

    public ExternalAdapterConnectionTest() throws Exception {
        dir = Files.createTempDirectory("ea").toFile();
    }

    @After
    public void stop() {
        if (listener != null) listener.destroyForcibly();
        if (dialler != null) dialler.destroyForcibly();
    }

    private Process startMain(String connect, String log, String agent) throws Exception {
        // Uses the java binary of the running JVM, so the children run on the same runtime.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Standard error is merged into standard output, and both go to the log name plus ".out".
        return new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), ExternalAdapterConnection.class.getName(),
                connect, new File(dir, log).getPath(), agent).redirectErrorStream(true)
                .redirectOutput(new File(dir, log + ".out")).start();
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system choose a free port; the socket is closed before returning so that
        // the child can bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static Socket dial(int port) throws Exception {
        // Makes up to 101 attempts 100 ms apart, about ten seconds, while the listener is still
        // starting; after that the last ConnectException is rethrown.
        for (int i = 0; ; i++) {
            try {
                return new Socket("127.0.0.1", port);
            } catch (java.net.ConnectException e) {
                if (i == 100) throw e;
                Thread.sleep(100);
            }
        }
    }

    /** The log once it holds the peer's INIT, or null if the main ended first. */
    private String waitForInit(String log, Process main) throws Exception {
        File file = new File(dir, log);
        // Polls up to 200 times, every 100 ms, about twenty seconds in all, and also returns null
        // when that time runs out.
        for (int i = 0; i < 200; i++) {
            String text = file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
            if (text.contains("init:")) return text;
            if (!main.isAlive()) return null;
            Thread.sleep(100);
        }
        return null;
    }

    @Test
    public void listeningAndDiallingMainsExchangeInit() throws Exception {
        int port = freePort();
        listener = startMain("S ea:0:" + port, "ea1.log", "12.1.9");
        String log = null;
        // A dialler started before the listener binds ends without an INIT, so waitForInit returns
        // null and a new dialler is started, up to 50 times.
        for (int i = 0; log == null && i < 50; i++) { // until the listener is up
            dialler = startMain("A ea:127.0.0.1:" + port, "ea2.log", "12.1.8");
            log = waitForInit("ea2.log", dialler);
        }
        // The log serves as the assertion message, so a failure shows what was logged.
        assertTrue(log, log.contains("init:(objval)((objid) 1.2.4.30)"));
        assertTrue(waitForInit("ea1.log", listener).contains("init:(objval)((objid) 1.2.4.30)"));
    }

    @Test
    public void pingIsAnsweredAndAnUnknownCommandRefused() throws Exception {
        int port = freePort();
        listener = startMain("S ea:0:" + port, "ea1.log", "12.1.9");
        Socket socket = dial(port);
        ExternalAdapterConnection conn = new ExternalAdapterConnection(socket);
        try {
            Reply ping = conn.send(new PingRequest());
            assertEquals(Reply.OK, ping.getStatus());
            ObjValItem value = new ObjValItem();
            value.add(new ObjValItem("line"));
            // 4242 is not a command the listener knows; the test expects ILLEGAL_CMD, with the
            // sent value's first item, "line", in the reply.
            Reply unknown = conn.send(new GenericRequest(4242, value));
            assertEquals(Reply.ILLEGAL_CMD, unknown.getStatus());
            assertEquals("line", unknown.getValue().get(0).getString());
            assertNotNull(waitForInit("ea1.log", listener));
        } finally {
            conn.close();
            socket.close();
        }
        // waitFor returns true only if the child exited within ten seconds of the connection
        // closing.
        assertTrue(listener.waitFor(10, TimeUnit.SECONDS)); // it ends with the connection
    }

    @Test(timeout = 10000)
    public void aDroppedPeerFailsTheOutstandingReply() throws Exception {
        for (int kind = 0; kind < 2; kind++) {
            try (ServerSocket server = new ServerSocket(0)) {
                Thread peer = new Thread(() -> {
                    try (Socket s = server.accept()) {
                        InputStream in = s.getInputStream();
                        // After five bytes the try-with-resources closes the socket, so the peer
                        // is gone while the ping is still waiting for its reply.
                        for (int i = 0; i < 5; i++) { // the "01\r\r" greeting and the request's first byte
                            in.read();
                        }
                    } catch (Exception e) {
                    }
                });
                peer.start();
                Socket socket = new Socket("127.0.0.1", server.getLocalPort());
                // Both Connection implementations get the same dropped peer, and each one has to
                // report CLOSED in its reply rather than throw.
                Connection conn = kind == 0 ? new ExternalAdapterConnection(socket) : new LouiseConnection(socket);
                assertEquals(Connection.CLOSED, conn.send(new PingRequest()).getConnectionStatus());
            }
        }
    }
}
