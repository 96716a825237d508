package nl.cyrofen.cea.gensub.alerter;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import nl.cyrofen.cea.logging.MainLogger;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.Session;
import org.snmp4j.Snmp;
import org.snmp4j.TransportMapping;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.event.ResponseListener;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Agent used to send traps to an SNMP manager.
 */
class SNMPAgent implements ResponseListener {
	/**
	 * Community, retry count and timeout (in milliseconds) are fixed for every manager.
	 */
	private static final String PARAM_COMMUNITY = "public";

	private static final int PARAM_RETRIES = 10;

	private static final int PARAM_TIMEOUT = 5000;

	/** Static constant for generic SNMP trap type (enterprise specific). */
	private static final int PARAM_GENERIC_TYPE = 6;

	/** Static constant for specific SNMP trap type. */
	private static final int PARAM_SPECIFIC_TYPE = 1;

	/** The SNMP session object. */
	private Session d_session;

	/** The SNMP target object. */
	private CommunityTarget d_target;

	/**
	 * Creates a new java base SNMP agent.
	 *
	 * @param managerAddress SNMP manager IP address as string
	 * @param managerPort SNMP manager port number for receiving traps
	 *
	 * @throws AlertException if an error occurs during creation
	 */
	public SNMPAgent(String managerAddress, int managerPort) throws AlertException {
		try {
			d_target = new CommunityTarget();

			String numeric_address = InetAddress.getByName(managerAddress).getHostAddress();
			d_target.setAddress(GenericAddress.parse("udp:"+numeric_address+"/"+managerPort));
			d_target.setRetries(PARAM_RETRIES);
			d_target.setTimeout(PARAM_TIMEOUT);
			d_target.setCommunity(new OctetString(PARAM_COMMUNITY));
			// SNMP version 1
			d_target.setVersion(0);
			TransportMapping tm = new DefaultUdpTransportMapping();
			d_session = new Snmp(tm);
			// The transport must listen before traps are sent, or no responses reach onResponse.
			tm.listen();
		} catch (UnknownHostException uhe) {
			throw new AlertException("SNMP agent creation error: unknown host " + managerAddress, uhe);
		} catch (IOException ioe) {
			throw new AlertException("SNMP agent creation error: IO Exception for " + managerAddress, ioe);
		}
	}
	/**
	 * Close this agent
	 * 
	 * @throws AlertException when the session could not be closed
	 */
	public void close() throws AlertException {
		try {
			d_session.close();
		} catch (IOException ioe) {
			throw new AlertException("Error closing SNMP session", ioe);
		}
	}
	/**
	 * Initialise a new SNMP trap.
	 *
	 * @param enterprise the object ID that identifies the generating object
	 * @return PDUv1 the trap argument
	 */
	public PDUv1 initV1Trap(String enterprise) throws AlertException {

		PDUv1 trapPdu = new PDUv1();
		try {
			// The agent address is this host's own address; it fails when the local host name
			// cannot be resolved.
			trapPdu.setAgentAddress(new IpAddress(InetAddress.getLocalHost().getHostAddress()));
			// With generic type 6, the manager identifies the trap by the enterprise OID together
			// with specific type 1.
			trapPdu.setGenericTrap(PARAM_GENERIC_TYPE);
			trapPdu.setSpecificTrap(PARAM_SPECIFIC_TYPE);
			trapPdu.setEnterprise(new OID(enterprise));
			trapPdu.setTimestamp(getTimeRelativeToCurrentYear());
			return trapPdu;
		} catch (UnknownHostException uhe) {
			throw new AlertException("SNMP send error: unknown host exception:",uhe);
		}
	}

	/**
	 * For generating trap timestamps that overflow less often.
	 *
	 * This method returns the current time moved into the year 1970, in centiseconds (1/100ths of a second).
	 *
	 * @return A long that represents the current time in centiseconds relative to the start of 1970
	 */
	static long getTimeRelativeToCurrentYear() {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		// The timestamp is kept below one year of centiseconds, at most about 3,162,240,000, which
		// fits the unsigned 32-bit TimeTicks limit of 4,294,967,296. A lenient Calendar turns 29
		// February into 1 March 1970.
		c.set(Calendar.YEAR, 1970); // Set to beginning of 1970, but keep all other fields the same
		return c.getTimeInMillis() / 10;
	}
	/**
	 * Add a new int value to an SNMP trap.
	 *
	 * @param trapPdu the trap to add the value to
	 * @param trapOid snmp id (string format)
	 * @param message value to add to trap
	 */
	public final static void putInTrap(PDU trapPdu, String trapOid, int message) {
		trapPdu.add(new VariableBinding(new OID(trapOid), new Integer32(message)));
	}

	/**
	 * add a new string value to an SNMP trap
	 *
	 * @param trapPdu the trap to add the string to
	 * @param trapOid snmp id (string format)
	 * @param message string to send
	 *
	 * @throws AlertException when one of the parameters is null
	 */
	public final static void putInTrap(PDU trapPdu, String trapOid, String message) throws AlertException {

		// Only this overload checks for null parameters.
		if (trapPdu == null || trapOid == null || message == null)
			throw new AlertException("SNMP send error: putInTrap null parameters.");

		// getBytes uses the platform default charset.
		trapPdu.add(new VariableBinding(new OID(trapOid), new OctetString(message.getBytes())));
	}

	/**
	 * add a new date value to an SNMP trap.
	 *
	 * @param trapPdu the trap to add the date to
	 * @param trapOid snmp id (string format)
	 * @param message date to add to trap
	 *
	 */
	public final static void putInTrap(PDU trapPdu, String trapOid, Date message) {
		// The tick value is the date in whole seconds since the epoch.
		TimeTicks value = new TimeTicks(message.getTime() / 1000);
		trapPdu.add(new VariableBinding(new OID(trapOid), value));
	}
	/**
	 * Send the SNMP trap.
	 *
	 * @param trapPdu trap to send.
	 * @throws AlertException
	 */
	public void sendTrap(PDU trapPdu) throws AlertException {
		try {
			// Sending is asynchronous with this object as listener, and any failure from the send
			// call is wrapped in AlertException.
			d_session.send(trapPdu, d_target, null, this);
		} catch (Exception e) {
			throw new AlertException("Error sending trap", e);
		}
	}
	/**
	 * Reaction on incoming SNMP message. Only logs the message at the moment.
	 * 
	 * @param event
	 */
	public void onResponse(ResponseEvent event) {
		// This class has no LogSink of its own, so it logs through MainLogger.
		MainLogger.message("Incoming snmp message: " +  event.toString());
	}
}
