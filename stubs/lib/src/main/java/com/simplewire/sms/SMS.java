package com.simplewire.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for com.simplewire.sms.SMS, the client of the Simplewire SMS web service, which can't be
 * reached from here. msgSend checks that the account (subscriber id and password, server name) and
 * the message (pin, text) are set and appends the message as one line to the outbox file named by
 * the system property standin.sms.outbox (default ../log/sms-outbox.txt):
 * <pre>
 * &lt;server&gt; &lt;subscriber id&gt; to=&lt;pin&gt; from=&lt;from&gt; callback=&lt;callback&gt; text=&lt;text&gt;
 * </pre>
 * Otherwise, or when the outbox can't be written, the send fails with an error code and description.
 */
public class SMS {
    private String d_subscriberId;
    private String d_subscriberPassword;
    private String d_serverName;
    private String d_pin;
    private String d_from;
    private String d_callback;
    private String d_text;
    private int d_errorCode = -1;
    private String d_errorDesc = "Message not sent";

    public void setSubscriberID(String id) { d_subscriberId = id; }
    public void setSubscriberPassword(String password) { d_subscriberPassword = password; }
    public void setServerName(String name) { d_serverName = name; }
    public void setMsgPin(String pin) { d_pin = pin; }
    public void setMsgFrom(String from) { d_from = from; }
    public void setMsgCallback(String callback) { d_callback = callback; }
    public void setMsgText(String text) { d_text = text; }

    public void msgSend() {
        if (empty(d_subscriberId) || empty(d_subscriberPassword)) {
            result(101, "Subscriber id or password missing");
        } else if (empty(d_serverName)) {
            result(102, "Server name missing");
        } else if (empty(d_pin) || empty(d_text)) {
            result(103, "Message pin or text missing");
        } else {
            String line = d_serverName + " " + d_subscriberId + " to=" + d_pin + " from=" + d_from
                    + " callback=" + d_callback + " text=" + d_text + "\n";
            try {
                OutputStream out = new FileOutputStream(System.getProperty("standin.sms.outbox", "../log/sms-outbox.txt"), true);
                try {
                    out.write(line.getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                result(0, "");
            } catch (IOException e) {
                result(104, "Server not reached: " + e.getMessage());
            }
        }
    }

    public boolean isSuccess() { return d_errorCode == 0; }
    public int getErrorCode() { return d_errorCode; }
    public String getErrorDesc() { return d_errorDesc; }

    private void result(int code, String desc) {
        d_errorCode = code;
        d_errorDesc = desc;
    }

    private static boolean empty(String s) {
        return s == null || s.length() == 0;
    }
}
