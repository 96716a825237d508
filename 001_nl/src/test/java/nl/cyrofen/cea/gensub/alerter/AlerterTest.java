/*
 * Drives the Alerter through each delivery mechanism (mail, SNMP trap, serial SMS, web service and
 * custom command) and checks what arrives at a listener on the loopback interface or in a file.
 * Events come from one of two paths. The first is event(), which builds a fully grouped event and
 * marks it as Esa would. The second is the generating() chain, where Esa sits ahead of the alerter
 * in a MultiEventAnalyzer, so Esa marks each event before the alerter sees it. Each test writes
 * its own alert.ini and builds an Alerter on it. It then calls analyze, plus flush(true) where
 * alerts are batched, and polls the queue, trap list or file that the mechanism writes to.
 */
package nl.cyrofen.cea.gensub.alerter;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.Snmp;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import nl.cyrofen.cea.esa.Esa;
import nl.cyrofen.cea.gensub.database.BcpWriter;
import nl.cyrofen.cea.gensub.generating.GemEvents;
import nl.cyrofen.cea.gensub.generating.GeneratingImpl;
import nl.cyrofen.cea.gensub.generating.gemdbstate.GemDbStateService;
import nl.cyrofen.cea.gensub.generating.gemdbstate.MultiEventAnalyzer;
import nl.cyrofen.cea.gensub.generating.grouping.GroupingImpl;
import nl.cyrofen.cea.gensub.generating.model.EventAnalyzer;
import nl.cyrofen.cea.gensub.generating.model.EventInfo;
import nl.cyrofen.cea.gensub.generating.model.GensubIniPlatforms;
import nl.cyrofen.cea.gensub.generating.model.GemDimension;
import nl.cyrofen.cea.gensub.generating.model.GemGroup;
import nl.cyrofen.cea.gensub.generating.model.GemTable;
import nl.cyrofen.cea.gensub.generating.model.Reference;
import nl.cyrofen.cea.logging.StringLogger;
import nl.cyrofen.util.IniProperties;

/**
 * The alerter's jobs: events handed to the real Alerter as the generator hands them over (an
 * EventInfo of the finished event, after Esa has marked it; the mail job goes through GeneratingImpl
 * and Esa), sent by each mechanism to a listener or stand-in on this machine.
 */
public class AlerterTest {
    /**
     * A fresh folder for each test; ini() depends on this, since newFile fails when "alert.ini"
     * already exists.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * One logger for the whole class; its text is the failure message when an expected mail or
     * trap never arrives, so the test shows what the alerter logged.
     */
    final StringLogger log = new StringLogger();

    @After
    public void clearOutbox() {
        System.clearProperty("standin.sms.outbox");
    }

    /**
     * Class-wide counter behind ref(); it is pre-incremented, so indexes start at 1 and never
     * repeat across tests.
     */
    private static long s_index;

    /**
     * Gives the item the next unused index before wrapping it, so each Reference points at an item
     * that already has an index.
     */
    static Reference ref(GemTable item) {
        item.setIndex(++s_index);
        return new Reference(item);
    }

    /**
     * Adds the group to the dimension's own group list and returns the same dimension, so the call
     * can sit inside ref(...).
     */
    static GemDimension grouped(GemDimension dim, GemGroup group) {
        dim.getGroups().add(group);
        return dim;
    }

    /** An event as Esa leaves it: a policy exception, an attention case of this severity if above 0, the broken rules. */
    static EventInfo event(int severity, String... rules) {
        // One platform-type reference shared by the platform, target and origin dimensions.
        Reference unix = ref(new GemTable.PlatformType("unix"));
        // These groups come back in alerts as "[name:number]", e.g. the period as "[Office
        // hours:10]" and the platform as "[Servers:20]"; the trap and custom-file tests assert
        // those strings.
        GemTable.Event e = new GemTable.Event(new Date(1104537600000L),
                ref(grouped(new GemDimension.Period(new Date(1104537600000L), ref(new GemTable.TimeZone("CET", "CEST", 60, true))),
                        new GemGroup.Period("Office hours", 10))),
                ref(grouped(new GemDimension.Object(ref(new GemTable.ObjectType("file")), "/etc", "passwd"), new GemGroup.Object("Secrets", 40))),
                ref(grouped(new GemDimension.EventType("logon", "failed", ref(new GemTable.SuccessClass("Failure"))), new GemGroup.EventType("Logons", 20))),
                ref(grouped(new GemDimension.Source("jdoe", "John Doe"), new GemGroup.Source("Admins", 30))),
                ref(grouped(new GemDimension.Platform("host1", unix), new GemGroup.Platform("Servers", 20))),
                ref(new GemDimension.Target("host1", unix)),
                ref(new GemDimension.Origin("gw1", unix)),
                new Reference(1), 2);
        e.setDetails(new HashMap());
        // The event gets its index last, after every dimension, platform type and time zone it
        // refers to.
        ref(e);
        EventInfo info = new EventInfo(e);
        info.setPolicyException(true);
        // Severity 0 or less means a plain policy exception without an attention case, which
        // thresholds and attention-only settings filter out.
        info.setAttentionCase(severity > 0);
        info.setAttentionSeverity(severity);
        for (String rule : rules)
            info.addBrokenRuleId(rule);
        // Puts the severity into the event's own metadata as well, next to the value set on
        // EventInfo.
        e.setMetaData(severity, 1);
        return info;
    }

