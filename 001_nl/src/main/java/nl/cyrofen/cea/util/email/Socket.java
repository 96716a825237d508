package nl.cyrofen.cea.util.email;

import java.io.IOException;
import java.io.PrintWriter;

import nl.cyrofen.cea.logging.LogSink;

/**
 * A mail sink: open writes the header and returns a writer for the body, and close completes the
 * message.
 */
public interface Socket {
   /** Set the logger. */
   public void setLog(LogSink aLog);

   /**
    * @param    strFrom   The from part of the reply, if you do not want to use
    *                  special email program, but want to use a private email
    *                  use an address that for replies to that address.
    * @param   strTo The address/adresses to send the mail to, seperated by ','
    * @param   strSubject The subject of the mail
    * @pre  open is not already completed
    * @post connection is open to the target mailserver, the header is send
    * @return  a PrintWriter to write the body of the mail to
    * @throws  IOException when something goes wrong, incorrect email adress,
    *          unreachable mailhost
    */
   public PrintWriter open(String strFrom, String strTo, String strSubject)
         throws IOException;

   /**
    * @param    strFrom   The from part of the reply, if you do not want to use
    *                  special email program, but want to use a private email
    *                  use an address that for replies to that address.
    * @param   strTo  The address(es) to send the mail to, seperated by ','
    * @param   strReplyTo The email address to send replies to
    * @param   strSubject The subject of the mail
    * @pre  open is not already completed
    * @post connection is open to the target mailserver, the header is send
    * @return  a PrintWriter to write the body of the mail to
    * @throws  IOException when something goes wrong, incorrect email adress,
    *          unreachable mailhost
    */
   public PrintWriter open(String strFrom, String strTo, String strReplyTo, String strSubject) throws IOException;

   /**
    * @param    strFrom   The from part of the reply, if you do not want to use
    *                  special email program, but want to use a private email
    *                  use an address that for replies to that address.
    * @param   strTo  The address(es) to send the mail to, seperated by ','
    * @param   strReplyTo The email address to send replies to
    * @param   strSubject The subject of the mail
    * @param   contentType The type of the content, e.g. 'text/html'
    * @pre  open is not already completed
    * @post connection is open to the target mailserver, the header is send
    * @return  a PrintWriter to write the body of the mail to
    * @throws  IOException when something goes wrong, incorrect email adress,
    *          unreachable mailhost
    */
   public PrintWriter open(String strFrom, String strTo, String strReplyTo, String strSubject, String contentType) throws IOException;

   /**
    * The message is completed and the socket is closed.
    */
   public void close() throws IOException;
}
