package nl.cyrofen.cea.gensub.alerter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import nl.cyrofen.cea.gensub.generating.model.EventInfo;
import nl.cyrofen.cea.logging.LogSink;

/**
 * Manages sending events for a target.
 * <p>
 * 
 * A target is a mechanism-recipient pair for eg. mailing to an adminsitrator.
 */

public class Target {
	/*
	 * <p> Notes: <br> <br> MT: Some of the methods in this class are
	 * synchronized as they may be called from another thread. <p> </p></p>
	 */

	// ================================ Attributes
	// =================================

	/**
	 * The actual mechanism for sending events.
	 */

	private Mechanism d_mechanism;

	/**
	 * The recipient.
	 */

	private String d_recipient;

	/**
	 * Time (ms since 1970) to next sending.
	 */

	private long d_nextSendTime = Long.MAX_VALUE;

	/**
	 * Severity Threshold.
	 */

	private int d_severityThreshold = Integer.MAX_VALUE;

	/**
	 * Set of alert rules.
	 */

	private Set d_alertRuleIds = new HashSet();

	/**
	 * Set of matched alert rules. Is not initialised by the constructor.
	 * Is set when calling analyze and cleared when calling flush.
	 */

	private Set d_matchedRuleIds = new HashSet();

	/**
	 * Conversion factor between generic one minute resolution and
	 * System.currentTimeMillis. Used to set d_nextSendTime.
	 */

	private int d_resolutionInMilliseconds = 60000;

	/**
	 * The logger.
	 */

	private LogSink d_log;

	/**
	 * List of pending events.
	 */

	private ArrayList d_events = new ArrayList();

	/**
	 * The number of retries for sending an alert to this target. Note that this
	 * is the number of retries for this target and not obtainable from the
	 * mechanism.
	 */

	private int d_retryCount = 0;

	/**
	 * Timer for flushing.
	 */

	private Timer timer = new Timer(true);

	/**
	 * Timertask for flushing.
	 */

	private TimerTask timertask = new Flush(this);

	// ================================ HelpClasses
	// ================================

	/**
	 * TimerTask.
	 */

	static class Flush extends TimerTask {
		/**
		 * The target.
		 */

		private final Target target;

		/**
		 * Constructor for new Flush events.
		 * 
		 * @param target
		 *            The target when this timertask should flush.
		 */

		Flush(Target target) {
			// A Flush task can run only once, so a new instance is made each time a flush is
			// rescheduled.
			this.target = target;
		}

		/**
		 * Run the flush event.
		 */

		public void run() {
			// This runs on the daemon timer thread, so flush synchronises on the target.
			target.flush(false);
		}
	}

	// ================================ Constructors
	// ================================

	/**
	 * Constructor for Target.
	 * <p>
	 * 
	 * @param mechanism
	 *            mechanism
	 * @param recipient
	 *            recipient
	 * @param levelRules
	 *            levelRules: key-value pairs.
	 * @param logger
	 *            logger
	 */

	public Target(Mechanism mechanism, String recipient, String levelRules,
			LogSink logger) {
		d_log = logger;
		d_mechanism = mechanism;
		d_recipient = recipient;

		// Keys recognised in levelRules.

		String[] keywords = { "severity", "rules" };

		StringTokenizer st = new StringTokenizer(levelRules, ";");

		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			String value = "";
			String key;

			// A token without ':' is taken as a bare severity. For example, "3;rules:a,b" gives
			// threshold 3 and the rules {a, b}.
			if (token.indexOf(":") == -1)
			{
				// This is the case where only the severity level is given.

				key = "severity";
				value = token;
			} else {
				// Tokenize using ':' delimiter

				StringTokenizer st2 = new StringTokenizer(token, ":");
				key = st2.nextToken();

				if (st2.hasMoreTokens()) {
					value = st2.nextToken();
				}
			}

			// Keys are matched ignoring case. An unknown key gives -1 and is ignored without any
			// message.
			switch (getTokenIndex(keywords, key)) {
			case 0: // "severity":
			{
				try {
					// When severity is given more than once, the last valid value wins. A
					// threshold left at Integer.MAX_VALUE means events are stored only through
					// matched rules.
					d_severityThreshold = Integer.parseInt(value);

				} catch (NumberFormatException nfe) {
					// Invalid threshold: keep the previous value.
				}

				break;
			}

			case 1: // "rules":
			{
				StringTokenizer st3 = new StringTokenizer(value, ",");

				while (st3.hasMoreTokens()) {
					d_alertRuleIds.add(st3.nextToken());
				}

				break;
			}
			}
		}

