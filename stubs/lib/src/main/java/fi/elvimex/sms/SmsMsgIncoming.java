package fi.elvimex.sms;

/**
 * Stand-in for fi.elvimex.sms.SmsMsgIncoming (the GSM modem library): an incoming message. The
 * modem stand-in receives none, so it holds nothing.
 */
public class SmsMsgIncoming {
}
