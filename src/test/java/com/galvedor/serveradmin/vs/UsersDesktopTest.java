/*
 * Tests the users page end to end against a test database and a GreenMail SMTP server on a dynamic
 * port. Before each test a mail sender is pointed at that server, and the shell subclass returns
 * it as its default sender, so every mail the page sends lands in GreenMail. One admin session
 * acts as a newly created administrator whose reauthenticate calls run a real password sign-in. It
 * adds a user, disables and re-enables it, changes its address, sets and then resets its password,
 * ends a sign-in hold, signs out its devices and deletes it. Changes to the address, the password
 * and the devices wait at a confirmation dialog until the administrator's password is typed, and
 * the test counts the received mails after each.
 */
package com.galvedor.serveradmin.vs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.NotFoundException;
import com.galvedor.gyro.IUserAuthenticationUI;
import com.galvedor.mail.MailSender;
import com.galvedor.prop.Atom;
import com.galvedor.prop.MailProps;
import com.galvedor.prop.vs.VSTable;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.server.ServerShell;
import com.galvedor.server.db.BasicUserInfo;
import com.galvedor.server.db.DBUtilities;
import com.galvedor.server.db.TestDatabase;
import com.galvedor.server.user.AccountEmailChange;
import com.galvedor.server.user.PasswordResetMail;
import com.galvedor.server.user.UserAuthentication;
import com.galvedor.user.SigninResult;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

/**
 * The users page: a user is added, edited, disabled and deleted; the changes of its credentials and
 * devices wait for the administrator's password.
 */
class UsersDesktopTest {

	@RegisterExtension
	static final GreenMailExtension smtp = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

	@TempDir
	Path dir;

	/**
	 * Built in open() before each test and disposed in the test's finally.
	 */
	private MailSender sender;

	@BeforeEach
	void open() throws Exception {
		TestDatabase.open();
		MailProps mp = new MailProps(Atom.get("test"));
		mp.setString("host", "127.0.0.1");
		mp.setInt("port", smtp.getSmtp().getPort());
		mp.setString("defaultSender", "server@mail.test");
		mp.setString("directory", "MailQueue-test");
		// The sender sends through the GreenMail port set above and runs on a virtual-thread
		// executor.
		sender = mp.getMailSender(Executors.newVirtualThreadPerTaskExecutor(), dir.toFile());
	}

	private static BasicUserInfo account(String name, String password) throws Exception {
		return BasicUserInfo.createNewUser(name, UserAuthentication.getInstance().createNewPasswordHash(name, password), false, name + "@mail.test",
				null, false, null, "Administrators");
	}

	private static SigninResult signIn(String name, String password) throws Exception {
		try (Connection con = DBUtilities.getPooledConnection()) {
			// The pooled connection is closed on return, and only the result of the sign-in is
			// kept.
			return UserAuthentication.getInstance().validatePasswordSignIn(con, name, password).result;
		}
	}

	private static BasicUserInfo read(String name) throws Exception {
		try (Connection con = DBUtilities.getPooledConnection()) {
			// Throws NotFoundException for a deleted user, as the last step relies on.
			return BasicUserInfo.newBasicUserInfo(con, name, false);
		}
	}

	/**
	 * Selects the row whose column 0 equals the name. With no match the selection stays as it was;
	 * with several matches the last one wins.
	 */
	private static void select(VSTable table, String name) {
		for (int i = 0; i < table.getRowCount(); i++)
			if (table.getRow(i).getValue(0).toString().equals(name))
				table.setSelection(i);
	}

	/** Types the password into the re-confirmation dialog and confirms. */
	private static void confirm(VirtualSpace page, String password) throws Exception {
		page.getField("confirm/password").set_String(password);
		assertNull(page.getAction("confirm/ok").invokeExecute(null));
	}

	private String last(AdminSession session) {
		return session.messages.get(session.messages.size() - 1);
	}