    /**
     * Joins the lines with "\n" into a UTF-8 file; only one call per test is possible because the
     * file name is fixed.
     */
    File ini(String... lines) throws Exception {
        File f = tmp.newFile("alert.ini");
        Files.write(f.toPath(), String.join("\n", lines).getBytes("UTF-8"));
        return f;
    }

    /** An SMTP listener on 127.0.0.1:25 that takes one mail per connection; each mail's lines go to the queue. */
    static class Smtp extends Thread {
        final ServerSocket server = new ServerSocket(25, 5, InetAddress.getLoopbackAddress());
        final BlockingQueue<List<String>> mails = new ArrayBlockingQueue<List<String>>(10);

        Smtp() throws Exception {
            // A daemon thread, so a thread still blocked in accept() does not keep the JVM alive.
            setDaemon(true);
            start();
        }

        public void run() {
            try {
                while (true) {
                    // Serves one connection at a time; the next accept waits until the previous
                    // mail has been queued.
                    Socket s = server.accept();
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    PrintWriter out = new PrintWriter(s.getOutputStream(), true);
                    List<String> mail = new ArrayList<String>();
                    out.print("220 localhost\r\n");
                    out.flush();
                    // While data is true the listener records body lines without replying. Trace:
                    // "DATA" gets 354 and sets data; body lines hit continue; "." clears data,
                    // falls through and gets 250 like any other command.
                    boolean data = false;
                    // Every received line, commands included, goes into the mail, which is why the
                    // tests look for whole lines such as "RCPT TO:...". The loop ends at end of
                    // stream or at a line that is exactly "quit".
                    for (String line; (line = in.readLine()) != null && !line.equals("quit");) {
                        mail.add(line);
                        if (data) {
                            data = !line.equals(".");
                            if (data)
                                continue;
                        }
                        data = line.equals("DATA");
                        out.print(data ? "354 go on\r\n" : "250 OK\r\n");
                        out.flush();
                    }
                    out.print("221 bye\r\n");
                    s.close();
                    mails.add(mail);
                }
            } catch (Exception closed) {
            }
        }
    }

    /** Events made through GeneratingImpl, analyzed by Esa and then the alerter, as SubMapper.blow sets them up. */
    GeneratingImpl generating(BcpWriter database, Alerter alerter) throws Exception {
        GensubIniPlatforms.setFilename("gensub.ini");
        File gemdb = GemEvents.gemdb(tmp.newFolder("gemdb"));
        GemDbStateService state = new GemDbStateService(tmp.newFolder("state").getPath());
        Esa esa = new Esa(gemdb + "/policy.pcy", gemdb + "/groups.sig", log, database, state);
        // The array order matters: the alerter reads the severity and broken rules that Esa has
        // just set on the event.
        state.setAnalyzer(new MultiEventAnalyzer(new EventAnalyzer[] {esa, alerter}));
        GeneratingImpl generating = new GeneratingImpl();
        generating.setState(state);
        generating.setDatabase(database);
        generating.setGrouping(GroupingImpl.newGrouper("unix", gemdb.getPath()));
        return generating;
    }

