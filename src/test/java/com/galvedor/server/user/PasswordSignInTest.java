/*
 * Checks both halves of failed sign-in handling. First comes the password check against the user
 * row, with its failure counter forced so that one more failure starts a hold. Then comes the
 * recorder, which stores a failed attempt and mails the owner through a GreenMail SMTP server on a
 * free port. The user is created with French as its language and with an e-mail address, so the
 * received message can be matched by recipient and subject. The mail sender keeps its queue on
 * disk in the JUnit temporary directory.
 */
package com.galvedor.server.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.mail.Mail;
import com.galvedor.mail.MailSender;
import com.galvedor.prop.Atom;
import com.galvedor.prop.MailProps;
import com.galvedor.server.db.BasicUserInfo;
import com.galvedor.server.db.DBUtilities;
import com.galvedor.server.db.TestDatabase;
import com.galvedor.user.FailedSignInStep;
import com.galvedor.user.SigninResult;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

class PasswordSignInTest {

	@RegisterExtension
	static final GreenMailExtension smtp = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

	@TempDir
	Path dir;

	@Test
	void aWrongPasswordIsRecordedHoldsTheAccountAndIsMailedToTheOwner() throws Exception {
		TestDatabase.open();
		UserAuthentication ua = UserAuthentication.getInstance();
		String name = "signin" + System.nanoTime(), email = name + "@mail.test";
		BasicUserInfo info = BasicUserInfo.createNewUser(name, ua.createNewPasswordHash(name, "Right-Pass-42"), false, email, "fr",
				false, Map.of("IZS-EmailVerify", email + ",3,1"));
		try (Connection con = DBUtilities.getPooledConnection()) {
			assertEquals(SigninResult.SUCCESS, ua.validatePasswordSignIn(con, name, "Right-Pass-42").result);
			assertEquals(SigninResult.INVALID_PASSWORD, ua.validatePasswordSignIn(con, name, "wrong").result);
			// 14 failures, the last one longer ago than the longest retry delay: the 15th holds the account.
			try (PreparedStatement ps = con.prepareStatement("UPDATE IZS.USERS SET fail_count=14,last_fail=? WHERE uid=?")) {
				// 11 * 60_000 places the last failure 660,000 ms, eleven minutes, in the past.
				// That is beyond the longest retry delay named in the comment above, so the next
				// attempt is checked rather than refused for coming too soon.
				ps.setLong(1, System.currentTimeMillis() - 11 * 60_000L);
				ps.setLong(2, info.id);
				ps.executeUpdate();
			}
			// The forged counters are committed before the next sign-in reads them.
			con.commit();
			UserAuthenticationInfo held = ua.validatePasswordSignIn(con, name, "wrong");
			assertEquals(SigninResult.INVALID_PASSWORD, held.result);
			// The 15th failure is still reported as an invalid password, but its result carries
			// the first hold length.
			assertEquals(AccountHold.FIRST_MS, held.getHoldMillis());
			// While held, even the right password is refused unchecked.
			assertEquals(SigninResult.TOO_MANY_INVALID_LOGINS_RETRY_LATER, ua.validatePasswordSignIn(con, name, "Right-Pass-42").result);
		}

		MailProps mp = new MailProps(Atom.get("test"));
		mp.setString("host", "127.0.0.1");
		mp.setInt("port", smtp.getSmtp().getPort());
		mp.setString("defaultSender", "server@mail.test");
		mp.setString("directory", "MailQueue-test");
		// A virtual-thread executor sends the mail, and the temporary directory holds the queue
		// directory named above.
		MailSender sender = mp.getMailSender(Executors.newVirtualThreadPerTaskExecutor(), dir.toFile());
		FailedSignInStore store = new FailedSignInStore(DBUtilities::getPooledConnection);
		// The notifier gets the real clock, a user lookup that finds nothing, the sender,
		// Mail::queue to queue messages, two fixed numeric settings and an application address.
		FailedSignInNotifier notifier = new FailedSignInNotifier(store, System::currentTimeMillis, uid -> null, () -> sender, Mail::queue,
				() -> 15, () -> 3, () -> "https://server.test/app/x/");
		// Runnable::run runs the recorder's work on the calling thread. The attempt is therefore
		// already stored when onFailure returns, and recorder.list can read it.
		FailedSignInRecorder recorder = new FailedSignInRecorder(store, Runnable::run, notifier);
		BasicUserInfo current;
		try (Connection con = DBUtilities.getPooledConnection()) {
			// The user is read again after the hold so the recorder works from the current row.
			current = BasicUserInfo.newBasicUserInfo(con, info.id);
		}
		recorder.onFailure(null, current, FailedSignInStep.CODE, true, false, null);

		// A wrong code after a right password is mailed at once, in the owner's language, telling the lock.
		assertTrue(smtp.waitForIncomingEmail(5000, 1));
		// Exactly one message is expected. Its subject is French because the user was created with
		// language "fr".
		MimeMessage mail = smtp.getReceivedMessages()[0];
		assertEquals(email, mail.getAllRecipients()[0].toString());
		assertEquals("Votre compte est temporairement verrouillé", mail.getSubject());
		List<FailedSignInStore.Attempt> attempts = recorder.list(info.id);
		assertEquals(1, attempts.size());
		// The stored attempt records that a warning mail went out and that the failure came after
		// a right password.
		assertEquals("WARNING", attempts.get(0).mailKind());
		assertTrue(attempts.get(0).afterPassword());
	}
}
