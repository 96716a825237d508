package nl.cyrofen.cea.util.email;

import java.io.IOException;
import java.io.PrintWriter;

import nl.cyrofen.cea.logging.LogSink;
import nl.cyrofen.cea.logging.SimpleLogger;

/**
 * This class provides an abstract base class for the sockets that a mail
 * message can be written to.
 */
abstract class AbstractSocket implements Socket {
   /****************************************************************************
    *
    *   Properties
    *
    * ***************************************************************************
    */

   /** The logger. */
   protected LogSink d_log = new SimpleLogger(System.out);

   /**
    * Holds the writer returned by the last open call; finalize only calls close while this is
    * non-null, so subclasses must reset it to null once the message is closed.
    */
   protected PrintWriter d_pwOut = null;

   /****************************************************************************
    *
    *   Methods
    *
    * ***************************************************************************
    */
   /** Set the logger. */
   public final void setLog(LogSink aLog) {
      // A null logger is ignored, so the default logger writing to System.out stays in place.
      if (aLog != null) {
         // The given sink is not kept itself; a local sink derived from it with this package's
         // catalog properties is stored instead.
         d_log = aLog.getLocalLogSink(CrmCat.getProperties());
      }
   }

   /** Get the logger. */
   protected final LogSink getLog() {
      return d_log;
   }

   /**
    * Opens the emailsocket, sets from and the reply to addresses to the same
    * 'strFrom' value.
    * @param   strFrom   The from part of the reply, if you do not want to use
    *                  special email program, but want to use a private email
    *                  use an address that for replies to that address.
    * @param   strTo The address/adresses to send the mail to, seperated by ','
    * @param   strSubject The subject of the mail
    * @return  a PrintWriter to write the body of the mail to
    * @throws  IOException when something goes wrong, incorrect email adress,
    *          unreachable mailhost
    */
   public PrintWriter open(String strFrom, String strTo, String strSubject)
   throws IOException {
      // The from address is also used as the reply-to address, and the content type is fixed to
      // text/html.
      d_pwOut = open(strFrom, strTo, strFrom, strSubject, "text/html");
      return d_pwOut;
   }

   /**
    * Opens the emailsocket. sets from and the reply to addresses to strReplyTo
    * and the header is set to type 'text/html'
    * @param   strFrom   The from part of the reply, if you do not want to use
    *                  special email program, but want to use a private email
    *                  use an address that for replies to that address.
    * @param   strTo  The address(es) to send the mail to, seperated by ','
    * @param   strReplyTo The email address to send replies to
    * @param   strSubject The subject of the mail
    * @return  a PrintWriter to write the body of the mail to
    * @throws  IOException when something goes wrong, incorrect email adress,
    *          unreachable mailhost
    */
   public PrintWriter open(String strFrom, String strTo, String strReplyTo, String strSubject) throws IOException {
     // The content type is fixed to text/html; use the five-argument open for any other type.
     d_pwOut = open(strFrom, strTo, strReplyTo, strSubject, "text/html");
     return d_pwOut;
   }

   /**
    * Opens the emailsocket
    * @param   strFrom   The from part of the reply, if you do not want to use
    *                  special email program, but want to use a private email
    *                  use an address that for replies to that address.
    * @param   strTo  The address(es) to send the mail to, seperated by ','
    * @param   strReplyTo The email address to send replies to
    * @param   strSubject The subject of the mail
    * @param   contentType The type of the content, e.g. 'text/html'
    * @return  a PrintWriter to write the body of the mail to
    * @throws  IOException when something goes wrong, incorrect email adress,
    *          unreachable mailhost
    */
   public abstract PrintWriter open(String strFrom, String strTo, String strReplyTo, String strSubject, String contentType) throws IOException;

   /**
    * This must be called at some point by the socket user, otherwise the
    * message will remain inside the socket after the socket is released.
    * @throws  IOException when something goes wrong, incorrect email adress,
    *          unreachable mailhost
    */
   public abstract void close() throws IOException;

   /**
    * Runs close for a socket that was opened but never closed, so a pending message is still
    * completed when the object is collected; there is no guarantee when, or whether, this runs.
    */
   protected void finalize() throws Throwable{
     if(d_pwOut != null){
       // An IOException from close propagates out of finalize, and then super.finalize is not
       // reached.
       close();
     }
     super.finalize();
   }
}
