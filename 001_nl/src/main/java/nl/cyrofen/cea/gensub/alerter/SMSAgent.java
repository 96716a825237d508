/*
 * Sends one text message through a phone on a serial port. The setters store the recipient, a
 * sender prefix, an optional callback line and the body. msgSend opens a Terminal on the stored
 * port with this object as its listener, joins callback, sender and body in that order, and passes
 * them to sendMsg. sendMsg runs AT commands in a fixed order and stops at the first one that does
 * not return 1. A failed command makes msgSend return false, while port or listener errors become
 * an AlertException.
 */
package nl.cyrofen.cea.gensub.alerter;

import fi.elvimex.sms.SmsListenerInterface;
import fi.elvimex.sms.SmsMsgIncoming;
import fi.elvimex.sms.SmsMsgOutgoing;
import fi.elvimex.sms.SmsTerminal;

import java.io.IOException;
import java.util.TooManyListenersException;

class SMSAgent
    implements SmsListenerInterface
{
    private String d_port;
    private String d_msgTo, d_msgFrom, d_msgCallback, d_msgText;

    static class Terminal extends SmsTerminal
    {
      private final SMSAgent agent;

      Terminal(SMSAgent agent, String port, SmsListenerInterface listener)
              throws IOException, TooManyListenersException
      {
        super(port, listener);

        this.agent = agent;
      }
      // Send message
      public void sendMsg(String aNumber, String aMessage)
              throws AlertException
      {
        synchronized(this) {
          String number;
          // A leading plus is dropped, so "+31..." and "31..." give the same number; setMsgTo must
          // have been called first, because a null number fails here.
          if(aNumber.startsWith("+"))
            number = aNumber.substring(1);
          else
            number = new String(aNumber);
          SmsMsgOutgoing pdumsg = new SmsMsgOutgoing(number, aMessage);
          String pdu = pdumsg.toString().toUpperCase();
          // The length counts octets at two hex characters each, so a 40-character PDU gives
          // AT+CMGS=20; the "00" sent later is not counted.
          String cmd = "AT+CMGS="+(pdu.length()/2);
          int returnCode;

          // An empty command checks that the phone answers before the header is sent.
          returnCode = atCmd("");

          if(returnCode != 1)
          {
              throw new AlertException("SMS Agent: No telephone found. " + returnCode);
          }

          returnCode = atCmd(cmd);

          if(returnCode != 1)
              throw new AlertException("SMS Agent: No header sent. " + returnCode);

          if(atCmd("00"+pdu) != 1)
              throw new AlertException("SMS Agent: No message sent.");

          // Ctrl-Z terminates the message
          if(atCmd("\u001a") != 1)
              throw new AlertException("SMS Agent: No footer sent.");

        }
      }
    }

    public SMSAgent(String port)
    {
        d_port = port;
    }


    // VALUE SETTINGS
    public void setMsgTo(String toAdr) { d_msgTo = toAdr; }
    /**
     * The ": " suffix separates the sender name from the text that follows it.
     */
    public void setMsgFrom(String fromAdr) { d_msgFrom = fromAdr + ": "; }
    public void setMsgCallback(String callbackAdr) {
        // An empty address adds no callback line; any other address gets its own line followed by
        // a blank line.
        if(callbackAdr.equals(""))
            d_msgCallback = "";
        else
            d_msgCallback = "Callback: " + callbackAdr + "\n\n";
    }
    public void setMsgText(String message) { d_msgText = message; }

    // incoming messages are ignored
    public void receiveSms(int statusCode, String errMsg, SmsMsgIncoming msg)
    {
    }

    public boolean msgSend()
            throws AlertException
    {
        boolean hasSucceeded = false;
        SMSAgent listener = this;
        try {
            Terminal term = new Terminal(this, d_port, listener);
            term.sendMsg(d_msgTo, d_msgCallback + d_msgFrom + d_msgText);
            hasSucceeded = true;
        }
        catch ( AlertException ae )
        {
            // Send failures are only printed, so the caller gets false rather than an exception.
            System.err.println(ae.toString());
        }
        catch ( IOException ioE )
        {
            throw new AlertException(ioE.toString());
        }
        catch ( TooManyListenersException tmlE )
        {
            throw new AlertException(tmlE.toString());
        }
        return (hasSucceeded) ? true : false;
    }
}
