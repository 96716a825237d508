/*
 * Builds interpreters directly from GML text and feeds them logon events. Listeners created with
 * GetListener count the events handed to them by Listen and send their own alarm events back
 * through the interpreter, where the Alarm state catches them by class name. In the first test no
 * alarm prints until the Bouncer singleton moves time past the period or finish runs the final
 * state. The second test checks that a window of only 5 ms moves forward between events.
 */
package nl.cyrofen.cea.gensub.matching.listeners;

import static org.junit.Assert.*;

import java.io.StringReader;
import java.util.Date;

import org.junit.After;
import org.junit.Test;

import nl.cyrofen.cea.gensub.matching.PlatformEvent;
import nl.cyrofen.cea.gensub.matching.interpreter.Interpreter;
import nl.cyrofen.cea.gensub.matching.parser.GMLParser;
import nl.cyrofen.cea.gensub.matching.syntax.RootNode;
import nl.cyrofen.cea.logging.StringLogger;

/** Listeners made and fed by GML: counters raise alarms, the aggregator merges them, the bouncer moves time. */
public class ListenersTest {

    /**
     * Listener events carry their class name as platformevent, which is how the Alarm state tells
     * counter alarms apart from logons.
     */
    static final String SUM = "nl.cyrofen.cea.gensub.matching.listeners.SumCounter";
    static final String DATA = "nl.cyrofen.cea.gensub.matching.listeners.DataCounter";

    /** Three failed logons per host within a minute, or three users tried on one host, raise an alarm. */
    static final String LOGONS_GML = String.join("\n",
        "once initial state Start",
        "  period := 60000",
        "  threshold := 3",
        "  equality := \"host\"",
        "  description := \"failed logons\"",
        "  failures := GetListener(\"SumCounter\")",
        "  data := \"user\"",
        "  description := \"users tried\"",
        "  users := GetListener(\"DataCounter\")",
        "  description := \"alarms\"",
        "  Remember(\"listeners\", \"aggregator\", GetListener(\"Aggregator\"))",
        "  MoveTo(Watching)",
        "endstate",
        "state Watching",
        "  trigger Watching.platformevent eq \"logon\" and Watching.result eq \"failed\"",
        "  Listen(failures, Watching)",
        "  Listen(users, Watching)",
        "endstate",
        "initial state Alarm",
        "  trigger Alarm.platformevent eq \"" + SUM + "\" or Alarm.platformevent eq \"" + DATA + "\"",
        "  Print(Alarm.description, \" on \", Alarm.host, \": \", Alarm.platformeventcount)",
        "  if Alarm.description ne \"alarms\" then",
        "    Listen(Recall(\"listeners\", \"aggregator\"), Alarm)",
        "  endif",
        "endstate",
        "once final state Done",
        "  StopListening(failures)",
        "  StopListening(users)",
        "endstate",
        "");

    @After
    public void clearBouncer() {
        // Bouncer is a singleton; clearing it keeps listeners from one test out of the next test's
        // bounce.
        Bouncer.getInstance().clear();
    }

    static Interpreter interpreter(String gml, StringLogger log) throws Exception {
        // The script is parsed straight from the string, so no GML file or platform ini is needed.
        RootNode root = new RootNode("listeners.gml");
        new GMLParser(new StringReader(gml)).TranslationUnit(root);
        Interpreter interpreter = new Interpreter(root);
        interpreter.setLogSink(log);
        return interpreter;
    }

    static PlatformEvent logon(long time, String host, String user, String result) {
        PlatformEvent pe = new PlatformEvent("logon", new Date(time), 1);
        pe.setProperty("host", host);
        pe.setProperty("user", user);
        pe.setProperty("result", result);
        return pe;
    }

    @Test
    public void countersRaiseAlarmsThatTheAggregatorMerges() throws Exception {
        StringLogger log = new StringLogger();
        Interpreter interpreter = interpreter(LOGONS_GML, log);
        // The ok logon fails the Watching trigger and is never counted; h1 gets three failures
        // from users a, b and c, and h2 only one.
        interpreter.addEvent(logon(0, "h1", "a", "ok"));
        interpreter.addEvent(logon(1000, "h1", "a", "failed"));
        interpreter.addEvent(logon(2000, "h1", "b", "failed"));
        interpreter.addEvent(logon(3000, "h1", "c", "failed"));
        interpreter.addEvent(logon(4000, "h2", "a", "failed"));
        // No alarm has printed yet, even though h1 has reached the threshold of 3.
        assertEquals("", log.toString());

        // Bouncing to 200000 passes the 60000 ms period: h1's 3 failures and 3 users each meet the
        // threshold, both alarms go to the aggregator, which reports 6, and h2's single failure
        // raises nothing.
        Bouncer.getInstance().bounce(new Date(200000));
        // Each listener prints the description assigned just before its GetListener call; the
        // aggregator's alarm carries alarms, so the if in Alarm does not hand it back to the
        // aggregator.
        assertEquals("print:failed logons on h1: 3\nprint:users tried on h1: 3\nprint:alarms on h1: 6\n", log.toString());

        log.reset();
        // Three h2 failures one second apart, all from user x.
        for (int i = 1; i <= 3; i++)
            interpreter.addEvent(logon(200000 + i * 1000, "h2", "x", "failed"));
        // finish runs Done, which stops both counters; only the failure count reports, since the
        // data counter saw a single user.
        interpreter.finish();
        assertEquals("print:failed logons on h2: 3\n", log.toString());
    }

    /**
     * The timeout turns a window that never moves on into a failure rather than a hang.
     */
    @Test(timeout = 10000)
    public void aPeriodUnderTenMillisecondsStillSlides() throws Exception {
        StringLogger log = new StringLogger();
        Interpreter interpreter = interpreter(String.join("\n",
            "once initial state Start",
            "  period := 5",
            "  threshold := 2",
            "  counter := GetListener(\"SumCounter\")",
            "  MoveTo(Watching)",
            "endstate",
            "state Watching",
            "  trigger Watching.platformevent eq \"logon\"",
            "  Listen(counter, Watching)",
            "endstate",
            "initial state Alarm",
            "  trigger Alarm.platformevent eq \"" + SUM + "\"",
            "  Print(Alarm.platformeventcount)",
            "endstate",
            ""), log);
        // The event at 0 stands alone; 100 and 102 fall within 5 ms and reach the threshold of 2,
        // and the expected output holds exactly one alarm with count 2.
        for (long time : new long[] {0, 100, 102, 104})
            interpreter.addEvent(logon(time, "h1", "a", "failed"));
        assertEquals("print:2\n", log.toString());
    }
}
