/*
 * Checks that a source which keeps sending wrong Basic credentials is held back. After
 * SourceThrottle.MAX_FAILURES rejected attempts, each answered with 401, the authenticator refuses
 * even the right password with status 429 and a positive retry-after.
 */
package com.galvedor.server.push.engine.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.push.PushKeyFiles;
import com.galvedor.server.user.SourceThrottle;

import jakarta.servlet.http.HttpServletRequest;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerAuthenticatorTest {

	@TempDir
	Path dir;

	/** A request from the loopback address with Basic credentials. */
	private static HttpServletRequest request(String user, String password) {
		// The header carries the Base64 of "user:password" in UTF-8, so request("sender",
		// "send-pw") encodes "sender:send-pw".
		String header = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		// The proxy answers only three calls: getHeader for Authorization, getHeaders with no
		// values, and getRemoteAddr with 127.0.0.1. Every request therefore counts against the one
		// loopback source, and any other method returns null.
		return (HttpServletRequest) Proxy.newProxyInstance(ServerAuthenticatorTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> switch (method.getName()) {
				case "getHeader" -> "Authorization".equals(args[0]) ? header : null;
				case "getHeaders" -> Collections.emptyEnumeration();
				case "getRemoteAddr" -> "127.0.0.1";
				default -> null;
				});
	}

	@Test
	void aSourceWithTooManyWrongPasswordsIsHeldBack() throws Exception {
		Path file = dir.resolve("push-credentials.ini");
		// The file is made owner-only before the credentials are written into it.
		PushKeyFiles.createOwnerOnly(file);
		Files.writeString(file, "[user sender]\npassword = send-pw\nprivileges = send\n");
		ServerAuthenticator authenticator = new ServerAuthenticator(new PushCredentials(file, new PushKeyFiles(), null), () -> false,
				request -> false, new SourceThrottle(), () -> null);

		// A successful login comes first, and the failures that follow still reach the limit.
		assertEquals("sender", authenticator.authenticate(request("sender", "send-pw")).userName());
		for (int i = 0; i < SourceThrottle.MAX_FAILURES; i++)
			assertEquals(401, assertThrows(PushError.class, () -> authenticator.authenticate(request("sender", "wrong"))).status);
		// now even the right password is held back
		PushError held = assertThrows(PushError.class, () -> authenticator.authenticate(request("sender", "send-pw")));
		assertEquals(429, held.status);
		assertTrue(held.retryAfter > 0);
	}
}
