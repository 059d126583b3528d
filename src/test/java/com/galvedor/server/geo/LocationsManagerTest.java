/*
 * Checks that location fixes posted over HTTP to a running demo server are stored in the history
 * of the user named in the request headers, and that a user's history finds another user close by.
 * Two users are created in the shared test database before the server starts. Each post sends the
 * user as id and UUID joined by a hyphen.
 */
package com.galvedor.server.geo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.galvedor.server.client.DemoServer;
import com.galvedor.server.db.BasicUserInfo;
import com.galvedor.server.db.TestDatabase;
import com.galvedor.server.user.AuthenticatedUser;
import com.galvedor.server.user.UserAuthentication;
import com.galvedor.user.geo.Nearby;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocationsManagerTest {

	@TempDir
	Path dir;

	@Test
	void devicesPostTheirLocationsIntoTheHistoryOfTheirUserAndFindUsersNearBy() throws Throwable {
		TestDatabase.open();
		UserAuthentication users = UserAuthentication.getInstance();
		BasicUserInfo a = newUser(users, "anna"), b = newUser(users, "bert");
		try (DemoServer server = DemoServer.start(dir, false)) {
			AuthenticatedUser anna = users.getUser(a.id), bert = users.getUser(b.id);
			// The two points are about 0.0033 degrees of latitude and 0.0037 of longitude apart,
			// roughly 0.4 km.
			post(server, a.id + "-" + a.getUUID(), 59.3293, 18.0686);
			post(server, b.id + "-" + b.getUUID(), 59.3326, 18.0649);
			assertEquals(59.3293, anna.getLocationHistory().getLatestLocation().getLocation().latitude);

			List<Nearby> nearby = anna.getLocationHistory().findNearbyUsers(1, 60_000, true);
			assertEquals(1, nearby.size());
			assertSame(bert, nearby.get(0).userLocation.user);

			// A device naming the user with another user's UUID is refused
			post(server, b.id + "-" + a.getUUID(), 0, 0);
			// Bert's history still has only its one fix. post asserted status 200 for the refused
			// request, so the refusal shows in the history and not in the status.
			assertEquals(1, bert.getLocationHistory().getLocations().length);
		}
	}

	/**
	 * The nanoTime suffix keeps the name unique among users created by other tests in the same
	 * database.
	 */
	private static BasicUserInfo newUser(UserAuthentication users, String name) throws Exception {
		name += System.nanoTime();
		return BasicUserInfo.createNewUser(name, users.createNewPasswordHash(name, "Geo-Pass-42"), false, name + "@example.com",
				null, false, null);
	}

	private static void post(DemoServer server, String userId, double latitude, double longitude) throws Exception {
		// The body is a JSON array with one fix stamped with the current time in milliseconds.
		HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.port + "/locations"))
				.header("X-iizi-Device-UUID", "device-" + userId).header("X-iizi-User-ID", userId)
				.header("X-iizi-Session-ID", "s1").header("X-iizi-Client-ID", "c1")
				.POST(HttpRequest.BodyPublishers.ofString("[{\"time\":" + System.currentTimeMillis() + ",\"latitude\":" + latitude
						+ ",\"longitude\":" + longitude + "}]"))
				.build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, response.statusCode());
	}
}
