package nl.cyrofen.cea.connection;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.louise.LouisePeer;

/** LouiseConnection's main against the Louise peer stand-in: ping, logon, ping. */
public class LouiseConnectionTest {

    private ServerSocket server;

    @Before
    public void startPeer() throws Exception {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread peer = new Thread(() -> {
            try {
                LouisePeer.serve(server, "admin", "secret");
            } catch (java.io.IOException closed) {
            }
        });
        peer.setDaemon(true);
        peer.start();
    }

    @After
    public void stopPeer() throws Exception {
        server.close();
    }

    private String statuses(String password) {
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            LouiseConnection.main(new String[] { "127.0.0.1", String.valueOf(server.getLocalPort()), "admin", password });
        } finally {
            System.setOut(stdout);
        }
        return out.toString().replaceAll("(?m)^response=.*\\R", "");
    }

    @Test
    public void pingLogonPing() {
        assertEquals(String.format("status=20%nstatus=0%nstatus=0%n"), statuses("secret"));
    }

    @Test
    public void wrongPasswordIsRefused() {
        assertEquals(String.format("status=20%nstatus=20%nstatus=20%n"), statuses("wrong"));
    }
}
