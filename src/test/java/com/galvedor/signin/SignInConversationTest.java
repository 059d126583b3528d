/*
 * Drives the SignIn module's screens end to end against one server shared by every test. Each test
 * opens a fresh client through AppLink, finds the application session that client created, and
 * runs actions through the session gyro as the client's events would. open() plays the client's
 * side of the opening by answering the passkey-capabilities request, and press() sets fields, runs
 * an action and reports the focused screen with its message. Mail goes to an in-process SMTP
 * server, and failed attempts are read back from FailedSignInRecorder. With no licence, a right
 * password ends at the licence gate; the sign-out test sets the session's user by reflection
 * instead.
 */
package com.galvedor.signin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.prop.Atom;
import com.galvedor.prop.EnvProps;
import com.galvedor.prop.MailProps;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.server.app.AppDefinition;
import com.galvedor.server.app.DemoProject;
import com.galvedor.server.client.AppLink;
import com.galvedor.server.client.ClientEndPointConstructor;
import com.galvedor.server.client.DemoServer;
import com.galvedor.server.db.BasicUserInfo;
import com.galvedor.server.db.TestDatabase;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.gyro.ClientSessionGyro;
import com.galvedor.server.user.FailedSignInRecorder;
import com.galvedor.server.user.FailedSignInStore;
import com.galvedor.server.user.UserAuthentication;
import com.galvedor.server.user.mfa.UserMFA;
import com.galvedor.user.FailedSignInStep;
import com.galvedor.user.SigninResult;
import com.galvedor.user.UserException;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

/**
 * The SignIn conversation in application sessions of the running server, opened by the host module
 * as a client's events would: a forgotten password, the reset link mailed, the sign-in with its
 * second step, and the sign-out.
 */
class SignInConversationTest {

