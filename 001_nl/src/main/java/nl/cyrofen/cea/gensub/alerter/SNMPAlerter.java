package nl.cyrofen.cea.gensub.alerter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Properties;

import nl.cyrofen.cea.gensub.generating.model.EventInfo;
import nl.cyrofen.cea.gensub.generating.model.GemMeta;
import nl.cyrofen.cea.logging.LogSink;

import org.snmp4j.PDU;

/**
 * Send alerts to an SNMP trap receiver. SNMPAlerter sends a SNMP version1 trap
 * for each EventInfo object that it stores in its event list.
 */
class SNMPAlerter extends Mechanism {
    /**
     * Default lifetime of event in minutes.
     */

    private static final int DEFAULT_SNMP_EVENT_LIFETIME = 1;

    /**
     * Ip address of trap receiver.
     */

    private String d_managerAddress;

    /**
     * Port number of trap receiver.
     */

    private int d_managerPort;

    /**
     * Enterprise oid of the trap.
     */

    private static final String PARAM_ENTERPRISE = "1.3.6.1.4.1.9399.1.1.1";

    /**
     * Prefix for the oids of the event's attributes.
     */

    private static final String OIDPREFIX = PARAM_ENTERPRISE + ".";

    /**
     * SNMP agent.
     */

    private SNMPAgent d_agent;

    /**
     * Flag indicating whether the initialization of the SNMP agent failed.
     */

    private boolean d_init_failed = false;

    /*******************************************************************************************************************
     * Initialization of the SNMPAlerter, creates an SNMPAgent.
     * <p>
     * 
     * @param props
     *            List of key-value pairs.
     * @param log
     *            Logger.
     */

    public void init(Properties props, LogSink log) {
        // The base class is initialised before the properties are read, because d_log, which the
        // catch block below uses, is expected to be set by it.
        super.init(props, log);

        try {
            d_managerAddress = super.getDefinedProperty(props, "Address");
            // The port defaults to 162 when it is not configured. A non-numeric value throws
            // NumberFormatException, which this catch does not handle.
            d_managerPort = Integer.parseInt(super.getDefinedProperty(props, "Port", "162"));

            d_agent = new SNMPAgent(d_managerAddress, d_managerPort);
        }

        catch (AlertException ae) {
            d_log.error(getClass().getName() + ": " + ae);
            d_log.printStackTrace(ae);
            // After a failed init, sendMultiple skips every event but still reports success, so
            // Target clears its queue and never retries.
            d_init_failed = true;
        }
    }

    /*******************************************************************************************************************
     * Send alert.
     * <p>
     * 
     * @precond <i>recipient != null <BR>
     *          events != null <BR>
     *          events.size() > 0</i>
     * @param recipient
     *            The recipient of the alert.
     * @param events
     *            Part of an alert.
     * @param matchedRuleIds
     *            Represents that attention rules that generated attention cases.
     * @return true
     */

    public boolean sendMultiple(String recipient, ArrayList events, Collection matchedRuleIds) {
        // Returning true here makes the caller treat the events as delivered, so they are dropped
        // rather than rescheduled.
        if (d_init_failed)
            return true;

        for (int index = 0; index < events.size(); index++) {
            EventInfo event = (EventInfo) events.get(index);

            // A null entry is logged and skipped. The rest of the list is still sent.
            if (event == null) {
                d_log.severe("Tried to send null SNMP-event");
            } else {

                // Build bindings

                String eventMatchedRuleIds = matchedRuleIds.toString(); // $JL-TO_STRING$
                String eventMessageText = event.toString(); // $JL-TO_STRING$
                int eventSeverity = event.getAttentionSeverity();
                int eventCount = event.getEventCount();
                Date eventTime = event.getTime();
                String eventPeriodGroups = event.getGroups()[GemMeta.PERIOD_GROUP] + ""; // $JL-TO_STRING$
                String eventClass = event.getEvent().eventtype().asEventType().eventclass() + ""; // $JL-TO_STRING$
                String eventMainClass = event.getEvent().eventtype().asEventType().mainclass() + ""; // $JL-TO_STRING$
                String eventSuccessClass = event.getEvent().eventtype().asEventType().successclass().asSuccessClass()
                        .value()
                        + ""; // $JL-TO_STRING$
                String eventEventGroups = event.getGroups()[GemMeta.EVENT_GROUP] + ""; // $JL-TO_STRING$
                String eventPlatformName = event.getPlatform().name() + ""; // $JL-TO_STRING$
                String eventPlatformGroups = event.getGroups()[GemMeta.PLATFORM_GROUP] + ""; // $JL-TO_STRING$
                String eventSubjectName = event.getSource().logonname() + ""; // $JL-TO_STRING$
                String eventEpriseUser = event.getSource().realname() + ""; // $JL-TO_STRING$
                String eventSourceGroups = event.getGroups()[GemMeta.SOURCE_GROUP] + ""; // $JL-TO_STRING$
                String eventEntryPoint = event.getOrigin().name() + ""; // $JL-TO_STRING$
                String eventObjectName = event.getObject().type() + ":" // $JL-TO_STRING$
                        + event.getObject().path() + "/" // $JL-TO_STRING$
                        + event.getObject().name(); // $JL-TO_STRING$

                String eventObjectGroups = event.getGroups()[GemMeta.OBJECT_GROUP] + ""; // $JL-TO_STRING$

                // Each event is sent as its own trap. A failure is logged and the loop goes on, so
                // one bad event does not stop the others.
                try {

                    PDU trap = d_agent.initV1Trap(PARAM_ENTERPRISE);

                    // The field numbers give the variable OIDs, so the order of the calls below
                    // sets the trap layout. For example, message text becomes OIDPREFIX + "1.0"
                    // and severity becomes "2.0". Reordering or inserting a field shifts every OID
                    // after it.
                    int fieldNr = 1;
                    putInTrap(trap, fieldNr++, eventMessageText);
                    putInTrap(trap, fieldNr++, eventSeverity);
                    putInTrap(trap, fieldNr++, eventCount);
                    putInTrap(trap, fieldNr++, eventTime);
                    putInTrap(trap, fieldNr++, eventPeriodGroups);
                    putInTrap(trap, fieldNr++, eventClass);
                    putInTrap(trap, fieldNr++, eventMainClass);
                    putInTrap(trap, fieldNr++, eventSuccessClass);
                    putInTrap(trap, fieldNr++, eventEventGroups);
                    putInTrap(trap, fieldNr++, eventPlatformName);
                    putInTrap(trap, fieldNr++, eventPlatformGroups);
                    putInTrap(trap, fieldNr++, eventSubjectName);
                    putInTrap(trap, fieldNr++, eventEpriseUser);
                    putInTrap(trap, fieldNr++, eventSourceGroups);
                    putInTrap(trap, fieldNr++, eventEntryPoint);
                    putInTrap(trap, fieldNr++, eventObjectName);
                    putInTrap(trap, fieldNr++, eventObjectGroups);
                    putInTrap(trap, fieldNr++, eventMatchedRuleIds);

                    d_agent.sendTrap(trap);
                } catch (AlertException e) {
                    d_log.error(getClass().getName() + ": Error in sending trap." + e);
                    d_log.printStackTrace(e);
                }

            }
        }
        // Always true, even when some traps failed, so Target never retries a batch from this
        // alerter.
        return true;
    }

