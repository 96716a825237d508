package nl.cyrofen.cea.gensub.alerter;

import com.simplewire.sms.SMS;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;

import nl.cyrofen.cea.logging.LogSink;

/**
 * Handles sending of Alerts to the SMS-mechanism thru Simplewire.
 */
class SMSSimplewireAlerter extends SummarizeAlerter {

    private String d_from;

    private String d_callback;

    private static final String DEFAULT_FROM = "InSight Alerter";
    private String d_subscriberId;
    private String d_subscriberPassword;
    private String d_serverName;

    /**
     * Sets the log and retrieves the appropriate mechanism-details and calls
     * the super init()-method.
     */
    public void init(Properties props, LogSink log) {
        super.init(props, log);
        d_from = props.getProperty("From");
        // A missing "From" property falls back to DEFAULT_FROM instead of failing init.
        if (d_from == null)
            d_from = DEFAULT_FROM;
        try {
            // Callback is optional and defaults to an empty string, so it can never raise the
            // AlertException below.
            d_callback = props.getProperty("Callback", "");
            // If one of these lookups throws, the lookups after it are skipped and their fields
            // stay null, while init still returns normally.
            d_subscriberId = Mechanism.getDefinedProperty(props, "Subscriber_id");
            d_subscriberPassword = Mechanism.getDefinedProperty(props, "Subscriber_password");
            d_serverName = Mechanism.getDefinedProperty(props, "Server_name");
        } catch (AlertException ae) {
            d_log.error(getClass().getName() + ": " + ae);
        }
    }

    /**
     * Builds a summary of the events and calls msgSend of the
     * com.simplewire.sms package to send it as a message.
     */
    public boolean sendMultiple(String recipient, ArrayList events, Collection matchedRuleIds) {
        boolean succeeded = false;

        // All events collected by the Target go out as one summarized message.
        String message = buildSummary(events, matchedRuleIds);

        SMS sms = new SMS();

        sms.setSubscriberID(d_subscriberId);
        sms.setSubscriberPassword(d_subscriberPassword);
        sms.setServerName(d_serverName);
        sms.setMsgPin(recipient); // pin of mobile device receiving message
        sms.setMsgFrom(d_from); // identifies the source of message
        sms.setMsgCallback(d_callback); // identifies callback number for recipient
        sms.setMsgText(message); // message to be sent to pin

        // Send the message to the SMS Message Server:
        sms.msgSend();

        // Check that message was sent and debug:
        if (sms.isSuccess()) {
            succeeded = true;
        } else {
            d_log.error(getClass().getName() + ": Message was not sent!");
            d_log.error("Error code: " + sms.getErrorCode());
            d_log.error("Error desc: " + sms.getErrorDesc());
        }
        // A false result makes Target retry the whole batch later.
        return succeeded;
    }
}