	/**
	 * One SMTP server on a free port serves the whole class, because the lifecycle is not per
	 * method, so received mail piles up across tests; the reset test reads message 0, which holds
	 * only while it is the one test that sends mail.
	 */
	@RegisterExtension
	static final GreenMailExtension smtp = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort()).withPerMethodLifecycle(false);

	@TempDir
	static Path dir;

	private static DemoServer server;

	/**
	 * Posts the task to the session gyro and blocks up to 10 seconds for its result. Catching
	 * Throwable matters: an assertion failing inside the task reaches the test as an
	 * ExecutionException from get, where otherwise the future would stay open and end in a
	 * TimeoutException.
	 */
	private static <T> T inSession(AppSessionGyro gyro, Callable<T> task) throws Exception {
		CompletableFuture<T> result = new CompletableFuture<>();
		gyro.post(() -> {
			try {
				result.complete(task.call());
			} catch (Throwable e) {
				result.completeExceptionally(e);
			}
		});
		return result.get(10, TimeUnit.SECONDS);
	}

	/**
	 * Flattens every app session of every active user session; open() compares two such snapshots
	 * to find the session a new client created.
	 */
	private static Stream<AppSessionGyro> sessions(DemoServer server) {
		return Stream.of(server.shell.getActiveUserSessions().getUserSessions()).flatMap(u -> Stream.of(u.getAllAppSessionGyros()));
	}

	/**
	 * Opens a client of the application, and the conversation in its session as the host does; the
	 * client answers that it has no passkeys.
	 *
	 * @return the session's SignIn space
	 */
	private static VirtualSpace open(DemoServer server, String query) throws Exception {
		List<AppSessionGyro> before = sessions(server).toList();
		AppLink link = AppLink.open(server.shell.getPropertyFactory(), server.port, ClientEndPointConstructor.PATH, query);
		link.sendTree();
		link.await(() -> link.root != null && link.root.getBool("$ready"));
		// orElseThrow fails the test when no new session appeared since the snapshot taken above.
		AppSessionGyro gyro = sessions(server).filter(g -> !before.contains(g)).findFirst().orElseThrow();
		ClientSessionGyro client = gyro.getClientSessionGyros()[0];
		// The opening asks the client's passkey capabilities first: the ID of that request follows
		// the one of a request made just before.
		VirtualSpace[] vs = new VirtualSpace[1];
		int request = inSession(gyro, () -> {
			// The empty callback only uses up a request ID: if it gets 7, the opening's own
			// capabilities request is 8, which the answer below must carry.
			int previous = client.getEnvironment().requestPasskeyCapabilities(caps -> {
			});
			VSAction open = (VSAction) gyro.getVirtualizedVSComponent((VSAction) gyro.getRuntimePropFromReference("SignIn:/vs/signin/entry/open", true));
			assertNull(open.invokeExecute(client));
			vs[0] = open.getVirtualSpace();
			return previous + 1;
		});
		PropCnr answer = new PropCnr(Atom.SYSTEM);
		answer.setInt("id", request);
		answer.setBool("conditionalMediation", false);
		answer.setBool("platformAuthenticator", false);
		// The answer is raised on the client's environment and goes out with the next tree; the
		// wait then lasts until focus reaches a screen named SignIn:, showing the opening has
		// handled it.
		link.root.getEnvironment().triggerRemoteEvent(EnvProps.PASSKEY_CAPABILITIES, answer);
		link.sendTree();
		link.await(() -> link.root.getString("$focus").startsWith("SignIn:"));
		return vs[0];
	}

	/** Sets the fields of the screen, presses its button and returns the screen's focus and message. */
	private static String press(VirtualSpace vs, String action, String... fieldsAndValues) throws Exception {
		AppSessionGyro gyro = (AppSessionGyro) vs.getVirtualizedFor();
		ClientSessionGyro client = gyro.getClientSessionGyros()[0];
		return inSession(gyro, () -> {
			// Arguments come as name, value pairs, set in order before the action runs; an odd
			// count throws at i + 1. Fields not named keep what earlier presses set.
			for (int i = 0; i < fieldsAndValues.length; i += 2)
				vs.getField(fieldsAndValues[i]).set_String(fieldsAndValues[i + 1]);
			assertNull(vs.getAction(action).invokeExecute(client));
			String screen = gyro.getCurrentFocus().getNonVirtualized().getReferencePropName();
			// For a focus of SignIn:/vs/signin/classic/identifier, the case-sensitive indexOf
			// finds the lowercase signin/ after /vs/, +7 skips it, and the cut up to the last
			// slash gives classic, so the field read is classic/message; a screen with no such
			// field gives null.
			VSField message = vs.getFieldNull(screen.substring(screen.indexOf("signin/") + 7, screen.lastIndexOf('/')) + "/message");
			return screen + (message != null && !message.get_String().isEmpty() ? ": " + message.get_String() : "");
		});
	}

	/**
	 * Starts the server, sets its mail sender to the local SMTP server, and loads the application
	 * "signin" of a host module and the SignIn module shipped with the server.
	 */
	@BeforeAll
	static void start() throws Throwable {
		TestDatabase.open();
		server = DemoServer.start(dir, false);
		// The mail settings aim the server's default sender at the GreenMail port, so the reset
		// link arrives in smtp.
		MailProps mail = new MailProps(Atom.get("test"));
		mail.setString("host", "127.0.0.1");
		mail.setInt("port", smtp.getSmtp().getPort());
		mail.setString("defaultSender", "server@mail.test");
		mail.setString("directory", "MailQueue-test");
		mail.setDefaultSender(true);
		server.shell.getServerSettings().addProp(mail);
		// Path.of on the resource URI needs the SignIn resources as plain files on disk, as in a
		// classes directory.
		Path module = dir.resolve("modules/SignIn"), source = Path.of(SignInHandler.class.getResource("SignIn").toURI());
		try (Stream<Path> files = Files.walk(source)) {
			for (Path f : (Iterable<Path>) files::iterator)
				if (!Files.isDirectory(f))
					Files.copy(f, Files.createDirectories(module.resolve(source.relativize(f).toString()).getParent()).resolve(f.getFileName()));
		}
		Files.createDirectories(module.resolve("bin"));
		AppDefinition app = new AppDefinition("signin", Set.of(), null, null, false);
		app.addModuleDirectory(DemoProject.write(dir.resolve("modules/Host"), "Host").toFile());
		app.addModuleDirectory(module.toFile());
		app.loadApplication(server.shell);
	}

	@AfterAll
	static void stop() {
		if (server != null)
			server.close();
	}

	/**
	 * The e-mail is the name at mail.test, the address the forgot screen is given below.
	 */
	private static BasicUserInfo newUser(String name, String password) throws Exception {
		return BasicUserInfo.createNewUser(name, UserAuthentication.getInstance().createNewPasswordHash(name, password), false,
				name + "@mail.test", null, false, null);
	}

	/** The code of an authenticator app at a time step (RFC 6238: HMAC-SHA1, 6 digits). */
	private static String totp(byte[] key, long step) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key, "HmacSHA1"));
		byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
		// The low 4 bits of the last of the 20 HMAC bytes give an offset, e.g. 0x5a gives 10, so
		// bytes 10 to 13 are read as an int, the sign bit is dropped and the value is cut to 6
		// digits with leading zeros.
		return String.format("%06d", (ByteBuffer.wrap(h, h[19] & 0xf, 4).getInt() & 0x7fffffff) % 1_000_000);
	}

	@Test
	void aResetLinkSetsTheNewPasswordThenTheWrongOneIsRefusedAndTheRightOneMeetsTheLicenceGate() throws Throwable {
		String name = "conv" + System.nanoTime();
		BasicUserInfo info = newUser(name, "Conv-Pass-42");
		VirtualSpace first = open(server, "app=signin");
		// Forgot is pressed with the e-mail address in the classic screen's identifier; the send
		// press after it sets no field.
		assertEquals("SignIn:/vs/signin/forgot/identifier", press(first, "classic/forgot", "classic/identifier", name + "@mail.test"));
		assertEquals("SignIn:/vs/signin/sent/back", press(first, "forgot/send"));
		assertTrue(smtp.waitForIncomingEmail(5000, 1));
		Matcher link = Pattern.compile("/app/signin/\\?prt=([\\w.-]+)").matcher(GreenMailUtil.getBody(smtp.getReceivedMessages()[0]));
		assertTrue(link.find());

		// The link opens the reset screen of a new client.
		VirtualSpace second = open(server, "app=signin&prt=" + link.group(1));
		assertEquals("SignIn:/vs/signin/resetDone/signIn", press(second, "reset/save", "reset/password", "New-Conv-Pass-7", "reset/confirm", "New-Conv-Pass-7"));
		assertEquals("SignIn:/vs/signin/classic/identifier", press(second, "resetDone/signIn"));
		String refused = "SignIn:/vs/signin/classic/identifier: The user name or the password is not right.";
		assertEquals(refused, press(second, "classic/signIn", "classic/identifier", name, "classic/password", "Conv-Pass-42"));
		// The right password is refused by the licence gate: there is no licence here.
		assertEquals(refused, press(second, "classic/signIn", "classic/password", "New-Conv-Pass-7"));
		AppSessionGyro gyro = (AppSessionGyro) second.getVirtualizedFor();
		assertTrue(gyro.getAuthenticatedUser() == null || gyro.getAuthenticatedUser().isUndefined());

		// Both are failed sign-ins, the second one after the password.
		FailedSignInRecorder recorder = FailedSignInRecorder.getInstance();
		// Polls every 20 ms for up to 10 s until two attempts are listed; after that the
		// assertions run on whatever is there.
		for (long end = System.currentTimeMillis() + 10_000; recorder.list(info.id).size() < 2 && System.currentTimeMillis() < end;)
			Thread.sleep(20);
		List<FailedSignInStore.Attempt> attempts = recorder.list(info.id);
		// The expected order shows the list gives the newest attempt first: the licence refusal
		// came after the wrong password.
		assertEquals(List.of(FailedSignInStep.LICENSE, FailedSignInStep.PASSWORD), attempts.stream().map(FailedSignInStore.Attempt::step).toList());
		assertEquals(List.of(true, false), attempts.stream().map(FailedSignInStore.Attempt::afterPassword).toList());
	}

	@Test
	void aUserWithAnAuthenticatorAppIsAskedForItsCodeAfterThePasswordAndTheRightCodeMeetsTheLicenceGate() throws Throwable {
		String name = "totp" + System.nanoTime();
		BasicUserInfo info = newUser(name, "Totp-Pass-42");
		// The RFC 6238 test key, in base32
		byte[] key = "12345678901234567890".getBytes(StandardCharsets.US_ASCII);
		// With the authenticator app set before sign-in, the right password leads to the code
		// screen.
		UserMFA.getInstance().setTotp(info.id, "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ", "Test", name, 0);
		VirtualSpace vs = open(server, "app=signin");
		assertEquals("SignIn:/vs/signin/totp/code", press(vs, "classic/signIn", "classic/identifier", name, "classic/password", "Totp-Pass-42"));
		String right = totp(key, System.currentTimeMillis() / 30_000);
		// One more than the right code, wrapped to six digits, so it never equals it: 999999 gives
		// 000000.
		String wrong = String.format("%06d", (Integer.parseInt(right) + 1) % 1_000_000);
		assertEquals("SignIn:/vs/signin/totp/code: The code is not right.", press(vs, "totp/verify", "totp/code", wrong));
		// The right code passes on to the licence gate, which refuses: there is no licence here.
		assertEquals("SignIn:/vs/signin/totp/code: The user name or the password is not right.", press(vs, "totp/verify", "totp/code", right));
		AppSessionGyro gyro = (AppSessionGyro) vs.getVirtualizedFor();
		assertTrue(gyro.getAuthenticatedUser() == null || gyro.getAuthenticatedUser().isUndefined());
		FailedSignInRecorder recorder = FailedSignInRecorder.getInstance();
		for (long end = System.currentTimeMillis() + 10_000; recorder.list(info.id).size() < 2 && System.currentTimeMillis() < end;)
			Thread.sleep(20);
		// Newest first again: the licence refusal after the right code, then the wrong code.
		assertEquals(List.of(FailedSignInStep.LICENSE, FailedSignInStep.CODE),
				recorder.list(info.id).stream().map(FailedSignInStore.Attempt::step).toList());
	}

	@Test
	void aPendingSignInOfAUserWithAnAuthenticatorAppCannotSetUpAnotherOne() throws Throwable {
		String name = "enrol" + System.nanoTime();
		BasicUserInfo info = newUser(name, "Enrol-Pass-42");
		UserMFA.getInstance().setTotp(info.id, "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ", "Test", name, 0);
		VirtualSpace vs = open(server, "app=signin");
		assertEquals("SignIn:/vs/signin/totp/code", press(vs, "classic/signIn", "classic/identifier", name, "classic/password", "Enrol-Pass-42"));
		AppSessionGyro gyro = (AppSessionGyro) vs.getVirtualizedFor();
		ClientSessionGyro client = gyro.getClientSessionGyros()[0];
		// The pending sign-in waits for the code of the app the user has: no other one is set up instead.
		assertEquals(SigninResult.SUCCESS_SECOND_FACTOR_REQUIRED, inSession(gyro, () -> {
			try {
				gyro.getUserAuthenticationUI().beginTotpEnrolment(client);
				return SigninResult.SUCCESS;
			} catch (UserException e) {
				return e.getAuthenticationResult();
			}
		}));
	}

	@Test
	void theAccountScreenSignsTheUserOut() throws Throwable {
		String name = "out" + System.nanoTime();
		newUser(name, "Out-Pass-42");
		VirtualSpace vs = open(server, "app=signin");
		AppSessionGyro gyro = (AppSessionGyro) vs.getVirtualizedFor();
		// The test begins behind the licence gate: it gives the session the user a sign-in sets.
		Field user = AppSessionGyro.class.getDeclaredField("authenticatedUser");
		user.setAccessible(true);
		user.set(gyro, UserAuthentication.getInstance().getUser(name));
		assertEquals("SignIn:/vs/signin/account/security", press(vs, "entry/account"));
		ClientSessionGyro client = gyro.getClientSessionGyros()[0];
		// signOut runs in the session like any press; afterwards the gyro must be disposed and no
		// active session may still hold the user by name.
		inSession(gyro, () -> vs.getAction("account/signOut").invokeExecute(client));
		assertTrue(gyro.isDisposed());
		assertTrue(sessions(server).noneMatch(g -> g.getAuthenticatedUser() != null && name.equals(g.getAuthenticatedUser().userName)));
	}
}
