package com.galvedor.server.push.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.galvedor.event.RemoteEvent;
import com.galvedor.prop.push.PushChannelProps;
import com.galvedor.push.DeliveryOutcome;
import com.galvedor.push.IAppSessionPushNotificationAPI;
import com.galvedor.push.IPushNotification;
import com.galvedor.push.IPushSendResult;
import com.galvedor.push.PushNotificationException;
import com.galvedor.push.PushTransport;
import com.galvedor.server.client.AppLink;
import com.galvedor.server.client.DemoServer;
import com.galvedor.server.db.BasicUserInfo;
import com.galvedor.server.db.TestDatabase;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.gyro.ClientSessionGyro;
import com.galvedor.server.user.UserAuthentication;

import java.nio.file.Path;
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
			throw (Exception) e.getCause();
		}
	}

	@Test
	void anAppSessionCountsAndSendsToATopicAndALiveClientIsReachedInSession() throws Throwable {
		TestDatabase.open();
		String name = "push" + System.nanoTime();
		BasicUserInfo user = BasicUserInfo.createNewUser(name, UserAuthentication.getInstance().createNewPasswordHash(name, "Push-Pass-42"),
				false, null, null, false, null);
		try (DemoServer server = DemoServer.start(dir, false)) {
			AppLink link = server.openClient();
			AppSessionGyro gyro = server.appSession();
			PushEngine engine = (PushEngine) server.shell.getPushNotificationEngine();
			WebPushService service = new WebPushService();
			server.shell.registerServlet("/push/*", service);
			service.vapidKey = engine.getConfigs().get(AppPushConfigs.ALL_APPS).getPublicVAPIDKey();
			engine.getStore().register(user.id, "demo", "news", "device-1", PushTransport.VAPID,
					service.browser("phone").subscription("http://127.0.0.1:" + server.port).toString(), "localhost", "test", "127.0.0.1",
					service.vapidKey, null);

			IAppSessionPushNotificationAPI api = gyro.getPushNotificationAPI();
			assertEquals(1, AppSessionPushTest.<Integer> call(done -> api.countSubscriptions("news", done)));
			IPushNotification message = api.newMessageBuilder().title("News").body("today").build();
			IPushSendResult sent = call(done -> api.sendToTopic("news", message, null, done));
			assertEquals(DeliveryOutcome.DELIVERED, sent.getOutcomes().get(0).getOutcome(), sent.getOutcomes().get(0).getDetail());
			JSONObject received = service.received.poll(10, TimeUnit.SECONDS);
			assertEquals("News", received.getString("title"), received.toString());
			// the licence lets no user sign in here, so the session has none to send to
			PushNotificationException noUser = assertThrows(PushNotificationException.class,
					() -> AppSessionPushTest.<IPushSendResult> call(done -> api.sendToUser(message, "news", null, done)));
			assertEquals("no_user", noUser.getCode());

			// the client's push channel reaches the server, and a notification for the session's user is delivered in
			// it; the user is given here, as the licence lets none sign in
			LinkedBlockingQueue<String> notified = new LinkedBlockingQueue<>();
			PushChannelProps channel = new PushChannelProps(PushChannelProps.NAME);
			channel.addPropListener(event -> {
				if (event instanceof RemoteEvent remote && remote.getLocalID() == PushChannelProps.NOTIFY)
					notified.add(remote.getParameters().getString("notification"));
			});
			link.root.getEnvironment().addProp(channel);
			link.sendTree();
			ClientSessionGyro client = gyro.getClientSessionGyros()[0];
			link.await(() -> PushChannelProps.of(client.getEnvironment()) != null);
			PushResolver.LiveSession live = PushEngineFactory.LiveSessionEnumerator.toLiveSession(user.id, "demo", client);
			assertNotNull(live);
			DeliveryTarget target = DeliveryTarget.ofSession(live.uid(), live.appId(), "news", live.deviceUuid(), live.session(), null, null);
			assertEquals(DeliveryOutcome.DELIVERED_IN_SESSION, new ChannelInSessionDelivery().deliver(target, message));
			String notification = notified.poll(10, TimeUnit.SECONDS);
			assertEquals("News", new JSONObject(notification).getString("title"), notification);
			assertNull(notified.poll());
		}
	}
}
