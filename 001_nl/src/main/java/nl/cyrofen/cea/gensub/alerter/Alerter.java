package nl.cyrofen.cea.gensub.alerter;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import nl.cyrofen.cea.gensub.generating.model.EventAnalyzer;
import nl.cyrofen.cea.gensub.generating.model.EventInfo;
import nl.cyrofen.cea.logging.LogSink;
import nl.cyrofen.cea.logging.SimpleLogger;
import nl.cyrofen.util.IniProperties;

/**
 * Analyzes events and passes them on to the configured alert targets.
 */
public class Alerter implements EventAnalyzer {
	private String d_filename;

	/**
	 * Both constructors replace this with the local sink, so this value is only in effect during
	 * construction.
	 */
	private LogSink d_log = new SimpleLogger(System.out);

	private ArrayList d_targets = new ArrayList();

	private Map d_mechanisms = new HashMap();

	private boolean d_attentionAlertsOnly = true;

	/**
	 *
	 * @param filename -
	 *            file to read configuration from
	 */
	public Alerter(String filename) {
		this(filename, new SimpleLogger(System.out));
	}

	/**
	 *
	 * @param filename -
	 *            file to read configuration from
	 * @param log -
	 *            log to log messages in
	 */
	public Alerter(String filename, LogSink log) {
		// The local sink is set up from this package's identification properties in CrmCat.
		d_log = log.getLocalLogSink(CrmCat.getProperties());
		doAlert(filename);
	}

	/**
	 * read given filename and set up alerting
	 *
	 * @param filename -
	 *            to setup alerting with
	 */
	private void doAlert(String filename) {
		IniProperties alertProps = new IniProperties("Alert", Alerter.class, filename);

		if (alertProps == null) {
			d_log.error(this.getClass().getName() + ": Propertyfile not found");
		} else {
			d_filename = filename;
			// Every key in the Alert section is a target, and its value holds that target's level
			// rules.
			for (Enumeration e = alertProps.propertyNames(); e.hasMoreElements();) {
				String target = (String) e.nextElement();
				processAlertTarget(target, alertProps);
			}
			// Now find out how alerts should be logged
			alertProps = new IniProperties("Options", Alerter.class, filename);
			// Any value other than exactly "yes", including a missing key, turns this off, so
			// policy exceptions can also raise alerts.
			d_attentionAlertsOnly = "yes".equals(alertProps.getProperty("attentionalertsonly"));
		}
	}

	/**
	 *
	 * @param targetStr
	 *            defining the target
	 * @param alertProps
	 *            to read extra data from
	 */
	private void processAlertTarget(String targetStr, IniProperties alertProps) {
		boolean bAddTarget = true;
		String recipient = "";
		StringTokenizer st;
		String mechStr;

		// A key without a colon means SMTP, so "ops" becomes SMTP to "ops". "SNMP:mgr" gives
		// mechanism SNMP and recipient mgr. "SNMP:" gives an empty recipient, and any token after
		// a second colon is ignored.
		if (targetStr.indexOf(":") == -1) {
			mechStr = "SMTP";
			recipient = targetStr;
		} else {
			st = new StringTokenizer(targetStr, ":");
			mechStr = st.nextToken();
			if (st.hasMoreTokens())
				recipient = st.nextToken();
		}
		d_log.message("Setting up alert for " + mechStr + ":" + recipient);
		Mechanism mechanism;
		// Mechanisms are shared by name. The first target that uses one creates it from the
		// section of that name, and later targets reuse that instance.
		if (d_mechanisms.containsKey(mechStr)) {
			mechanism = (Mechanism) d_mechanisms.get(mechStr);
		} else {
			Properties props = new IniProperties(mechStr, Alerter.class, d_filename);
			mechanism = Mechanism.getNewInstance(props, d_log);
			if (mechanism == null) {
				d_log.error(this.getClass().getName() + ": Mechanism '" + mechStr + "' does not exist");
				bAddTarget = false;
			} else {
				mechanism.setName(mechStr);
				d_mechanisms.put(mechStr, mechanism);
				d_log.message("Mechanism " + mechanism + " added.");
			}
		}
		// Level rules are looked up with the full key, mechanism prefix included.
		String levelRules = alertProps.getProperty(targetStr);
		if (levelRules == null) {
			d_log.error(this.getClass().getName() + ": Target '" + targetStr + "' has no levelrules");
			bAddTarget = false;
		}
		if (bAddTarget) {
			Target target = new Target(mechanism, recipient, levelRules, d_log);
			d_targets.add(target);
			d_log.message("Target " + mechanism + ":" + recipient + " added.");
		}
	}

	/**
	 * Determine overall significance of event
	 *
	 * @param event
	 * @return event severity
	 */
	int determineAlertMeasure(EventInfo event) {
		// Attention severity always counts. Policy-exception significance counts only when
		// attentionalertsonly is off, and the higher of the two wins: attention 3 and significance
		// 5 give 5.
		int measure = 0;

		if (event.isAttentionCase()) {
			measure = event.getAttentionSeverity();
		}
		if (!d_attentionAlertsOnly && event.isPolicyException()) {
			int measure2 = event.getEvent().significance();
			if (measure2 > measure) {
				measure = measure2;
			}
		}

		// The value returned is whatever setAlertMeasure returns, and that decides whether targets
		// see the event.
		return event.setAlertMeasure(measure);
	}

	/**
	 * analyze given event.
	 *
	 * @param event
	 *            to be analyzed
	 */
	public void analyze(EventInfo event) {
		try {
			// An event whose measure is 0 or less reaches no target.
			if (determineAlertMeasure(event) > 0) {
				for (final Iterator i = d_targets.iterator(); i.hasNext();) {
					Target target = (Target) i.next();
					target.analyze(event);
				}
			}
		} catch (AlertException ae) {
			d_log.error("Null event cannot be analyzed");
		}
	}

	/**
	 * flush all remaining events.
	 *
	 * @param close
	 *            whether to close the logfiles
	 */
	public void flush(boolean close) {
		for (final Iterator i = d_targets.iterator(); i.hasNext();) {
			Target target = (Target) i.next();
			target.flush(close);
		}
	}
}
