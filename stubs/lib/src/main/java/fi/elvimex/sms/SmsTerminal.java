package fi.elvimex.sms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.TooManyListenersException;

/**
 * Stand-in for fi.elvimex.sms.SmsTerminal (the GSM modem library): a GSM modem on a serial port,
 * driven with AT commands. No serial port can be had here, so the port name is the path of a file
 * standing for the device: each command sent with atCmd is appended to it as one line, exactly as
 * given (ISO-8859-1), and the device answers every command with OK or the "&gt;" prompt (1). A port
 * whose folder does not exist is refused as a missing port (IOException).
 */
public class SmsTerminal {
    private final File d_port;

    /**
     * The listener is never kept, so receiveSms is never called.
     */
    public SmsTerminal(String port, SmsListenerInterface listener) throws IOException, TooManyListenersException {
        d_port = new File(port).getAbsoluteFile();
        if (!d_port.getParentFile().isDirectory()) {
            throw new IOException("No such port: " + port);
        }
    }

    /**
     * Sends one command to the modem.
     *
     * @return 1 on OK or the "&gt;" prompt, 0 when the device can't be written
     */
    public int atCmd(String cmd) {
        try {
            OutputStream out = new FileOutputStream(d_port, true);
            try {
                out.write((cmd + "\n").getBytes("ISO-8859-1"));
            } finally {
                out.close();
            }
            return 1;
        } catch (IOException e) {
            return 0;
        }
    }
}