	@Test
	void anAdministratorManagesAUserAndItsCredentialsBehindAPasswordCheck() throws Exception {
		// createDirectories returns the conf path, and getParent brings it back to the temporary
		// directory, where CONFIG_FILE is resolved. $extServerURL is the base of the verification
		// link checked later.
		Files.writeString(Files.createDirectories(dir.resolve("conf")).getParent().resolve(ServerShell.CONFIG_FILE),
				"<props version=\"1\"><prop class=\"com.galvedor.server.prop.ServerSettings\" name=\"settings\">"
						+ "<StringProp name=\"$extServerURL\">https://server.test</StringProp></prop></props>");
		final ServerShell shell = new ServerShell(dir.toFile(), Map.of()) {
			@Override
			public MailSender getDefaultMailSender() {
				return sender;
			}
		};
		try {
			// The nanoTime suffix keeps these names unique within the shared test database.
			String boss = "boss" + System.nanoTime(), name = "ann" + System.nanoTime();
			account(boss, "Boss-Pass-1");
			AdminSession session = new AdminSession();
			session.user = UserAuthentication.getInstance().getUser(boss);
			session.authentication = (IUserAuthenticationUI)Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] { IUserAuthenticationUI.class }, (p, m, a) -> "reauthenticate".equals(m.getName()) ? signIn(boss, (String)a[1]) : null);
			// Answer 0 confirms every question the page asks.
			session.answer = 0;
			VirtualSpace page = session.open("users");
			VSTable users = page.getTable("users/users");

			// Added with a group besides Default.
			assertNull(page.getAction("users/addUser").invokeExecute(null));
			page.getField("userDetails/userName").set_String(name);
			page.getField("userDetails/email").set_String(name + "@mail.test");
			page.getField("userDetails/password1").set_String("Ann-Pass-1");
			page.getField("userDetails/password2").set_String("Ann-Pass-1");
			VSTable groups = page.getTable("userDetails/groups");
			// The first available group is added, so the user ends up with Default plus that
			// group, two in all.
			groups.setSelection(0);
			String group = groups.getRow(0).getValue(0).toString();
			assertNull(page.getAction("userDetails/addGroup").invokeExecute(null));
			assertTrue(page.getAction("userDetails/save").isEnabled());
			assertNull(page.getAction("userDetails/save").invokeExecute(null));
			final BasicUserInfo ann = read(name);
			assertEquals(2, ann.getGroups(true).length);
			assertTrue(Arrays.stream(ann.getGroups(true)).anyMatch(g -> g.getName().equals(group)));
			assertEquals(SigninResult.SUCCESS, signIn(name, "Ann-Pass-1"));

			// Disabled.
			select(users, name);
			assertNull(page.getAction("users/editUser").invokeExecute(null));
			page.getField("userDetails/disabledReason").set_String("on leave");
			assertNull(page.getAction("userDetails/save").invokeExecute(null));
			assertEquals("on leave", read(name).getDisabledReasonText());
			// Setting the reason to null re-enables the user.
			page.getField("userDetails/disabledReason").set_String(null);
			assertNull(page.getAction("userDetails/save").invokeExecute(null));
			assertNull(read(name).getDisabledReasonText());

			// A new address waits for the administrator's password, then is mailed its verification link;
			// the old address is told.
			assertNull(page.getAction("users/editUser").invokeExecute(null));
			page.getField("userDetails/email").set_String("new-" + name + "@mail.test");
			// The save alone leaves the stored address unchanged until the password dialog is
			// confirmed.
			assertNull(page.getAction("userDetails/save").invokeExecute(null));
			assertEquals(name + "@mail.test", read(name).email);
			// A wrong password keeps the dialog open, and its message names the administrator.
			confirm(page, "wrong");
			assertEquals("Wrong: " + boss, page.getField("confirm/message").get_String());
			confirm(page, "Boss-Pass-1");
			assertEquals("new-" + name + "@mail.test", read(name).email);
			assertFalse(AccountEmailChange.isVerified(read(name)));
			// The count is cumulative: two mails here, one to each address. The password notice
			// makes three, the reset mail four, and the device sign-out five.
			assertTrue(smtp.waitForIncomingEmail(5000, 2));
			// The link is the external server URL, then vem=, the user id and a dot.
			String link = "https://server.test?vem=" + ann.id + ".";
			assertTrue(Arrays.stream(smtp.getReceivedMessages()).anyMatch(m -> GreenMailUtil.getBody(m).contains(link)));
			assertTrue(last(session).contains("A verification link was mailed"), last(session));

