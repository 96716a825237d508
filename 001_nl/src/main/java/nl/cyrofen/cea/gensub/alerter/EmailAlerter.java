/*
 * Sends alert batches by mail. init reads the required Host and From and an optional Reply-To from
 * the mechanism's properties. sendMultiple then opens a plain-text message, with buildSummary as
 * its subject and one line per event. Failures are logged and reported as false.
 */
package nl.cyrofen.cea.gensub.alerter;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;

import nl.cyrofen.cea.gensub.generating.model.EventInfo;
import nl.cyrofen.cea.logging.LogSink;
import nl.cyrofen.cea.util.email.EmailSocket;

/**
 * message alarm class for InSight. 
 */
class EmailAlerter extends SummarizeAlerter {
	private String d_host = "mailhost";

	private String d_from = "InSight@localhost";

	private String d_replyTo;

	public void init(Properties props, LogSink log) {
		try {
			super.init(props, log);
			// A missing or empty Host or From throws and skips the later reads, so those fields
			// keep their defaults and the error is only logged.
			d_host = getDefinedProperty(props, "Host");
			d_from = getDefinedProperty(props, "From");
			// An absent or empty Reply-To leaves this null.
			d_replyTo = getDefinedProperty(props, "Reply-To", null);
		} catch (AlertException ae) {
			d_log.error(this.getClass().getName() + ": " + ae);
		}
	}

	/**
	 * Send a collection of events to given recipients
	 * 
	 * @param recipients to send to
	 * @param events to send
	 * @param matchedRuleIds
	 */
	public boolean sendMultiple(String recipients, ArrayList events,
			Collection matchedRuleIds) {
		boolean succeeded = false;
		try {
			EmailSocket es = new EmailSocket(d_host);
			es.setLog(d_log);
			String subject = this.buildSummary(events, matchedRuleIds);
			PrintWriter pwMail = es.open(d_from, recipients, d_replyTo,
					subject, "text/plain");
			pwMail.println("Information about the events:");
			for (Iterator it = events.iterator(); it.hasNext();) {
				EventInfo event = (EventInfo) it.next();
				pwMail.println(event.toString());
			}
			es.close();
			// This is reached only after close returns without an IOException, so a failure at any
			// step, close included, yields false.
			succeeded = true;
		} catch (IOException ioe) {
			d_log.error(this.getClass().getName()
					+ ": email creation/open/close.");
			d_log.printStackTrace(ioe);
		}
		return succeeded;
	}
}
