/*
 * Signs an existing user in through the application session of a demo server. It then checks three
 * results while the license counter is refusing: the sign-in is answered LICENSE_REFUSED, the
 * session keeps a different authenticated user, and the active-session count stays at zero. The
 * sign-in runs as a task posted to the session's gyro. A CompletableFuture carries its result or
 * its exception back to the test thread.
 */
package com.galvedor.server.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.server.client.DemoServer;
import com.galvedor.server.db.BasicUserInfo;
import com.galvedor.server.db.TestDatabase;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.user.SigninResult;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseGateTest {

	@TempDir
	Path dir;

	@Test
	void withoutALicenseTheSignInOfAUserIsRefusedAndTheUserIsNotCounted() throws Throwable {
		TestDatabase.open();
		String name = "gate" + System.nanoTime();
		BasicUserInfo info = BasicUserInfo.createNewUser(name, UserAuthentication.getInstance().createNewPasswordHash(name, "Gate-Pass-42"),
				false, null, null, false, null);
		try (DemoServer server = DemoServer.start(dir, false)) {
			server.openClient();
			AppSessionGyro gyro = server.appSession();
			AuthenticatedUser user = new AuthenticatedUser(info);
			CompletableFuture<SigninResult> result = new CompletableFuture<>();
			// signInAuthenticatedUser is called from inside the posted task, not from the test
			// thread. Any throwable is passed through the future, so result.get rethrows it
			// instead of timing out.
			gyro.post(() -> {
				try {
					result.complete(gyro.signInAuthenticatedUser(user));
				} catch (Throwable e) {
					result.completeExceptionally(e);
				}
			});

			// get waits at most 10 seconds, so a task that never runs fails the test with a
			// timeout.
			assertEquals(SigninResult.LICENSE_REFUSED, result.get(10, TimeUnit.SECONDS));
			// The refused user must not have become the session's authenticated user.
			assertNotSame(user, gyro.getAuthenticatedUser());
			ActiveUserSessions sessions = server.shell.getActiveUserSessions();
			assertEquals(0, sessions.getCurrentUserCount());
			assertTrue(sessions.getLicenseCounter().getStatus().refusing());
		}
	}
}
