package nl.cyrofen.cea.gensub.alerter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;

import javax.comm.CommDriver;

import nl.cyrofen.cea.logging.LogSink;

/**
 * SMS alerter using the SMSAgent class that talks with the serial port.
 */
class SMSSerialAlerter
     extends SummarizeAlerter
{
    static {
        // Runs once on class load; any failure leaves the class unusable, as the RuntimeException
        // surfaces as ExceptionInInitializerError.
        String      driverName    = "com.sun.comm.Win32Driver";
        try {
            CommDriver  thedriver = (CommDriver)Class.forName( driverName ).newInstance();
            thedriver.initialize();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException( "SMSSerialAlerter: Class " + driverName + " not found." );
        } catch (InstantiationException ie) {
            throw new RuntimeException( "SMSSerialAlerter: Class " + driverName + " not instantiated." );
        } catch (IllegalAccessException iae) {
            throw new RuntimeException( "SMSSerialAlerter: Class " + driverName + " illegal access." );
        }
    }
   
    private String d_port;
    private String d_callBack;
    
    /**
     * Initialize this instance, using information contained in props and
     * by using log for error and info output.
     */
    public void init(Properties props, LogSink log)
    {
        super.init(props, log);

        // Defaults are COM2 and an empty callback, which omits the callback line from the text.
        d_port = props.getProperty("Port", "COM2");
        d_callBack = props.getProperty("Callback", "");
    }

    /**
     * Send a summary of the events
     */
    public boolean sendMultiple(String recipient, ArrayList events, Collection matchedRuleIds) 
    {
        boolean isSent = false;

        // create a text with the summary of the gems.
		String message = buildSummary(events, matchedRuleIds);

        // A fresh agent, and so a fresh terminal, per summary.
        SMSAgent sms = new SMSAgent(d_port);
        sms.setMsgTo(recipient);
        sms.setMsgFrom("CeA Alerter");
        sms.setMsgCallback(d_callBack);
        sms.setMsgText(message);
        
        try
        {
            System.out.println( "sending SMS..." );
            // False means a modem step failed, already printed by the agent; an AlertException
            // means the port could not be opened or listened on. Both return false.
            isSent = sms.msgSend();
            
            if(!isSent) System.out.println( "not sent" );
        }
        catch(AlertException ae)
        {
            System.out.println(this.getClass().getName()+ ": Message was not sent!\n" + ae);
            d_log.error(this.getClass().getName()+ ": Message was not sent!\n" + ae);
        }

        return isSent;
    }    

}
