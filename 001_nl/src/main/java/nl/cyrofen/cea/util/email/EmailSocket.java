package nl.cyrofen.cea.util.email;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Speaks SMTP line by line, either over its own socket to port 25 or over a reader and writer
 * supplied by the caller.
 */
public class EmailSocket extends AbstractSocket {
   public static final int INT_PORT = 25;

   public static final String STR_DOMAIN = "domain";
   public static final String STR_HOST = "host";
   public static final String STR_FROM = "from";
   public static final String STR_TO = "to";
   public static final String STR_REPLYTO = "replyto";
   public static final String STR_SUBJECT = "subject";

   /****************************************************************************
    *
    *   Properties
    *
    * ***************************************************************************
    */
   BufferedReader d_brIn = null;
   /**
    * Sent in the HELO command; it stays at this value only when the reader/writer constructor is
    * used.
    */
   String d_hostname = "test";
   java.net.Socket d_socket = null;
   /**
    * Records every line sent and received; the whole record is written to the log only when the
    * mailhost returns an error.
    */
   List d_mailhostinteractionlog = new Vector();

   /**
    * Action codes for actionCommand: send a line and read the reply, send a data line without
    * reading a reply, or read a reply without sending anything.
    */
   private static final int SENDCOMMAND_READREPLY = 0;
   private static final int SENDDATA_SKIPREPLY = 1;
   private static final int SKIPCOMMAND_READREPLY = 2;

   private static final boolean DEBUG = false;
   /****************************************************************************
    *
    *   Methods
    *
    * ***************************************************************************
    */
   /**
    * Constructor using an existing reader and writer for the mailhost connection.
    */
   public EmailSocket(BufferedReader brIn, PrintWriter pwOut) {
     // With this constructor no socket is owned, so close leaves the underlying streams to the
     // caller.
     d_brIn = brIn;
     d_pwOut = pwOut;
   }

   /** Constructor, sets the mailhost. */
   public EmailSocket(String strHostname) throws UnknownHostException,
   IOException {
      // Check for correct hostname
      if (strHostname == null || strHostname.length() == 0) {
         // A null or empty hostname is rejected before any connection is attempted.
         throw new UnknownHostException("incorrect mailhost '" + strHostname
         + "'");
      }

      // Open the network connection to the mailhost
      d_socket = new java.net.Socket(strHostname, INT_PORT);
      d_brIn = new BufferedReader(new InputStreamReader(d_socket.getInputStream()));
      d_pwOut = new PrintWriter(d_socket.getOutputStream());
      // The local host name, not the mailhost name, identifies this client in HELO.
      d_hostname = d_socket.getLocalAddress().getHostName();
   }

   /** This inner class will check the server reply.
    * The reply from a mail server starts with 3 digits followed by a space.
    * <pre>
    * 250 ...  success
    * 4x./5x.  with a '5' as second digit: failure, a warning is logged
    * 4x./5x.  otherwise: error, an exception is raised and the mail
    *          interaction is logged
    * </pre>
    * A missing reply line means the connection was closed and is an error.
    */
   private class Reply {
     /**
      * FAILURE only logs a warning, while ERROR aborts the exchange with an IOException.
      */
     public static final int SUCCESS = 0;
     public static final int FAILURE = 1;
     public static final int ERROR = 2;
     int status = SUCCESS;
     String line = "";
     public Reply(String aLine) {
       line = aLine;
       if (line == null) {
         status = ERROR;
         line = "Connection closed by mailhost";
       } else {
         // A status line needs three code characters followed by a space, so at least four
         // characters; for example "550 No such user" has ' ' at index 3.
         int iMinWidth = "000".length();
         if (line.length() > iMinWidth &&
             line.charAt(iMinWidth) == ' ') {
           char ch0 = line.charAt(0);
           char ch1 = line.charAt(1);
           if (ch0 == '4' || ch0 == '5') {
             // A second digit of '5', as in "550" or "450", is treated only as a warning; any
             // other 4xx or 5xx code, such as "421" or "554", is an error.
             if (ch1 == '5') {
               status = FAILURE;
             } else {
               status = ERROR;
             }
           }
         }
       }
     }
     public int getStatus() {
       return status;
     }

     public String toString() {
       return line;
     }
   }

   /** Action a multicommand.
    * The action is sent once for every comma separated part.
    * <br>SEND <action><part><cr/><lf/>
    */
   private String actionMultiCommand(String strAction, String strMulti) throws IOException {
      // Returns null in every case; when there is no writer or no list, no RCPT command is sent.
      if (strMulti == null || d_pwOut == null) {
         return null;
      }

      // Commas separate the addresses; empty items are skipped, and spaces are sent as they are,
      // so "a@x, b@y" sends "RCPT TO: b@y" for the second one.
      StringTokenizer st = new StringTokenizer(strMulti, ",", false);
      while (st.hasMoreTokens()) {
         String str = st.nextToken();
         actionCommand(strAction + str, SENDCOMMAND_READREPLY);
      }

      return null;
   }

