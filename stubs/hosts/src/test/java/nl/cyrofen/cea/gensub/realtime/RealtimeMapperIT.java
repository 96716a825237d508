package nl.cyrofen.cea.gensub.realtime;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * RealtimeMapper and the agent stand-in as users start them from Server/run, on loopback: the agent
 * listens and sends the four lines of the unix sample log (three logins and a line the GSL drops),
 * the mapper dials it, maps each line into the GEM database RTGEM of a fresh stand-in database and
 * ends when the agent closes. An SMTP listener on 127.0.0.1:25 takes the alert.
 */
public class RealtimeMapperIT {
    static final String GEMDB = "RTGEM";

    static File tmp;
    static String agentOut;
    static String mapperLog;
    static final List<String> mail = new ArrayList<String>();

    static ProcessBuilder java(String... args) {
        List<String> command = new ArrayList<String>();
        command.add(System.getProperty("java.home") + "/bin/java");
        command.add("-cp");
        command.add("../lib/*");
        for (String arg : args)
            command.add(arg);
        ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true);
        pb.environment().put("STANDIN_DBDIR", new File(tmp, "db").getPath());
        return pb;
    }

    @BeforeClass
    public static void run() throws Exception {
        tmp = Files.createTempDirectory("realtime").toFile();
        new File(GEMDB).mkdir(); // the GEM database's folder, as GEM1 ships
        Process create = java("nl.cyrofen.cea.gem.SqlGenerator", "-DBS", "localdb2", "-INI", "../config/gem/gem.ini",
                "-DBO", "-CON", "DB2ADMIN/db2admin/" + GEMDB, "-CREATE").redirectOutput(new File(tmp, "create.out")).start();
        assertEquals(0, create.waitFor());

        final ServerSocket smtp = new ServerSocket(25, 5, InetAddress.getLoopbackAddress());
        Thread listener = new Thread(() -> {
            // Only one connection is ever accepted, unlike an SMTP server, which goes on serving
            // each client that connects; a second mail in the same run would find no listener.
            try (Socket s = smtp.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                PrintWriter out = new PrintWriter(s.getOutputStream(), true);
                out.print("220 localhost\r\n");
                out.flush();
                boolean data = false;
                // The session ends only on a line that is exactly "quit". Any other command line,
                // "QUIT" or an unknown verb included, gets "250 OK" here. An SMTP server differs
                // on both: it reads command verbs without regard to case, answers QUIT with 221
                // and refuses a command it does not know.
                for (String line; (line = in.readLine()) != null && !line.equals("quit");) {
                    synchronized (mail) {
                        mail.add(line);
                    }
                    if (data && !line.equals("."))
                        continue;
                    data = line.equals("DATA");
                    out.print(data ? "354 go on\r\n" : "250 OK\r\n");
                    out.flush();
                }
                out.print("221 bye\r\n");
                out.flush();
            } catch (Exception closed) {
            }
        });
        listener.setDaemon(true);
        listener.start();

        Process agent = java("standin.agent.LogLineAgent", "S agent:0:0", "unix.log", "12.1.8", "unix").start();
        BufferedReader agentIn = new BufferedReader(new InputStreamReader(agent.getInputStream()));
        Matcher port = Pattern.compile("agent listening on 127.0.0.1:(\\d+)").matcher(agentIn.readLine());
        assertTrue(port.matches());
        File log = new File(tmp, "rtmap.log");
        Process mapper = java("nl.cyrofen.cea.gensub.realtime.RealtimeMapper", "A rt:127.0.0.1:" + port.group(1) + ":1.2.4.31",
                log.getPath(), "12.1.9", "LOCALDB2", GEMDB, "DB2ADMIN", "+hidden+", "EPRISE")
                .redirectOutput(new File(tmp, "mapper.out")).start();
        boolean agentEnded = agent.waitFor(60, TimeUnit.SECONDS);
        boolean mapperEnded = mapper.waitFor(60, TimeUnit.SECONDS); // it ends when the agent has closed
        StringBuilder out = new StringBuilder();
        for (String line; agentEnded && (line = agentIn.readLine()) != null;)
            out.append(line).append('\n');
        agentOut = out.toString();
        agent.destroyForcibly();
        mapper.destroyForcibly();
        smtp.close();
        assertTrue(agentOut, agentEnded && mapperEnded);
        assertEquals(agentOut, 0, agent.exitValue());
        assertEquals(0, mapper.exitValue());
        listener.join(10000);
        mapperLog = new String(Files.readAllBytes(log.toPath()), "ISO-8859-1");
    }

    @AfterClass
    public static void cleanUp() throws Exception {
        System.clearProperty("standin.dbdir");
        try (Stream<java.nio.file.Path> files = Files.walk(new File(GEMDB).toPath())) {
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
        new File(GEMDB + ".props").delete();
    }

    static List<String> rows(String sql) throws Exception {
        System.setProperty("standin.dbdir", new File(tmp, "db").getPath());
        List<String> rows = new ArrayList<String>();
        try (Connection c = DriverManager.getConnection("jdbc:db2://localhost:50000/SECURITY", "DB2ADMIN", "db2admin");
             ResultSet rs = c.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                    row.append(i > 1 ? " | " : "").append(rs.getString(i));
                rows.add(row.toString());
            }
        }
        return rows;
    }

    @Test
    public void theLinesAreEventsWithTheirGroupsAndTheAttentionCaseIsMailed() throws Exception {
        assertEquals(agentOut, 4, agentOut.split("status=0\n", -1).length - 1);
        String g = GEMDB + ".";
        assertEquals("[2024-03-01 10:00:00 | 10.1.2.3 | Servers | root | Administrators | Logons | 0,"
                + " 2024-03-01 10:05:00 | 10.1.2.3 | Servers | bob | Other Sources | Logons | 1,"
                + " 2024-03-01 10:20:00 | 10.9.9.9 | Other Platforms | bob | Other Sources | Logons | 1]",
            rows("select e.eventtimestamp, p.platformname, pg.platformgroupname, s.logonname, sg.sourcegroupname,"
                + " eg.eventtypegroupname, e.notpolicy from " + g + "gem_event e"
                + " join " + g + "gem_platform p on p.platformix = e.platformix"
                + " join " + g + "gem_platformmember pm on pm.platformix = p.platformix"
                + " join " + g + "gem_platformgroup pg on pg.platformgroupix = pm.platformgroupix"
                + " join " + g + "gem_source s on s.sourceix = e.sourceix"
                + " join " + g + "gem_sourcemember sm on sm.sourceix = s.sourceix"
                + " join " + g + "gem_sourcegroup sg on sg.sourcegroupix = sm.sourcegroupix"
                + " join " + g + "gem_eventtypemember em on em.eventtypeix = e.eventtypeix"
                + " join " + g + "gem_eventtypegroup eg on eg.eventtypegroupix = em.eventtypegroupix"
                + " order by e.eventtimestamp").toString());
        assertEquals("[2024-03-01 10:20:00]", rows("select e.eventtimestamp from " + g + "gem_attention a join " + g
                + "gem_event e on e.eventix = a.eventix").toString());

        String text = String.join("\n", mail);
        assertTrue(text, mail.contains("RCPT TO:security@localhost"));
        assertTrue(text, text.contains("Severity: 5.\n"));
        assertTrue(text, mail.contains("Platform: 10.9.9.9 [Other Platforms:10]"));
        assertFalse(text, text.contains("10.1.2.3"));
    }

    @Test
    public void aLineTheGslDropsIsCountedNotStored() throws Exception {
        assertTrue(mapperLog, mapperLog.contains("is dropped by node \"sshd\"\n   line=(2024-03-01 10:21:00 10.9.9.9 sshd[104]: Connection closed by 10.1.2.9)"));
        assertEquals("[3]", rows("select count(*) from " + GEMDB + ".gem_event").toString());
    }

    /** Slip: GroupMapper is given the index of the newest grouping set, "0", not its name. */
    @Test
    public void theNewestGroupingSetIsChosenByIndex() throws Exception {
        assertFalse(mapperLog, mapperLog.contains("section property must be an integer"));
        assertEquals("[0 | newest]", rows("select a.value, b.value from " + GEMDB + ".gem_property a, " + GEMDB
                + ".gem_property b where a.name = 'section' and b.name = 'groupingUserSection'").toString());
    }

    /** Slip: agent and adapter are set before the connection opens, so INIT carries the adapter of the connect string. */
    @Test
    public void initCarriesTheAdapterOfTheConnectString() {
        assertTrue(agentOut, agentOut.contains("init:(objval)((objid) 1.2.4.31"));
    }
}
