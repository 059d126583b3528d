package com.galvedor.server.user;

import com.galvedor.mail.Mail;
import com.galvedor.mail.MailSender;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.InternetAddress;

/**
 * Composes the mails the server writes to the owner of an account.
 */
public final class AccountMails {

	private AccountMails() {
	}

	/**
	 * Composes a notice from the default sender of the mail sender.
	 *
	 * @param sender the mail sender
	 * @param to the owner's address
	 * @param subject the subject
	 * @param body the text
	 * @return the mail
	 * @throws MessagingException when the sender has no default sender address or the mail cannot be
	 *         addressed
	 */
	public static Mail accountNotice(MailSender sender, String to, String subject, String body) throws MessagingException {
		InternetAddress from = sender.getDefaultSender();
		if (from == null)
			throw new MessagingException("the mail sender has no default sender address");
		Mail mail = sender.createMail();
		mail.setFrom(from);
		mail.addDestination(to);
		mail.setSubject(subject);
		mail.setText(body);
		return mail;
	}
}
