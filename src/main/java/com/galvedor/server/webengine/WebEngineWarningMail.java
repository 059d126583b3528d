package com.galvedor.server.webengine;

import com.galvedor.ILog;
import com.galvedor.mail.Mail;
import com.galvedor.mail.MailSender;
import com.galvedor.server.push.engine.store.ConnectionSource;
import com.galvedor.user.EmailAddressForm;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.InternetAddress;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/// Administrator mail addresses for mails about the web-engine support table, and the
/// sending of such a mail over the default sender of the server.
public final class WebEngineWarningMail
{
	private WebEngineWarningMail()
	{
	}

	/// The addresses of the enabled users of the enabled administrators group: trimmed,
	/// well-formed, not seeded, without duplicates.
	public static List<String> recipients(ConnectionSource source) throws SQLException
	{
		List<String> addresses= new ArrayList<>();
		// The group name is matched lowercase; the group must be not disabled, the user's disabled
		// column null.
		try(Connection c= source.open();
			PreparedStatement stmt= c.prepareStatement("SELECT DISTINCT u.email" +
				" FROM IZS.USERS u, IZS.USER_GROUPS ug, IZS.GROUPS g" +
				" WHERE u.uid=ug.uid AND ug.gid=g.gid" +
				" AND g.name_lower=? AND g.disabled=? AND u.disabled IS NULL AND u.email IS NOT NULL"))
		{
			stmt.setString(1, "administrators");
			stmt.setBoolean(2, false);
			try(ResultSet rs= stmt.executeQuery())
			{
				while(rs.next())
				{
					String email= rs.getString(1);
					if(email== null)
						continue;
					email= email.trim();
					if(email.isEmpty())
						continue;
					// Trimming can join addresses DISTINCT kept apart, hence the check for
					// duplicates here.
					if(!EmailAddressForm.isWellFormed(email)|| EmailAddressForm.isSeededEmail(email))
						continue;
					if(!addresses.contains(email))
						addresses.add(email);
				}
			}
		}
		return addresses;
	}

	/// Sends the mail from the default sender address to itself, with the administrators as
	/// BCC. Returns the number of recipients, 0 when no mail is sent.
	public static int send(MailSender defaultSender, ConnectionSource source, String subject,
		String body) throws SQLException, MessagingException
	{
		// Checked before the database is queried, so a server without a sender never opens a
		// connection.
		if(defaultSender== null)
		{
			ILog.INFO(WebEngineWarningMail.class, "Web engine warning mail not sent: "+
				"the server has no default mail sender");
			return 0;
		}
		List<String> addresses= recipients(source);
		if(addresses.isEmpty())
		{
			ILog.INFO(WebEngineWarningMail.class, "Web engine warning mail not sent: "+
				"no enabled administrator has an email address");
			return 0;
		}
		InternetAddress sender= defaultSender.getDefaultSender();
		// Unlike the cases above, this fails the call instead of returning 0.
		if(sender== null)
			throw new MessagingException("the mail sender has no default sender address");
		Mail mail= defaultSender.createMail();
		mail.setFrom(sender);
		// The sender is the visible destination, the administrators get blind copies.
		mail.addDestination(sender);
		for(String address: addresses)
			mail.addBCC(address);
		mail.setSubject(subject);
		mail.setText(body);
		mail.send(true);
		// The count holds the administrators only, not the sender in the To line.
		return addresses.size();
	}
}