   /**Action a single command.
    * The commandline will be send and, depending on the action, the reply
    * is read and checked.
    */
   private void actionCommand(String strCommand, int intAction)
   throws IOException {
      // Display the command and send to the using level
      if ((intAction == SENDDATA_SKIPREPLY || intAction == SENDCOMMAND_READREPLY) && d_pwOut != null) {
         // Lines sent with SKIPCOMMAND_READREPLY are neither logged nor sent.
         d_mailhostinteractionlog.add("---> " + strCommand);
         d_pwOut.println(strCommand);
         d_pwOut.flush();
      }

      // Read the reply?
      if (intAction == SKIPCOMMAND_READREPLY || intAction == SENDCOMMAND_READREPLY) {
         // Read the reply; continuation lines have a '-' after the code
         String strLine = d_brIn.readLine();
         while (strLine != null && strLine.length() > 3 && strLine.charAt(3) == '-') {
           d_mailhostinteractionlog.add("<--- " + strLine);
           strLine = d_brIn.readLine();
         }
         Reply reply = new Reply(strLine);
         d_mailhostinteractionlog.add("<--- " + reply);
         switch (reply.getStatus()){
           case Reply.ERROR:
             // Dumps the complete exchange so far, so the command that caused the error can be
             // seen together with what came before it.
             Iterator it = d_mailhostinteractionlog.iterator();
             while (it.hasNext()) {
               d_log.message((String)it.next());
             }
             throw new IOException("error from mailhost: " + reply);
           // The failing command is logged and the exchange continues with the next command.
           case Reply.FAILURE:
             d_log.message("---> " + strCommand);
             d_log.warning("Warning from mailhost: " + reply);
        }
     }
   }

   /**
    * @pre  open is not already completed
    * @post connection is open to the target mailserver, the header is send
    */
   public PrintWriter open(String strFrom, String strTo, String strReplyTo, String strSubject, String contentType)
   throws IOException {
      // close sets both fields to null, so a second open on the same instance is refused here.
      if (d_brIn == null || d_pwOut == null) {
         throw new IOException("EmailSocket already closed");
      }

      // First get the reply from the mailhost; the connection is OK
      actionCommand("", SKIPCOMMAND_READREPLY);

      // HELO to mailhost
      actionCommand("HELO "+d_hostname, SENDCOMMAND_READREPLY);

      // MAIL FROM:<sender> to mailhost
      actionCommand("MAIL FROM:" + strFrom, SENDCOMMAND_READREPLY);

      // RCPT TO: will be asked multiple times (one for every to address)
      actionMultiCommand("RCPT TO:", strTo);

      // DATA starts the content, E-mail content after this line
      actionCommand("DATA", SENDCOMMAND_READREPLY);

      // Send the mailheader
      if(strFrom != null)
      actionCommand("From:" + strFrom, SENDDATA_SKIPREPLY);
      // Header lines follow DATA, and the server sends no reply to them until the closing ".", so
      // reading a reply here would block.
      if(strTo != null)
      actionCommand("To:" + strTo, SENDDATA_SKIPREPLY);
      if(strReplyTo != null)
      actionCommand("Reply-To:" + strReplyTo, SENDDATA_SKIPREPLY);
      if(strSubject != null )
      actionCommand("Subject:" + strSubject, SENDDATA_SKIPREPLY);
      // A null content type is sent as the text "null".
      actionCommand("Content-type:" + contentType, SENDDATA_SKIPREPLY);
      // The empty line separates the header from the body; the caller's writes after this become
      // the body.
      actionCommand("", SENDDATA_SKIPREPLY); // The header is closed by an empty line

      // The body should be send now to the mailserver, the stream is returned
      return d_pwOut;
   }

   /**
    * The message is completed and sent to the mailhost, and the connection is
    * closed.
    */
   public void close() throws IOException {
      try {
      // Tell the mailhost the mailmessage is complete
      actionCommand(".", SENDCOMMAND_READREPLY);

      // Quit tells the mailhost the connection can be closed
      actionCommand("quit", SENDCOMMAND_READREPLY);
      } finally {

      // Connection is lost, nothing can be closed anymore
      d_brIn = null;
      // Clearing the writer stops finalize from running close a second time.
      d_pwOut = null;

      // Close the socket if it is used by this instance
      if(d_socket != null) d_socket.close();
      }
   }
}
