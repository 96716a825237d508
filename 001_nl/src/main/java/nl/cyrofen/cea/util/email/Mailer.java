/*
 * Builds an HTML mail with optional file attachments and sends it over SMTP through JavaMail. The
 * constructors fix the SMTP host and may also set the recipient. The setters store the subject and
 * the sender, and send reads all of them. A setter that fails to parse its sender leaves the
 * sender null, so send then omits the From header.
 */
package nl.cyrofen.cea.util.email;

import java.io.UnsupportedEncodingException;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/** This class provides standard mailer. */
public class Mailer {
  /****************************************************************************
   *
   *   Constants
   *
   * ***************************************************************************
   */
  private static final String STR_SMTP_PROP_NAME = "mail.smtp.host";
  /**
   * MIME type of the first body part, so the body string passed to send is always treated as HTML.
   */
  private static final String STR_CONTENT_HTML = "text/html";

  /****************************************************************************
   *
   *   Properties
   *
   * ***************************************************************************
   */
  private String d_smtp;
  /**
   * Recipient string, which may hold several comma-separated addresses; it is parsed only when
   * send runs.
   */
  private String d_recipient;
  private String d_subject;
  private InternetAddress d_from;

  /****************************************************************************
   *
   *   Methods
   *
   * ***************************************************************************
   */
  /** Constructor. */
  public Mailer(String smtp, String recipient) {
    d_smtp = smtp;
    d_recipient = recipient;
    d_subject = null;
    d_from = null;
  }

  /** Constructor. */
  public Mailer(String smtp) {
    d_smtp = smtp;
    d_recipient = null;
    d_subject = null;
    d_from = null;
  }
  /**
   * Constructor without any settings.
   */
  protected Mailer() {
  }

  /**
   * Set recipient of the mail.
   */
  public void setRecipient(String recipient) {
    d_recipient = recipient;
  }

  /**
   * Set subject of the mail.
   */
  public void setSubject(String subj) {
    d_subject = subj;
  }

  /**
   * Set from address of the mail.
   */
  public void setFrom(String fromAddress) {
    try {
      // An address that InternetAddress rejects clears the sender instead of throwing.
      d_from = new InternetAddress(fromAddress);
    } catch (AddressException e) {
      d_from = null;
    }
  }

  /**
   * Set from address and from name of the mail.
   */
  public void setFrom(String fromAddress, String fromName) {
    try {
      d_from = new InternetAddress(fromAddress, fromName);
    } catch (UnsupportedEncodingException e) {
      d_from = null;
    }
  }

  /**
   * Set from address to empty address and set from name of the mail.
   */
  public void setFromNameOnly(String fromName) {
    try {
      // Keeps a display name with an empty address part.
      d_from = new InternetAddress("", fromName);
    } catch (UnsupportedEncodingException e) {
      d_from = null;
    }
  }

  /**
   * Send mail with attachments.
   */
  public void send(String sHtml, String[] attach) throws MessagingException {
    Properties props = System.getProperties();
    // System.getProperties returns the live JVM properties, so this also changes the host for any
    // other code that reads them.
    props.put(STR_SMTP_PROP_NAME, d_smtp);
    Session session = Session.getDefaultInstance(props, null);
    Message msg = new MimeMessage(session);
    // With strict set to false, parse splits the comma-separated list and is lenient with the
    // address syntax.
    msg.setRecipients(Message.RecipientType.TO,  InternetAddress.parse(d_recipient, false));
    if (d_from != null) msg.setFrom(d_from);
    if (d_subject != null) msg.setSubject(d_subject);
    // The HTML text is the first part; each attachment is appended after it in array order.
    BodyPart bpt = new MimeBodyPart();
    bpt.setContent(sHtml,STR_CONTENT_HTML);
    Multipart mpt = new MimeMultipart();
    mpt.addBodyPart(bpt);
    if (attach != null) {
      for (int i = 0; i < attach.length; i++) {
        BodyPart abpt = new MimeBodyPart();
        abpt.setDataHandler( new DataHandler( new FileDataSource(attach[i])  )  );
        // The attachment name is the path string exactly as given, directory included.
        abpt.setFileName(attach[i]);
        mpt.addBodyPart(abpt);
      }
    }
    msg.setContent(mpt);
    Transport.send(msg);
  }
}
