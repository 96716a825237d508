package com.sun.comm;

import javax.comm.CommDriver;

/**
 * Stand-in for com.sun.comm.Win32Driver, the serial port driver of the Java Communications API
 * that SMSSerialAlerter loads by name. The modem stand-in (fi.elvimex.sms.SmsTerminal) needs no
 * driver, so initialize does nothing.
 */
public class Win32Driver implements CommDriver {
    public void initialize() {
    }
}
