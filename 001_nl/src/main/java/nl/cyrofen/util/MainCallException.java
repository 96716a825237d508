/*
 * Unchecked exception that carries an exit code for a main-style run along with its message. The
 * constructors that take no code use OK, which is zero. The named failure codes run one after
 * another from 0x2b (43) to 0x3e (62).
 */
package nl.cyrofen.util;

/**
 * Class containing an exception in context of running main()
 * if code() is zero then no error has occured
 * All non-zero exit codes start at 0x2b
 */
public class MainCallException extends java.lang.RuntimeException
{
  public final static int OK = 0;
  public final static int USAGE = 0x2b;
  public final static int MAPPERCFGINCORRECT = 0x2c;
  public final static int INVALIDCHUNKS = 0x2d;
  public final static int COULDNOTOPENLOG = 0x2e;
  public final static int SUBMAPPERNOTFOUND = 0x2f;
  public final static int CHUNKFILEERROR = 0x30;
  public final static int SUBMAPPERNOMSGFILE = 0x31;
  public final static int SUBMAPPERERROR = 0x32;
  public final static int BCPERROR = 0x33;
  public final static int POSTPROCESSINGERROR = 0x34;
  public final static int POLICYERROR = 0x35;
  public final static int AGGREGATIONERROR = 0x36;
  public final static int ACTIVATEERROR = 0x37;
  public final static int NOMAPPEDEVENTS = 0x38;
  public final static int DATABASEFULL = 0x39;
  public final static int NOLOGDATATOMAP = 0x3a;
  public final static int UNEXPECTEDEXCEPTION = 0x3b;
  public final static int INSUFFICIENTDISKSPACE = 0x3c;
  public final static int EXCERPTFAILURE = 0x3d;
  public final static int INVALIDGENSUBINI = 0x3e;

  private int d_code;
  public MainCallException() {
    super();
    d_code = OK;
  }
  public MainCallException(String message) {
    super(message);
    d_code = OK;
  }
  /**
   * The code is stored as given; nothing checks it against the constants above.
   */
  public MainCallException(String message, int code) {
    super(message);
    d_code = code;
  }
  /**
   * Zero (OK) means no error occurred.
   */
  public int code() {
    return d_code;
  }
}
