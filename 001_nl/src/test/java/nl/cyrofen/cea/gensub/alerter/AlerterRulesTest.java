/*
 * Drives Alerter, Target and Mechanism with events built by AlerterTest.event and reads what was
 * sent from the outbox file named by the standin.sms.outbox property. Alerter is built from a
 * generated alert.ini with one SMSWEB target; Target gets its Mechanism from web, which fills the
 * SMSSimplewireAlerter properties and lets a test override any of them. Each sent line is cut to
 * the part after "text=", so the assertions compare only the alert texts.
 */
package nl.cyrofen.cea.gensub.alerter;

import static nl.cyrofen.cea.gensub.alerter.AlerterTest.event;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nl.cyrofen.cea.gensub.generating.model.EventInfo;
import nl.cyrofen.cea.logging.StringLogger;

/**
 * The alerter's rules: which events alert, the targets' thresholds and rules, the mechanisms'
 * lifetimes and retries. Sent messages are read from the SMS web service stand-in's outbox.
 */
public class AlerterRulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * One logger per test; tests read its text to check errors and retries.
     */
    final StringLogger log = new StringLogger();

    File outbox;

    @Before
    public void outbox() throws Exception {
        // The file exists only once something was sent, which sent relies on.
        outbox = new File(tmp.getRoot(), "outbox");
        System.setProperty("standin.sms.outbox", outbox.getPath());
    }

    @After
    public void clearOutbox() {
        // Cleared so that later tests do not write to this outbox.
        System.clearProperty("standin.sms.outbox");
    }

    /** The texts sent so far. */
    List<String> sent() throws Exception {
        // No outbox file means nothing was sent, so an empty list is returned instead of an
        // exception.
        if (!outbox.exists())
            return Collections.emptyList();
        List<String> texts = Files.readAllLines(outbox.toPath());
        for (int i = 0; i < texts.size(); i++)
            texts.set(i, texts.get(i).substring(texts.get(i).indexOf("text=") + 5));
        return texts;
    }

    Mechanism web(String... settings) {
        Properties p = new Properties();
        p.setProperty("Class", "nl.cyrofen.cea.gensub.alerter.SMSSimplewireAlerter");
        p.setProperty("Server_name", "localhost");
        p.setProperty("Subscriber_id", "alerter");
        p.setProperty("Subscriber_password", "secret");
        // Settings are name/value pairs applied after the defaults, so web("Subscriber_password",
        // "") replaces the default password; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < settings.length; i += 2)
            p.setProperty(settings[i], settings[i + 1]);
        // Errors while building the mechanism are written to log, as
        // failedSendsAreRetriedThenDropped checks.
        return Mechanism.getNewInstance(p, log);
    }

    /** An event with the alert measure the Alerter gives it. */
    static EventInfo measured(int severity, String... rules) {
        // The measure equals the severity, so measured(5) reaches a Target with measure 5 without
        // passing through Alerter.
        EventInfo info = event(severity, rules);
        info.setAlertMeasure(severity);
        return info;
    }

    Alerter alerter(String options) throws Exception {
        File ini = tmp.newFile("alert.ini");
        // One SMSWEB target at threshold 1 plus the option line of the test.
        Files.write(ini.toPath(), Arrays.asList("[Alert]", "SMSWEB:+31600000001 = 1", "[Options]", options, "[SMSWEB]",
                "Class = nl.cyrofen.cea.gensub.alerter.SMSSimplewireAlerter", "Server_name = localhost",
                "Subscriber_id = alerter", "Subscriber_password = secret"));
        return new Alerter(ini.getPath(), log);
    }

    @Test
    public void onlyAttentionCasesAlertWhenAttentionAlertsOnly() throws Exception {
        Alerter alerter = alerter("attentionalertsonly = yes");
        EventInfo exception = event(0);
        exception.getEvent().setMetaData(6, 1);
        alerter.analyze(exception);
        // Under attentionalertsonly = yes this event keeps measure 0, and only the second event,
        // severity 2, is sent.
        assertEquals(0, exception.getAlertMeasure());
        alerter.analyze(event(2));
        assertEquals(Arrays.asList("InSight Alert occurred. Severity: 2."), sent());
    }

    @Test
    public void policyExceptionsAlertWithTheirSignificanceOtherwise() throws Exception {
        Alerter alerter = alerter("attentionalertsonly = no");
        EventInfo exception = event(0);
        exception.getEvent().setMetaData(6, 1);
        alerter.analyze(exception);
        EventInfo allowed = event(0);
        allowed.setPolicyException(false);
        allowed.getEvent().setMetaData(6, 0);
        alerter.analyze(allowed);
        EventInfo attention = event(3);
        attention.getEvent().setMetaData(8, 1);
        alerter.analyze(attention);
        // The first and third events are sent, with severities 6 and 8, while the allowed event
        // sends nothing.
        assertEquals(Arrays.asList("InSight Alert occurred. Severity: 6.", "InSight Alert occurred. Severity: 8."), sent());
    }

    @Test
    public void severityThreshold() throws Exception {
        // Threshold 5: severity 4 is not sent, 5 and 9 are.
        Target target = new Target(web(), "+31600000001", "5", log);
        target.analyze(measured(4));
        target.analyze(measured(5));
        target.analyze(measured(9));
        assertEquals(Arrays.asList("InSight Alert occurred. Severity: 5.", "InSight Alert occurred. Severity: 9."), sent());
    }

    @Test
    public void brokenRulesOfTheTargetAlertBelowItsThreshold() throws Exception {
        // Threshold 9 with rules r2 and r3: severity 8 breaking only r1 is dropped, severity 2
        // breaking r2 is sent naming r2, and the event breaking r2 that is no attention case sends
        // nothing.
        Target target = new Target(web(), "+31600000001", "Severity:9;rules:r2,r3", log);
        target.analyze(measured(8, "r1"));
        target.analyze(measured(2, "r1", "r2"));
        EventInfo policy = measured(4, "r2");
        policy.setAttentionCase(false);
        target.analyze(policy);
        assertEquals(Arrays.asList("InSight Alert occurred. Severity: 2. Broken Attention Rule: r2."), sent());
    }

    @Test
    public void eventsWaitTheirLifetimeAndGoOutTogether() throws Exception {
        // With Lifetimes 3:10;6:0, severity 1 waits 10 while 4 and 7 get 0; SNMPAlerter without
        // settings gives 1 for severity 7.
        Mechanism mechanism = web("Lifetimes", "3:10;6:0");
        assertEquals(10, mechanism.lookupLifetime(1));
        assertEquals(0, mechanism.lookupLifetime(4));
        assertEquals(0, mechanism.lookupLifetime(7));
        assertEquals(1, new SNMPAlerter().lookupLifetime(7));
        Target target = new Target(mechanism, "+31600000001", "1", log, 20);
        target.analyze(measured(2));
        target.analyze(measured(3));
        // Severities 2 and 3 wait their lifetime of 10; severity 5 has lifetime 0 and sends at
        // once, taking the two waiting events along in one message of three with maximum 5.
        assertEquals(0, sent().size());
        target.analyze(measured(5));
        assertEquals(Arrays.asList("3 InSight Alerts occurred. Maximum Severity: 5."), sent());
        target.analyze(measured(1));
        // Severity 1 waits again; this polls up to 100 times every 20 ms, about two seconds, until
        // a second text appears.
        for (int i = 0; i < 100 && sent().size() < 2; i++)
            Thread.sleep(20);
        assertEquals("InSight Alert occurred. Severity: 1.", sent().get(1));
    }

    @Test
    public void lifetimesBeyondAnIntOfMillisecondsStillSchedule() throws Exception {
        // A lifetime of 40000 times 60000 ms is 2,400,000,000 ms, past Integer.MAX_VALUE of
        // 2,147,483,647, so the next send time must still lie that far ahead and nothing is sent
        // yet.
        Target target = new Target(web("Lifetimes", "9:40000"), "+31600000001", "1", log);
        long now = System.currentTimeMillis();
        target.analyze(measured(5));
        assertTrue(target.testGetNextSendTime() >= now + 40000L * 60000);
        assertEquals(0, sent().size());
    }

    @Test
    public void failedSendsAreRetriedThenDropped() throws Exception {
        // The empty password is logged as a missing key; Retries 1 allows two attempts, and the
        // long RetryDelay leaves the retry to flush(false) in this test.
        Mechanism mechanism = web("Subscriber_password", "", "Retries", "1", "RetryDelay", "40000");
        assertTrue(log.toString(), log.toString().contains("Key 'Subscriber_password' does not exist"));
        Target target = new Target(mechanism, "+31600000001", "1", log);
        // The first attempt fails and logs the provider's error, but the send is not yet given up.
        target.analyze(measured(5));
        assertTrue(log.toString(), log.toString().contains("Error desc: Subscriber id or password missing"));
        assertFalse(log.toString().contains("send failed"));
        // flush makes the second attempt and drops the message; a second flush finds nothing left
        // and logs nothing.
        target.flush(false);
        assertTrue(log.toString(), log.toString().contains("send failed after 2 attempt(s)."));
        log.reset();
        target.flush(false);
        assertEquals("", log.toString());
    }

    @Test
    public void aModemOnAMissingPortIsNotSent() throws Exception {
        Properties p = new Properties();
        p.setProperty("Class", "nl.cyrofen.cea.gensub.alerter.SMSSerialAlerter");
        // The port lies in a folder that does not exist, so opening it throws "No such port" and
        // the send is given up after one attempt.
        p.setProperty("Port", new File(tmp.getRoot(), "none/modem").getPath());
        Target target = new Target(Mechanism.getNewInstance(p, log), "+31600000001", "1", log);
        target.analyze(measured(5));
        assertTrue(log.toString(), log.toString().contains("IOException: No such port"));
        assertTrue(log.toString().contains("send failed after 1 attempt(s)."));
    }
}
