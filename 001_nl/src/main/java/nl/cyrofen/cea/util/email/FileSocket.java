package nl.cyrofen.cea.util.email;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Writes only the mail body to a file; no SMTP exchange takes place and the header arguments are
 * ignored.
 */
public class FileSocket extends AbstractSocket {
  /****************************************************************************
   *
   *   Conctructor(s)
   *
   * ***************************************************************************
   */
  String d_strFilename = null;

  /**
   * A null or empty filename fails right away instead of at open.
   */
  public FileSocket(String strFilename) throws IOException {
    if (strFilename == null || strFilename.length() == 0) {
      throw new IOException("Incorrect filename '" + strFilename + "'");
    }
    d_strFilename = strFilename;
  }

  /**
   * When using a FileSocket the header arguments are unused, only the
   * mailbody should be send to the stream.
   * @return  a PrintWriter to write the body of the mail to the file
   */
  public PrintWriter open(String strFrom, String strTo, String strReplyTo, String strSubject, String contentType) throws IOException {
    // Every open truncates the file, or creates it if it does not exist.
    d_pwOut = new PrintWriter(new FileOutputStream(d_strFilename));
    return d_pwOut;
  }

  /**
   * Just close the defined writer to the asked filename.
   */
  public void close() throws IOException{
    if(d_pwOut != null){
      d_pwOut.flush();
      d_pwOut.close();
    }
    // Reset even when already null, so calling close again does nothing and finalize will not
    // close again.
    d_pwOut = null;
  }
}