    /*******************************************************************************************************************
     * Add a String to a Trap. Strings longer than 255 characters are truncated and end in "...".
     * <p>
     * 
     * @precond <i>trap != null </i>
     * @postcond <br>
     *           <i>A new variable is added to the trap. To differentiate between the variables
     *           of an event, the oid is modified to identify a number.</i>
     * @param trap
     *            To put String in.
     * @param id
     *            of the String.
     * @param message
     *            Contents of the String.
     * @throws AlertException
     *             if something goes wrong while adding to the trap.
     */

    private void putInTrap(PDU trap, int id, String message) throws AlertException {
        // A message longer than 255 characters is cut to 252 and "..." is added. For example, 300
        // characters become 255 characters ending in "...".
        if (message.length() > 255) {
            message = message.substring(0, 255 - 3) + "...";
        }

        // The trailing ".0" marks a scalar instance under the field number.
        SNMPAgent.putInTrap(trap, OIDPREFIX + id + ".0", message);
    }

    /*******************************************************************************************************************
     * Add an int to the varbindlist of a Trap.
     * <p>
     * 
     * @postcond <br/>
     *           <i>A new variable is added to the trap. To differentiate between the variables
     *           of an event, the oid is modified to identify a number.</i>
     * @param trap
     *            To put int in.
     * @param id
     *            of the int.
     * @param message
     *            Contents of the int.
     */

    private void putInTrap(PDU trap, int id, int message) {

        SNMPAgent.putInTrap(trap, OIDPREFIX + id + ".0", message);

    }

    /*******************************************************************************************************************
     * Add an timeStamp to the Trap.
     * <p>
     * 
     * @postcond <br/>
     *           <i>A new variable is added to the trap. To differentiate between the variables
     *           of an event, the oid is modified to identify a number.</i>
     * @param trap
     *            To put Date in.
     * @param id
     *            of the Date.
     * @param message
     *            Contents of an timestamp.
     */

    private void putInTrap(PDU trap, int id, Date message) {
        SNMPAgent.putInTrap(trap, OIDPREFIX + id + ".0", message);
    }

    /*******************************************************************************************************************
     * Close connection to snmp agent.
     */

    public void close() {
        super.close();

        try {
            // d_agent stays null when init failed before the agent was built, so this check is
            // needed before closing.
            if (d_agent != null)
                d_agent.close();
        }
        catch (AlertException ae) {
            d_log.error("Error closing agent " + ae);
            d_log.printStackTrace(ae);
        }
    }

    /*******************************************************************************************************************
     * Returns the correct lifetime for a severity value; a lifetime of 0 is replaced by the default.
     * <p>
     * 
     * @param severity
     *            To provide a lifetime for.
     * @return Lifetime value.
     */

    public int lookupLifetime(int severity) {
        // A lifetime of 0 would make Target flush at once. SNMP replaces it with a 1-minute
        // batching window.
        int result = super.lookupLifetime(severity);

        if (result == 0)
            result = DEFAULT_SNMP_EVENT_LIFETIME;

        return result;
    }
}