    @Test
    public void emailAlertReachesTheSmtpListener() throws Exception {
        Smtp smtp = new Smtp();
        try {
            // Threshold 3 with rule A1; "attentionalertsonly = yes" limits mails to attention
            // cases.
            Alerter alerter = new Alerter(ini("[Alert]", "SMTP:security@localhost = 3;rules:A1", "[Options]",
                    "attentionalertsonly = yes", "[SMTP]", "Host = 127.0.0.1", "From = alerter@localhost").getPath(), log);
            File bcp = tmp.newFolder("bcp");
            BcpWriter database = new BcpWriter(bcp + File.separator);
            database.init();
            GeneratingImpl g = generating(database, alerter);
            // a logon on a server: attention rule A1, severity 5
            GemEvents.event(g, "host1", "root", "Logon", new Date(60000), new HashMap());
            List<String> mail = smtp.mails.poll(5, TimeUnit.SECONDS);
            // With the log as the message, a missing mail shows what the alerter logged.
            assertNotNull(log.toString(), mail);
            assertTrue(mail.contains("MAIL FROM:alerter@localhost"));
            assertTrue(mail.contains("RCPT TO:security@localhost"));
            assertTrue(mail.contains("Subject:InSight Alert occurred. Severity: 5. Broken Attention Rule: A1."));
            // The source line reads "name (full name) [group:weight]".
            assertTrue(mail.toString(), mail.contains("Source: root (root) [Admins:10]"));
            // a policy exception that needs no attention
            GemEvents.event(g, "host2", "guest", "Logon", new Date(120000), new HashMap());
            alerter.flush(true);
            assertNull(smtp.mails.poll(100, TimeUnit.MILLISECONDS));
            database.finish();
            // Only the first event left a detail row: one 'sent-alert' row naming the mechanism
            // and recipient.
            assertEquals("1,'sent-alert','SMTP:security@localhost',", new String(
                    Files.readAllBytes(new File(bcp, "gem_eventdetail.bcp.mapping").toPath()), "UTF-8").trim());
        } finally {
            smtp.server.close();
            // Resets IniProperties' static file settings, which all tests in the JVM share.
            IniProperties.setFilenames(null);
            IniProperties.resetIniFile();
        }
    }

    @Test
    public void summarizingAlertSendsTheCollectedEventsInOneMail() throws Exception {
        Smtp smtp = new Smtp();
        try {
            Alerter alerter = new Alerter(ini("[Alert]", "SMTP:security@localhost = 3", "[SMTP]",
                    "Host = 127.0.0.1", "From = alerter@localhost", "Lifetimes = 9:10").getPath(), log);
            // Four events go in, but severity 2 is below threshold 3, so three are collected (4, 7
            // and 5). None are sent until the flush.
            alerter.analyze(event(4, "r1"));
            alerter.analyze(event(7, "r2"));
            alerter.analyze(event(2));
            alerter.analyze(event(5));
            assertNull(smtp.mails.poll(200, TimeUnit.MILLISECONDS));
            alerter.flush(true);
            List<String> mail = smtp.mails.poll(5, TimeUnit.SECONDS);
            assertNotNull(log.toString(), mail);
            // The subject counts the three collected events and reports the highest severity, 7.
            assertTrue(mail.toString(), mail.contains("Subject:3 InSight Alerts occurred. Maximum Severity: 7."));
            int events = 0;
            for (String line : mail)
                if (line.startsWith("Significance: "))
                    assertTrue(line, line.startsWith("Significance: " + new int[] {7, 5, 4}[events++]));
            assertEquals(3, events);
            // All three go in a single mail; no second one follows.
            assertNull(smtp.mails.poll(100, TimeUnit.MILLISECONDS));
        } finally {
            smtp.server.close();
        }
    }

