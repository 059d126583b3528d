package com.galvedor.mail;

import com.galvedor.user.EmailAddressForm;

import jakarta.mail.Address;
import jakarta.mail.MessagingException;
import jakarta.mail.SendFailedException;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.angus.mail.smtp.SMTPAddressFailedException;
import org.eclipse.angus.mail.smtp.SMTPSendFailedException;
import org.eclipse.angus.mail.smtp.SMTPSenderFailedException;

/** <p>What a failed send tells: the SMTP reply code, the recipients that
  *  accepted the mail and those still to be tried. A reply of 5xx with no
  *  recipient left to try is permanent; anything else (4xx, no connection,
  *  a time-out) may pass and is tried again.</p>
  */
public final class MailFailure
{
  private static final Address[] NONE = {};
  private static final Pattern ADDRESS = Pattern.compile( "[^\\s<>\"'(),;:\\[\\]@]+@[A-Za-z0-9.-]+" );

  private final MessagingException exception;
  private final int replyCode;                    // -1 if the failure carries no SMTP reply
  private final Address[] accepted, unsent, refused;


  private MailFailure( MessagingException exception, int replyCode, Address[] accepted, Address[] unsent, Address[] refused )
  {
    this.exception = exception;
    this.replyCode = replyCode;
    this.accepted = accepted;
    this.unsent = unsent;
    this.refused = refused;
  }


  public static MailFailure of( MessagingException ex )
  {
    Address[] accepted = NONE, unsent = NONE, refused = NONE;
    if( ex instanceof SendFailedException sfe )
    {
      accepted = orNone( sfe.getValidSentAddresses() );
      unsent = orNone( sfe.getValidUnsentAddresses() );
      refused = orNone( sfe.getInvalidAddresses() );
    }

    // The first reply code in the chain; a 5xx one found later wins over a 4xx one, so a
    // recipient refused for good is not hidden by one that is only deferred.
    int code = -1;
    for( Exception e = ex; e != null; e = e instanceof MessagingException me ? me.getNextException() : null )
    {
      final int c = replyCode( e );
      if( c > 0 && (code < 0 || (c >= 500 && code < 500)) )
        code = c;
    }

    return new MailFailure( ex, code, accepted, unsent, refused );
  }


  private static int replyCode( Exception e )
  {
    if( e instanceof SMTPSendFailedException s )
      return s.getReturnCode();
    if( e instanceof SMTPAddressFailedException a )
      return a.getReturnCode();
    if( e instanceof SMTPSenderFailedException f )
      return f.getReturnCode();
    return -1;
  }


  private static Address[] orNone( Address[] addrs )
  {
    return addrs != null ? addrs : NONE;
  }


  /** @return <b>true</b> the server refused the mail for good (5xx) and no recipient is left to try
    */
  public boolean isPermanent()
  {
    return replyCode >= 500 && replyCode < 600 && unsent.length == 0;
  }


  /** @return The recipients that got the mail, empty if none
    */
  public Address[] getAccepted()
  {
    return accepted.clone();
  }


  /** @return The valid recipients that did not get the mail yet, empty if none
    */
  public Address[] getUnsent()
  {
    return unsent.clone();
  }


  /** @return The failure as one line for the log, with the addresses masked
    */
  public String describe()
  {
    final StringBuilder sb = new StringBuilder();
    if( replyCode > 0 )
      sb.append( "SMTP reply " ).append( replyCode ).append( ": " );
    sb.append( masked(String.valueOf(exception.getMessage()).trim()) );
    if( refused.length > 0 )
      sb.append( ", refused " ).append( masked(Arrays.toString(refused)) );
    if( accepted.length > 0 )
      sb.append( ", accepted by " ).append( accepted.length ).append( " recipient(s)" );
    return sb.toString();
  }


  /** <p>Masks every e-mail address in the text, e.g. "to john@example.org"
    *  becomes "to j***@example.org".</p>
    *
    *  @return The masked text, <b>null</b> for <b>null</b>
    */
  public static String masked( String text )
  {
    if( text == null )
      return null;

    final Matcher m = ADDRESS.matcher( text );
    final StringBuilder sb = new StringBuilder();
    while( m.find() )
      m.appendReplacement( sb, Matcher.quoteReplacement(EmailAddressForm.masked(m.group())) );
    m.appendTail( sb );
    return sb.toString();
  }
}