		d_log = logger;
	}

	/**
	 * Constructor for Target.
	 * <p>
	 * 
	 * @param mechanism
	 *            mechanism
	 * @param recipient
	 *            recipient
	 * @param levelRules
	 *            levelRules: key-value pairs.
	 * @param logger
	 *            logger
	 * @param resolutionInMilliseconds
	 *            Resolution of timer in milliseconds.
	 */

	public Target(Mechanism mechanism, String recipient, String levelRules,
			LogSink logger, int resolutionInMilliseconds) {
		this(mechanism, recipient, levelRules, logger);
		d_resolutionInMilliseconds = resolutionInMilliseconds;
	}

	/**
	 * Test get; may only be used in test drivers.
	 */

	public int testGetSeverityThreshold() {
		return d_severityThreshold;
	}

	/**
	 * Test get; may only be used in test drivers.
	 */

	public Mechanism testGetMechanism() {
		return d_mechanism;
	}

	/**
	 * Test get; may only be used in test drivers.
	 */

	public Set testGetAlertRuleIds() {
		return d_alertRuleIds;
	}

	/**
	 * Test get; may only be used in test drivers.
	 * @return the matched rule ids
	 */

	public Set testGetMatchedRuleIds() {
		return d_matchedRuleIds;
	}

	/**
	 * Test get; may only be used in test drivers.
	 */

	public String testGetRecipient() {
		return d_recipient;
	}

	/**
	 * Test get; may only be used in test drivers.
	 */

	public long testGetNextSendTime() {
		return d_nextSendTime;
	}

	/**
	 * Find the index of a token in an array, ignoring case.
	 * <p>
	 *
	 * @param array
	 *            array
	 * @param candidate
	 *            candidate
	 * @return Token index, or -1 if not found
	 */

	int getTokenIndex(String[] array, String candidate) {
		for (int index = 0; index < array.length; index++) {
			if (array[index].equalsIgnoreCase(candidate)) {
				return index;
			}
		}

		return -1;
	}

	// ================================ Core Methods
	// ================================

	/**
	 * Number of stored events at which the next progress message is logged.
	 */
	int d_event_limit = 1;

	/**
	 * Analyze an incoming event.
	 * <p>
	 * 
	 * @precond <i>event != null</i>
	 * @param event
	 *            event to be analyzed.
	 * @throws AlertException
	 *             if an error occurs.
	 */

	public void analyze(EventInfo event) throws AlertException {
		int severity = event.getAlertMeasure();
		boolean doStore = false;

		// The message is only logged, and analysis goes on. With a threshold below 1, almost every
		// event passes the severity check.
		if (d_severityThreshold < 1) {
			d_log.error("Analyze Target: no threshold!");
		}

		// Check threshold

		if (severity >= d_severityThreshold) {
			doStore = true;
		}

		// Check for broken rules.

		if (event.isAttentionCase()) {
			// A copy is made so that retainAll does not change the event's own set.
			Set eventRules = new HashSet(event.getBrokenRuleIds());
			eventRules.retainAll(d_alertRuleIds);
			if (!eventRules.isEmpty()) {
				doStore = true;
				synchronized (this) {
					d_matchedRuleIds.addAll(eventRules);
				}
			}
		}

		// Store event info.

		if (doStore) {
			event.addEventDetail("sent-alert", d_mechanism + ":" + d_recipient);
			store(event);

			if (d_events.size() >= d_event_limit) {
				d_log.message("" + d_events.size() + " Event(s) stored for "
						+ d_mechanism + ":" + d_recipient);
				// Progress is logged at 1, 10, 100 and so on stored events, which keeps the log
				// sparse for large queues.
				d_event_limit *= 10;
			}
		}
	}

	/**
	 * Put new event in queue.
	 * <p>
	 * 
	 * @postcond <br>
	 *           <i>The event is entered into the queue for a target.</i>
	 * @precond <br>
	 *          <i>d_log has been set</i>
	 * @param event
	 *            Event to put in target structure
	 */

	public void putEvent(EventInfo event) {
		synchronized (this) {
			d_events.add(event);
		}
	}

	/**
	 * Update the lifetime. Triggers flush if necessary.
	 * <p>
	 * 
	 * @param lifeTime
	 *            lifetime to update (0 forces immidiate sending events)
	 * @precond <br>
	 *          <i>d_log has been set</i>
	 */

	public synchronized void updateLifetime(int lifeTime) {
		// A lifetime of 0 cancels any pending timer and sends at once on the calling thread.
		if (lifeTime == 0) {
			timertask.cancel();
			flush(false);
		} else {
			long delay = (long) d_resolutionInMilliseconds * lifeTime;
			long sendTime = System.currentTimeMillis() + delay;

			// Only a sooner deadline reschedules the timer. A later lifetime never postpones a
			// flush that is already set.
			if (sendTime < d_nextSendTime) {
				// Lifetime of this message is smaller than other messages.
				// Set the new send time and set a new timer.
				d_nextSendTime = sendTime;

				timertask.cancel();
				timertask = new Flush(this);
				timer.schedule(timertask, delay);
			}
		}
	}

	/**
	 * Stores event in target.
	 * <p>
	 * 
	 * @precond <br>
	 *          <i>event != null</i>
	 * @postcond <br>
	 *           <i>The event has been entered into the target structure.</i>
	 * @param event
	 *            Event to store in target structure.
	 * @throws AlertException
	 *             if an error occurs.
	 */

	public void store(EventInfo event) throws AlertException {
		int lifetime;
		int severity;

		if (event == null) {
			throw new AlertException("Cannot store null event");
		}

		// The event is queued before the timer is updated, so a flush at lifetime 0 includes this
		// event.
		putEvent(event);
		severity = event.getAlertMeasure();
		lifetime = d_mechanism.lookupLifetime(severity);
		updateLifetime(lifetime);
	}

	/**
	 * Clears all pending events and resets retry count.
	 * <p>
	 * 
	 * @postcond <br>
	 *           <i>All events and the retrycount have been reset.</i>
	 */

	private void clear() {
			// Called only inside flush's synchronized block. The matched rules are reset together
			// with the events they describe.
			d_events.clear();
			d_matchedRuleIds.clear();
			d_retryCount = 0;
	}

	/**
	 * Flushes all events to a target using mechanism.
	 * <p>
	 * 
	 * @precond <br>
	 *          <i>d_log has been set</i>
	 * @param close
	 *            Flag indicating whether the mechanism should be closed after
	 *            flushing.
	 * @postcond <br>
	 *           <i>d_events are sent to a target.</i>
	 */

	public void flush(boolean close) {
		synchronized (this) {
			int count = d_events.size();
			boolean success;

			// Flush events.

			if (count > 0) {
				d_log.message("Flushing " + d_events.size()
						+ " events of target " + d_mechanism + ":" + d_recipient);
				// The events are sorted by descending alert measure so that the first element
				// holds the maximum, which buildSummary relies on.
				Collections.sort(d_events, new AlertMeasureComparator());
				success = d_mechanism.sendMultiple(d_recipient, d_events,
						d_matchedRuleIds);

				if (success) {
					clear();
				} else {
					// Resetting and rescheduling timer for rescheduling
					// d_events.

					d_retryCount++;

					timertask.cancel();
					timertask = new Flush(this);

					// After more than getMaxRetries() failures the events are discarded. For
					// example, with 2 retries the events are dropped on the third failure.
					if (d_retryCount > d_mechanism.getMaxRetries()) {
						d_log.error(getClass().getName()
								+ ": send failed after " + d_retryCount
								+ " attempt(s).");
						clear();
					} else {
						// The retry delay is given in resolution units, so 3 means 3 * 60000 ms by
						// default.
						timer.schedule(timertask, (long) d_resolutionInMilliseconds
								* d_mechanism.getRetryDelay());
					}
				}
			}

			// Reset the send time.

			d_nextSendTime = Long.MAX_VALUE;
		}

		// Finally close the mechanism.

		if (close) {
			// Closing happens outside the lock, so the mechanism's close does not hold the
			// target's monitor.
			d_mechanism.close();
		}
	}

	/**
	 * Orders events by descending alert measure.
	 */

	public class AlertMeasureComparator implements Comparator {
		/**
		 * Comparison method.
		 * <p>
		 * 
		 * @param o1
		 *            first object
		 * @param o2
		 *            second object
		 */

		public int compare(Object o1, Object o2) {

			int severity1 = ((EventInfo) o1).getAlertMeasure();
			int severity2 = ((EventInfo) o2).getAlertMeasure();
			Integer sev1 = new Integer(severity1);
			Integer sev2 = new Integer(severity2);

			// The arguments are swapped so that the higher measure sorts first.
			return (sev2.compareTo(sev1));
		}
	}

	/**
	 * Implementation for objects.
	 */

	public String toString() {
		return d_recipient;
	}
}