    @Test
    public void snmpTrapReachesTheListener() throws Exception {
        // Binding to port 0 picks a free UDP port; the socket is closed so the manager can bind
        // that port.
        DatagramSocket free = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        int port = free.getLocalPort();
        free.close();
        final BlockingQueue<PDU> traps = new ArrayBlockingQueue<PDU>(10);
        Snmp manager = new Snmp(new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/" + port)));
        // Every received PDU is queued for the test to poll.
        manager.addCommandResponder(new CommandResponder() {
            public void processPdu(CommandResponderEvent e) {
                traps.add(e.getPDU());
            }
        });
        manager.listen();
        try {
            Alerter alerter = new Alerter(ini("[Alert]", "SNMP:manager = 3;rules:r1", "[SNMP]",
                    "Class = nl.cyrofen.cea.gensub.alerter.SNMPAlerter", "Address = 127.0.0.1", "Port = " + port).getPath(), log);
            alerter.analyze(event(5, "r1"));
            // The trap is held back until flush, like the summarizing mail.
            assertNull(traps.poll(100, TimeUnit.MILLISECONDS));
            alerter.flush(true);
            PDUv1 trap = (PDUv1) traps.poll(5, TimeUnit.SECONDS);
            assertNotNull(log.toString(), trap);
            assertEquals(new OID("1.3.6.1.4.1.9399.1.1.1"), trap.getEnterprise());
            assertEquals(6, trap.getGenericTrap());
            // Eighteen bindings; binding i carries OID base + (i+1) + ".0", e.g. index 17 gives
            // "...18.0".
            assertEquals(18, trap.size());
            String oid = "1.3.6.1.4.1.9399.1.1.1.";
            assertEquals(new OID(oid + "1.0"), trap.get(0).getOid());
            assertTrue(trap.get(0).getVariable().toString().startsWith("Event "));
            assertEquals("5", trap.get(1).getVariable().toString());
            // Matches the 2 passed last to the Event constructor in event().
            assertEquals("2", trap.get(2).getVariable().toString());
            assertEquals("[Office hours:10]", trap.get(4).getVariable().toString());
            assertEquals("failed", trap.get(5).getVariable().toString());
            assertEquals("host1", trap.get(9).getVariable().toString());
            assertEquals("[Servers:20]", trap.get(10).getVariable().toString());
            assertEquals("jdoe", trap.get(11).getVariable().toString());
            assertEquals(new OID(oid + "18.0"), trap.get(17).getOid());
            assertEquals("[r1]", trap.get(17).getVariable().toString());
        } finally {
            manager.close();
        }
    }

    @Test
    public void smsAlertReachesTheModem() throws Exception {
        File modem = new File(tmp.getRoot(), "modem");
        Alerter alerter = new Alerter(ini("[Alert]", "SMS:+31600000001 = 5", "[SMS]",
                "Class = nl.cyrofen.cea.gensub.alerter.SMSSerialAlerter", "Port = " + modem).getPath(), log);
        alerter.analyze(event(4));
        // Severity 4 is below threshold 5: no alert is sent and the file is never created.
        assertFalse(modem.exists());
        alerter.analyze(event(5, "r1"));
        List<String> sent = Files.readAllLines(modem.toPath(), java.nio.charset.StandardCharsets.ISO_8859_1);
        // SMS-SUBMIT to international 31600000001, GSM 7-bit, 49 septets:
        // "CeA Alerter: InSight Alert occurred. Severity: 5."
        String pdu = "01000B911306000000F1000031C37210146497E5F4B25C074ABAA7E9339A0E0AB2CB723AE83D1ED7E5F232D9059A96ED65799A9ED7816A2E";
        // Expected output: an empty line, AT+CMGS with the PDU's octet count (hex digits divided
        // by two, not counting the "00" sent in front), the PDU itself, then Ctrl-Z.
        assertEquals(java.util.Arrays.asList("", "AT+CMGS=" + pdu.length() / 2, "00" + pdu, "\u001a"), sent);
    }

    @Test
    public void webServiceAlertCallsTheService() throws Exception {
        File outbox = new File(tmp.getRoot(), "outbox");
        System.setProperty("standin.sms.outbox", outbox.getPath());
        Alerter alerter = new Alerter(ini("[Alert]", "SMSWEB:+31600000001 = 5", "[SMSWEB]",
                "Class = nl.cyrofen.cea.gensub.alerter.SMSSimplewireAlerter", "Server_name = localhost",
                "Subscriber_id = alerter", "Subscriber_password = secret").getPath(), log);
        // Severity 6 clears threshold 5, and the line is written without any flush call.
        alerter.analyze(event(6));
        assertEquals(java.util.Arrays.asList("localhost alerter to=+31600000001 from=InSight Alerter callback= "
                + "text=InSight Alert occurred. Severity: 6."), Files.readAllLines(outbox.toPath()));
    }

    @Test
    public void customAlertRunsTheCommandOnTheEventFile() throws Exception {
        File dir = tmp.newFolder("custom");
        Alerter alerter = new Alerter(ini("[Alert]", "CUSTOM:ops = 3", "[CUSTOM]", "Class = nl.cyrofen.cea.gensub.alerter.CustomAlerter",
                "Exec = cp <eventfile> " + dir + "/<recipient>.tsv").getPath(), log);
        alerter.analyze(event(5, "r1"));
        List<String> rows = Files.readAllLines(new File(dir, "ops.tsv").toPath());
        // One tab-separated header line and one row for the event.
        assertEquals(2, rows.size());
        assertTrue(rows.get(0).startsWith("EventSeverity\tEventCount\tWhen\tWhenGroups\t"));
        String[] row = rows.get(1).split("\t");
        // Columns used: 0 is the severity, 3 the period groups, 12 the source name, and 24 the
        // broken rules.
        assertEquals("5", row[0]);
        assertEquals("[Office hours:10]", row[3]);
        assertEquals("jdoe", row[12]);
        assertEquals("[r1]", row[24]);
    }
}
