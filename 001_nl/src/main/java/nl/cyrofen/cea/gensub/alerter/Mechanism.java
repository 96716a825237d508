package nl.cyrofen.cea.gensub.alerter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;

import nl.cyrofen.cea.logging.LogSink;

/**
 * Abstract class with definitions and functionality for alerting mechanisms.
 */
public abstract class Mechanism {
	/** name of the mechanism */
	String d_name;

	/** LogSink to use */
	protected LogSink d_log;

	/** Lookup table with all lifetimes */
	private SortedMap d_lifetimes = new TreeMap();

	/**
	 * With no Retries property, no retries are made.
	 */
	private int d_maxRetries = 0;

	private int d_retryDelay = 1;

	/** Get an instance of one of the alertmechanisms, given by the "Class" property.
	 * @param props -
	 *            properties of the mechanism
	 * @param logger -
	 *            log to use
	 * @return new alertmechanism, or null if it could not be created
	 */
	static Mechanism getNewInstance(Properties props, LogSink logger) {
		Mechanism mechCls = null;
		// The named class must subclass Mechanism and have a public no-argument constructor. A
		// ClassCastException is not caught here.
		String classname = props.getProperty("Class", "nl.cyrofen.cea.gensub.alerter.EmailAlerter"); 
		try {
			Class cls = Class.forName(classname);
			mechCls = (Mechanism) cls.newInstance();
			// Exceptions from init, such as NumberFormatException, are not caught here and reach
			// the caller.
			mechCls.init(props, logger);
		} catch (ClassNotFoundException cnfe) {
			// Err well, we will return with null
			logger.error(Mechanism.class.getName() + ": Class '" + classname + "' not found.");
		} catch (InstantiationException ie) {
			logger.printStackTrace(ie);
		} catch (IllegalAccessException iae) {
			logger.printStackTrace(iae);
		}
		return mechCls;
	}

	/** Set name for mechanism */
	public void setName(String name) {
		d_name = name;
	}

	/**
	 * Get name for mechanism
	 * 
	 * @return name
	 */
	public String getName() {
		return d_name;
	}

	/**
	 * @return String to represent the class
	 */
	public String toString() {
		return d_name;
	}

	/** Get the value of a predefined property */
	static String getDefinedProperty(Properties props, String key)
			throws AlertException {
		// An empty value counts as missing, so "Host=" throws just as an absent Host does.
		String value = props.getProperty(key, "");
		if (value.equals("")) {
			throw new AlertException("Key '" + key
					+ "' does not exist in property " + props);
		}
		return value;
	}

	/** Get the property or the default value */
	static String getDefinedProperty(Properties props, String key, String defaultStr)
			throws AlertException {
		// Never throws. An empty or absent value yields defaultStr, which may be null.
		String value = props.getProperty(key, "");
		if (value.equals("")) {
			value = defaultStr;
		}
		return value;
	}

	/**
	 * Initialization of all mechanisms
	 * @param props with the properties to use
	 * @param log to use for logging messages
	 */
	public void init(Properties props, LogSink log) {
		d_log = log;
		
		// Lifetimes, Retries and RetryDelay are optional, but a value that is present must parse,
		// or init throws.
		String lifetimeStr = props.getProperty("Lifetimes");
		if (lifetimeStr != null) {
			setupLifetimes(lifetimeStr);
		}
		String maxRetriesStr = props.getProperty("Retries");
		if (maxRetriesStr != null) {
			d_maxRetries = Integer.parseInt(maxRetriesStr);
		}
		String retryDelayStr = props.getProperty("RetryDelay");
		if (retryDelayStr != null) {
			d_retryDelay = Integer.parseInt(retryDelayStr);
		}
	}

	/**
	 * Initialization of the lifetimes from a string
	 * 
	 * @param strLifetimes
	 *            to use
	 */
	public void setupLifetimes(String strLifetimes) {
		// The format is "severity:lifetime" pairs separated by semicolons, such as "1:60;5:300". A
		// missing lifetime becomes 0, and a repeated severity keeps the last value.
		StringTokenizer st = new StringTokenizer(strLifetimes, ";");
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			StringTokenizer st2 = new StringTokenizer(token, ":");
			int severity = Integer.parseInt(st2.nextToken());
			int lifetime = 0;
			if (st2.hasMoreTokens())
				lifetime = Integer.parseInt(st2.nextToken());
			d_lifetimes.put(new Integer(severity), new Integer(lifetime));
		}
	}

	/**
	 * Lookup the lifetime with given severity
	 * 
	 * @param severity
	 *            to look up
	 * @return lifetime of the lowest configured severity at or above the given
	 *         one (0 if there is none)
	 */
	public int lookupLifetime(int severity) {
		Integer key = new Integer(severity);
		int result = 0;

		// tailMap includes the key itself. With "1:60;5:300", severities 0 to 5 give 300, 1 gives
		// 60, and 6 gives 0.
		SortedMap sm = d_lifetimes.tailMap(key);
		if (!sm.isEmpty()) {
			key = (Integer) sm.firstKey();
			Integer res = (Integer) d_lifetimes.get(key);
			result = res.intValue();
		}
		return result;
	}

	/**
	 * Abstract method to send an event to given recipient This must be
	 * implemented in the extended classes.
	 * 
	 * @param recipients
	 *            to send to
	 * @param events
	 *            to send in the mail
	 * @param matchedRuleIds
	 */
	abstract public boolean sendMultiple(String recipients, ArrayList events,
			Collection matchedRuleIds);

	/**
	 * Get maximum retries
	 * 
	 * @return maximum number of retries (0 if none is specified)
	 */
	public int getMaxRetries() {
		return d_maxRetries;
	}

	/**
	 * Get retry delay
	 * 
	 * @return retrydelay (after failure)
	 */
	public int getRetryDelay() {
		return d_retryDelay;
	}
	
	/**
	 * Close this mechanism. Probably should be overridden for mechanisms that really need closing
	 */
	public void close() {
		// The base version only logs; mechanisms that hold resources override it.
		d_log.message("Closing " + d_name + " mechanism");
	}
}
