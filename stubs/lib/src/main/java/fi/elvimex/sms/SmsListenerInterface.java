package fi.elvimex.sms;

/**
 * Stand-in for fi.elvimex.sms.SmsListenerInterface (the GSM modem library): the listener an
 * SmsTerminal hands incoming messages to.
 */
public interface SmsListenerInterface {
    void receiveSms(int statusCode, String errMsg, SmsMsgIncoming msg);
}
