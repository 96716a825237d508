package javax.comm;

/**
 * Stand-in for javax.comm.CommDriver (Java Communications API): the serial port driver a program
 * loads and initializes. Only the member SMSSerialAlerter calls.
 */
public interface CommDriver {
    void initialize();
}
