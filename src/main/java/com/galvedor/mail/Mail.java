package com.galvedor.mail;

import com.galvedor.ILog;
import com.galvedor.Utilities;
import com.galvedor.user.EmailAddressForm;

import jakarta.mail.Address;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

/** <p>One mail of a {@link MailSender}, made by {@link MailSender#createMail()}.
  *  It is sent at once ({@link #send(boolean)}) or queued: written as
  *  <code>&lt;index&gt;.eml</code> to the queue directory of the sender and
  *  sent by its executor, with retries ({@link #queue()}).</p>
  */
public class Mail
{
  private final MailSender sender;
  final MimeMessage message;
  final long index;
  private final File attachmentDir;

  boolean queued;                   // Its .eml file is in the queue directory
  Address[] recipients;             // Set to the unsent ones after a partial send, null for all
  private boolean disposed;


  Mail( MailSender sender, MimeMessage message, long index )
  {
    this.sender = sender;
    this.message = message;
    this.index = index;
    this.attachmentDir = null;
  }


  // A queued mail reloaded from its .eml file.
  Mail( MailSender sender, File file, File attachmentDir, long index )
    throws MessagingException, IOException
  {
    this.sender = sender;
    this.index = index;
    this.attachmentDir = attachmentDir;
    try( InputStream in = new BufferedInputStream(new FileInputStream(file)) )
    {
      this.message = new MimeMessage( sender.session, in );
    }
    this.queued = true;
  }


  public MimeMessage getMessage()
  {
    return message;
  }


  /** @return The recipients still to get the mail: all of To, CC and BCC, or
    *          those left after a partial send; <b>null</b> if none
    */
  public Address[] getRecipients() throws MessagingException
  {
    return recipients != null ? recipients : message.getAllRecipients();
  }


  public void setFrom( InternetAddress from ) throws MessagingException
  {
    message.setFrom( from );
  }


  public void setFrom( String from ) throws MessagingException
  {
    message.setFrom( new InternetAddress(from, true) );
  }


  public void addDestination( InternetAddress to ) throws MessagingException
  {
    message.addRecipient( Message.RecipientType.TO, to );
  }


  /** @param to One address or several, separated by commas
    */
  public void addDestination( String to ) throws MessagingException
  {
    message.addRecipients( Message.RecipientType.TO, InternetAddress.parse(to, true) );
  }


  public void addCC( InternetAddress[] cc ) throws MessagingException
  {
    message.addRecipients( Message.RecipientType.CC, cc );
  }


  public void addBCC( InternetAddress[] bcc ) throws MessagingException
  {
    message.addRecipients( Message.RecipientType.BCC, bcc );
  }


  /** @param bcc One address or several, separated by commas
    */
  public void addBCC( String bcc ) throws MessagingException
  {
    message.addRecipients( Message.RecipientType.BCC, InternetAddress.parse(bcc, true) );
  }


  public void setSubject( String subject ) throws MessagingException
  {
    message.setSubject( subject, "UTF-8" );
  }


  /** <p>Sets the text of the mail, in UTF-8.</p>
    *  @throws IllegalStateException The message cannot take the text
    */
  public void setText( String text )
  {
    try
    {
      message.setText( text, "UTF-8" );
    }
    catch( MessagingException e )
    {
      throw new IllegalStateException( "The text of the mail cannot be set: " + e.getMessage(), e );
    }
  }


  /** <p>Sends the mail at once and disposes of it.</p>
    *  @return <b>true</b> sent, <b>false</b> not sent: no recipient or the sender is disposed
    *  @throws MessagingException The send failed
    */
  public boolean send() throws MessagingException
  {
    return send( true );
  }


  /** <p>Sends the mail at once.</p>
    *  @param disposeMail Disposes of the mail even when the send fails
    *  @return <b>true</b> sent, <b>false</b> not sent: no recipient or the sender is disposed
    *  @throws MessagingException The send failed
    */
  public boolean send( boolean disposeMail ) throws MessagingException
  {
    checkRecipients();
    message.saveChanges();
    return sender.sendMail( this, disposeMail );
  }


  /** <p>Writes the mail to the queue directory of the sender and hands it to
    *  its executor, which sends it and tries again after a failure.</p>
    *  @return <b>true</b> queued, <b>false</b> the sender is disposed
    *  @throws MessagingException The mail cannot be composed or a recipient has a reserved domain
    *  @throws IOException The mail file cannot be written
    */
  public boolean queue() throws MessagingException, IOException
  {
    checkRecipients();
    message.saveChanges();
    final File file = new File( sender.getQueueDirectory(), index + ".eml" );
    try( OutputStream out = new BufferedOutputStream(new FileOutputStream(file)) )
    {
      message.writeTo( out );
    }

    queued = true;
    if( sender.enqueue(this) )
      return true;

    queued = false;
    Files.deleteIfExists( file.toPath() );
    return false;
  }


  // A mail to a reserved domain is refused unless the SMTP host is this machine (MDV-D-34).
  private void checkRecipients() throws MessagingException
  {
    final InternetAddress reserved = sender.findReservedRecipient( getRecipients() );
    if( reserved != null )
      throw new MessagingException( "The recipient " + EmailAddressForm.masked(reserved.getAddress())
        + " is in a reserved domain, where no mailbox is" );
  }


  /** <p>Done with the mail: a queued one has its .eml file and attachment
    *  directory deleted.</p>
    */
  public synchronized void dispose()
  {
    if( disposed )
      return;

    disposed = true;
    if( queued )
    {
      try
      {
        Files.deleteIfExists( new File(sender.getQueueDirectory(), index + ".eml").toPath() );
        if( attachmentDir != null )
          Utilities.deleteDirectoryRecursive( attachmentDir.toPath(), null );
      }
      catch( IOException ex )
      {
        ILog.WARNING( getClass(), "Failed deleting the queued file of mail " + index, ex );
      }
    }
  }
}
