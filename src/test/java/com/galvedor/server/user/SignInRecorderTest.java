/*
 * Starts a demo server with one browser client and has a SignInRecorder record a new user's
 * sign-in from that client session. It then feeds the client's geolocation until the record
 * appears. The recorder writes on a new thread for each task, so the test polls
 * firstAndLastPerDevice instead of reading once.
 */
package com.galvedor.server.user;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GeoProps;
import com.galvedor.prop.PropCnr;
import com.galvedor.server.client.AppLink;
import com.galvedor.server.client.DemoServer;
import com.galvedor.server.db.BasicUserInfo;
import com.galvedor.server.db.DBUtilities;
import com.galvedor.server.db.TestDatabase;
import com.galvedor.user.SignInRecordInfo;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SignInRecorderTest {

	@TempDir
	Path dir;

	@Test
	void theSignInOfAClientIsRecordedWithItsApplicationAddressAndTheLocationItTells() throws Throwable {
		TestDatabase.open();
		String name = "client" + System.nanoTime();
		BasicUserInfo user = BasicUserInfo.createNewUser(name, UserAuthentication.getInstance().createNewPasswordHash(name, "Rec-Pass-2"),
				false, null, null, false, null);
		try (DemoServer server = DemoServer.start(dir, false)) {
			AppLink link = server.openClient();
			// Each task starts a fresh thread, so the record is written away from the test thread
			// and the test must wait for it.
			SignInRecorder recorder = new SignInRecorder(new SignInRecordStore(DBUtilities::getPooledConnection),
					task -> new Thread(task).start(), SecurityEventLog.getInstance());
			recorder.onSignedIn(server.appSession().getClientSessionGyros()[0], user, false);

			// The client tells its location when asked, before the record is written.
			PropCnr location = new PropCnr(Atom.SYSTEM);
			// Latitude, longitude and accuracy are the values the client reports when the location
			// is requested.
			location.setNumber("lat", 59.33);
			location.setNumber("lon", 18.07);
			location.setNumber("accuracy", 20);
			List<SignInRecordInfo> devices = List.of();
			// Every 100 ms, for up to 10 s, the client reports its location again and sends its
			// tree, because the record is only written once the location has arrived.
			for (long end = System.currentTimeMillis() + 10_000; devices.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(100)) {
				link.root.getEnvironment().getGeolocation().triggerRemoteEvent(GeoProps.LOCATION, location);
				link.sendTree();
				devices = recorder.firstAndLastPerDevice(user.id);
			}
			assertEquals(1, devices.size());
			SignInRecordInfo d = devices.get(0);
			// With a single sign-in the first and last time are the same value. That value is
			// taken from the record because it is not known beforehand, and the address is the
			// loopback address the client connected from.
			assertEquals(new SignInRecordInfo("demo", "browser", "Browser", d.firstTime(), null, d.firstTime(), null, "127.0.0.1", "BROWSER"), d);
		}
	}
}