			// A password is set: the owner is told.
			assertNull(page.getAction("users/editUser").invokeExecute(null));
			page.getField("userDetails/reinitPassword").set_Boolean(true);
			// With mustChange off, the typed password works for a sign-in at once.
			page.getField("userDetails/mustChange").set_Boolean(false);
			page.getField("userDetails/password1").set_String("Set-By-Boss-2");
			page.getField("userDetails/password2").set_String("Set-By-Boss-2");
			assertNull(page.getAction("userDetails/save").invokeExecute(null));
			confirm(page, "Boss-Pass-1");
			assertEquals(SigninResult.SUCCESS, signIn(name, "Set-By-Boss-2"));
			assertTrue(smtp.waitForIncomingEmail(5000, 3));

			// A reset is mailed to the unverified address once the administrator chooses it.
			assertNull(page.getAction("users/editUser").invokeExecute(null));
			// No password is typed this time. The reset mail carries one, and the pattern below
			// reads it from the mail's body.
			page.getField("userDetails/reinitPassword").set_Boolean(true);
			assertNull(page.getAction("userDetails/save").invokeExecute(null));
			confirm(page, "Boss-Pass-1");
			assertTrue(smtp.waitForIncomingEmail(5000, 4));
			Matcher reset = null;
			// Keeps the matcher of the last received mail whose subject is the reset subject.
			for (MimeMessage m : smtp.getReceivedMessages())
				if (m.getSubject().equals(PasswordResetMail.SUBJECT))
					reset = Pattern.compile("Your new password is: (\\S+)").matcher(m.getContent().toString());
			assertTrue(reset.find(), Arrays.toString(smtp.getReceivedMessages()));
			assertEquals(SigninResult.SUCCESS, signIn(name, reset.group(1)));

			// The hold after 16 failed sign-ins is ended.
			try (Connection con = DBUtilities.getPooledConnection()) {
				for (int i = 0; i < 16; i++)
					UserAuthentication.getInstance().getUser(ann.id).getBasicUserInfo().updateFailedLogin(con, null);
				con.commit();
			}
			assertNull(page.getAction("users/editUser").invokeExecute(null));
			assertTrue(page.getAction("userDetails/endHold").isEnabled());
			assertNull(page.getAction("userDetails/endHold").invokeExecute(null));
			assertEquals(0, read(name).getFailCount());
			// The message carries the failure count 16 and the user's name.
			assertTrue(last(session).endsWith("User unlocked: 16, " + name), last(session));

			// Its devices are signed out behind the password.
			UserAuthentication.getInstance().getDeviceTokenStore().issue(ann.id, "app", "device-1", "Phone");
			assertNull(page.getAction("users/editUser").invokeExecute(null));
			assertNull(page.getAction("userDetails/signOutDevices").invokeExecute(null));
			// The device token stays until the administrator's password is confirmed.
			assertEquals(1, UserAuthentication.getInstance().getDeviceTokenStore().list(ann.id).size());
			confirm(page, "Boss-Pass-1");
			assertTrue(UserAuthentication.getInstance().getDeviceTokenStore().list(ann.id).isEmpty());
			assertTrue(last(session).contains("User signed out: 1, 0, " + name), last(session));
			assertTrue(smtp.waitForIncomingEmail(5000, 5));

			// Deleted.
			select(users, name);
			// With answer 0 the delete is confirmed, and the user can no longer be read.
			assertNull(page.getAction("users/deleteUser").invokeExecute(null));
			assertThrows(NotFoundException.class, () -> read(name));
		}
		finally {
			// The mail sender is disposed before the shell.
			sender.dispose();
			shell.dispose();
		}
	}
}
