package nl.cyrofen.util.inifile;

/**
 * <p>Exception raised while reading ini files, optionally carrying the
 * column at which the problem occurred.</p>
 */
public class IniException extends Exception {
  /**
   * Stays 0 unless setColumn is called.
   */
  private int d_column;
  
  public IniException () {
    super ();
  }

  public IniException (final String message) {
    super (message);
  }

  /**
   * @return a String representation of the exception.
   */
  public String toString() {
    return super.toString ();
  }

  /**
   * Returns this so the column can be set while the exception is created and thrown.
   */
  public IniException setColumn (final int column) {
    d_column = column;
    return this;
  }

  public int getColumn () {
    return d_column;
  }
}
