/*
 * End-to-end test of an application session's push API on a DemoServer. It creates a user in the
 * test database and opens a client whose push channel collects the notifications of NOTIFY events.
 * On the session's own thread it sets the session's private user field and calls
 * onUserAuthenticated. It registers a VAPID subscription pointing at a WebPushService servlet on
 * the same server. It then counts and lists subscriptions, sends to the user, which arrives in the
 * live session, and sends to the topic, which goes through the push service.
 */
package com.galvedor.server.push.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.galvedor.event.RemoteEvent;
import com.galvedor.prop.push.PushChannelProps;
import com.galvedor.push.DeliveryMode;
import com.galvedor.push.DeliveryOutcome;
import com.galvedor.push.IAppSessionPushNotificationAPI;
import com.galvedor.push.IPushNotification;
import com.galvedor.push.IPushSendResult;
import com.galvedor.push.IPushSubscriptionInfo;
import com.galvedor.push.PushSendOptions;
import com.galvedor.push.PushTransport;
import com.galvedor.server.client.AppLink;
import com.galvedor.server.client.DemoServer;
import com.galvedor.server.db.BasicUserInfo;
import com.galvedor.server.db.TestDatabase;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.push.api.GyroPushContexts;
import com.galvedor.server.user.AuthenticatedUser;
import com.galvedor.server.user.UserAuthentication;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The push API of an application session of the started server, on the engine its module built.
 */
class AppSessionPushTest {

	@TempDir
	Path dir;

	/**
	 * Turns the API's callback form into a blocking call: the callback completes a future with the
	 * value or the error, and the call waits up to 20 s for it.
	 */
	private static <R> R call(Consumer<BiFunction<R, Exception, Void>> operation) throws Exception {
		CompletableFuture<R> result = new CompletableFuture<>();
		operation.accept((value, error) -> {
			if (error != null)
				result.completeExceptionally(error);
			else
				result.complete(value);
			return null;
		});
		try {
			return result.get(20, TimeUnit.SECONDS);
		} catch (ExecutionException e) {
			// Unwrapped, so the caller sees the exception the API reported, not the
			// ExecutionException.
			throw (Exception) e.getCause();
		}
	}

	@Test
	void theSignedInUserIsReachedInItsLiveSessionTheTopicOnItsDeviceAndItsSubscriptionIsCountedAndListed() throws Throwable {
		TestDatabase.open();
		// nanoTime gives each run a new user name in the test database.
		String name = "push" + System.nanoTime();
		BasicUserInfo user = BasicUserInfo.createNewUser(name, UserAuthentication.getInstance().createNewPasswordHash(name, "Push-Pass-42"),
				false, null, null, false, null);
		try (DemoServer server = DemoServer.start(dir, false)) {
			AppLink link = server.openClient();
			// the client's push channel, whose notifications it keeps
			LinkedBlockingQueue<String> notified = new LinkedBlockingQueue<>();
			PushChannelProps channel = new PushChannelProps(PushChannelProps.NAME);
			channel.addPropListener(event -> {
				// Only remote NOTIFY events count; their "notification" parameter is the JSON text
				// of the message.
				if (event instanceof RemoteEvent remote && remote.getLocalID() == PushChannelProps.NOTIFY)
					notified.add(remote.getParameters().getString("notification"));
			});
			link.root.getEnvironment().addProp(channel);
			// sendTree sends the channel to the server, and await waits until the server's client
			// session environment holds it.
			link.sendTree();
			AppSessionGyro gyro = server.appSession();
			link.await(() -> PushChannelProps.of(gyro.getClientSessionGyros()[0].getEnvironment()) != null);
			// Behind the licence gate: the session as a sign-in of the user leaves it, set by the test
			CompletableFuture<Void> signedIn = new CompletableFuture<>();
			// Run through post on the session; the future carries success or failure back, and get
			// waits up to 10 s.
			gyro.post(() -> {
				try {
					Field authenticated = AppSessionGyro.class.getDeclaredField("authenticatedUser");
					authenticated.setAccessible(true);
					authenticated.set(gyro, new AuthenticatedUser(user));
					GyroPushContexts.onUserAuthenticated(gyro);
					signedIn.complete(null);
				} catch (Throwable e) {
					signedIn.completeExceptionally(e);
				}
			});
			signedIn.get(10, TimeUnit.SECONDS);

			PushEngine engine = (PushEngine) server.shell.getPushNotificationEngine();
			WebPushService service = new WebPushService();
			server.shell.registerServlet("/push/*", service);
			// The service checks against the public VAPID key of the ALL_APPS configuration, the
			// same key given to register below.
			service.vapidKey = engine.getConfigs().get(AppPushConfigs.ALL_APPS).getPublicVAPIDKey();
			// One subscription: this user, application "demo", topic "news", device "device-1",
			// over VAPID.
			engine.getStore().register(user.id, "demo", "news", "device-1", PushTransport.VAPID,
					service.browser("phone").subscription("http://127.0.0.1:" + server.port).toString(), "localhost", "test", "127.0.0.1",
					service.vapidKey, null);

			IAppSessionPushNotificationAPI api = gyro.getPushNotificationAPI();
			assertEquals(1, AppSessionPushTest.<Integer> call(done -> api.countSubscriptions("news", done)));
			List<IPushSubscriptionInfo> subscriptions = call(done -> api.querySubscriptions("news", done));
			// Each listed subscription reads as user name plus device id, so the one row is the
			// new user's device-1.
			assertEquals(List.of(name + " device-1"), subscriptions.stream().map(s -> s.getUserName() + " " + s.getDeviceUUID()).toList());

			// the user has a live session: the notification reaches the client over its connection
			IPushNotification message = api.newMessageBuilder().title("News").body("today").build();
			IPushSendResult toUser = call(done -> api.sendToUser(message, "news", null, done));
			// The outcome's detail is the failure message if it was not DELIVERED_IN_SESSION.
			assertEquals(DeliveryOutcome.DELIVERED_IN_SESSION, toUser.getOutcomes().get(0).getOutcome(), toUser.getOutcomes().get(0).getDetail());
			String notification = notified.poll(10, TimeUnit.SECONDS);
			assertEquals("News", new JSONObject(notification).getString("title"), notification);

			// a send to the topic's devices reaches the user's browser through its push service
			IPushSendResult toTopic = call(done -> api.sendToTopic("news", message, new PushSendOptions(null, null, DeliveryMode.REQUIRE_DEVICE), done));
			assertEquals(DeliveryOutcome.DELIVERED, toTopic.getOutcomes().get(0).getOutcome(), toTopic.getOutcomes().get(0).getDetail());
			JSONObject received = service.received.poll(10, TimeUnit.SECONDS);
			assertEquals("News", received.getString("title"), received.toString());
			// The topic send puts nothing into the client's channel.
			assertNull(notified.poll());
		}
	}
}
