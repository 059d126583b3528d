package com.galvedor.mail;

import com.galvedor.prop.MailProps;

import jakarta.mail.Authenticator;
import jakarta.mail.PasswordAuthentication;

/** <p>The credentials of a mail sender for the SMTP server: its settings
  *  <code>userName</code> and <code>password</code>.</p>
  */
public class SmtpAuthenticator extends Authenticator
{
  private final PasswordAuthentication authentication;


  public SmtpAuthenticator( MailProps props )
  {
    final String userName = props.getString( "userName" );
    final String password = props.getString( "password" );
    this.authentication = userName != null && !userName.isBlank()
      ? new PasswordAuthentication( userName.trim(), password != null ? password : "" ) : null;
  }


  /** @return The credentials, <b>null</b> when no user name is set
    */
  @Override
  public PasswordAuthentication getPasswordAuthentication()
  {
    return authentication;
  }
}
