/*
 * Sends account mail to a GreenMail SMTP server on a dynamic port, against the test database. Each
 * test creates users with unique names and addresses. It then drives PasswordResetRequests,
 * PasswordResetMail or AccountEmailChange and reads the received messages in order. The password
 * from the administrator's reset mail is used to sign in, and the e-mail change is accepted or
 * refused by the time of its pending record.
 */
package com.galvedor.server.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.mail.MailSender;
import com.galvedor.prop.Atom;
import com.galvedor.prop.MailProps;
import com.galvedor.server.db.BasicUserInfo;
import com.galvedor.server.db.DBUtilities;
import com.galvedor.server.db.TestDatabase;
import com.galvedor.user.SigninResult;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

import java.nio.file.Path;
import java.sql.Connection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

/**
 * The mails to the owners of accounts: the password reset links and the administrator's reset, and
 * the e-mail change completed by its link.
 */
class AccountMailTest {

	/**
	 * Registered as a static extension, so one SMTP server on a free port serves the class.
	 */
	@RegisterExtension
	static final GreenMailExtension smtp = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

	@TempDir
	Path dir;

	private MailSender sender;

	@BeforeEach
	void open() throws Exception {
		TestDatabase.open();
		MailProps mp = new MailProps(Atom.get("test"));
		mp.setString("host", "127.0.0.1");
		mp.setInt("port", smtp.getSmtp().getPort());
		mp.setString("defaultSender", "server@mail.test");
		mp.setString("directory", "MailQueue-test");
		sender = mp.getMailSender(Executors.newVirtualThreadPerTaskExecutor(), dir.toFile());
	}

	private static BasicUserInfo user(String password, String email) throws Exception {
		// The nanoTime suffix gives each run a new user name, so users left in the test database
		// from earlier runs do not collide.
		String name = "mail" + System.nanoTime();
		return BasicUserInfo.createNewUser(name, UserAuthentication.getInstance().createNewPasswordHash(name, password), false, email,
				null, false, null);
	}

	private static SigninResult signIn(BasicUserInfo user, String password) throws Exception {
		try (Connection con = DBUtilities.getPooledConnection()) {
			return UserAuthentication.getInstance().validatePasswordSignIn(con, user.userName, password).result;
		}
	}

	@Test
	void resetLinksGoToTheAccountsOfTheAddressAndTheAdministratorsResetMailsTheNewPassword() throws Exception {
		// A fresh address ensures accountsOf finds exactly the two accounts created here.
		String email = "reset" + System.nanoTime() + "@mail.test";
		BasicUserInfo first = user("First-Pass-1", email), second = user("Second-Pass-2", email);
		List<BasicUserInfo> accounts = PasswordResetRequests.accountsOf(email);
		assertEquals(2, accounts.size());
		// One account was mailed a moment ago: only the other one gets a link.
		assertEquals(1, PasswordResetRequests.mailLinks(accounts, info -> info.id != first.id, 900_000L,
				info -> "https://server.test/app/a/?prt=" + info.id, sender, MailDelivery.SEND_NOW, "127.0.0.1"));
		assertTrue(smtp.waitForIncomingEmail(5000, 1));
		assertTrue(GreenMailUtil.getBody(smtp.getReceivedMessages()[0]).contains("?prt=" + second.id));

		try (Connection con = DBUtilities.getPooledConnection()) {
			// The callback resets the password on the same connection, and null is the result
			// expected when the reset and mail succeed.
			assertNull(PasswordResetMail.resetAndMail(con, first.userName, email, sender, p -> first.resetPassword(con, p), MailDelivery::sendBounded));
		}
		assertTrue(smtp.waitForIncomingEmail(5000, 2));
		// Takes the new password from the second message, the administrator's reset mail.
		Matcher m = Pattern.compile("Your new password is: (\\S+)").matcher(smtp.getReceivedMessages()[1].getContent().toString());
		assertTrue(m.find());
		assertEquals(SigninResult.SUCCESS, signIn(first, m.group(1)));
		// After the reset the old password no longer signs in.
		assertEquals(SigninResult.INVALID_PASSWORD, signIn(first, "First-Pass-1"));
	}

	@Test
	void anEmailChangeCompletesWithinSeventyTwoHoursAndTellsTheOldAddress() throws Exception {
		String old = "old" + System.nanoTime() + "@mail.test", changed = "new" + System.nanoTime() + "@mail.test";
		BasicUserInfo user = user("Change-Pass-1", old);
		long now = System.currentTimeMillis();
		try (Connection con = DBUtilities.getPooledConnection()) {
			// The pending change is dated 73 hours back. The commit makes it visible to
			// completePending, which takes no connection from here.
			AccountEmailChange.writePending(con, user, changed, now - 73 * 3_600_000L);
			con.commit();
		}
		// Too late: nothing changes.
		assertNull(AccountEmailChange.completePending(user, changed, sender, MailDelivery.SEND_NOW, now));
		try (Connection con = DBUtilities.getPooledConnection()) {
			// Rewritten 71 hours back, the pending change falls within the limit and completes.
			AccountEmailChange.writePending(con, user, changed, now - 71 * 3_600_000L);
			con.commit();
		}
		// On success completePending returns the previous address, and the notice goes there,
		// naming the new one.
		assertEquals(old, AccountEmailChange.completePending(user, changed, sender, MailDelivery.SEND_NOW, now));
		BasicUserInfo after = UserAuthentication.getInstance().getUser(user.id).getBasicUserInfo();
		assertEquals(changed, after.email);
		assertTrue(AccountEmailChange.isVerified(after));
		assertTrue(smtp.waitForIncomingEmail(5000, 1));
		MimeMessage notice = smtp.getReceivedMessages()[0];
		assertEquals(old, notice.getAllRecipients()[0].toString());
		assertTrue(GreenMailUtil.getBody(notice).contains(changed));
	}
}
