/*
 * Tests the mail queue against an in-process GreenMail SMTP server on a dynamic port. props builds
 * the MailProps with host, port, default sender and queue directory, and each test gets a
 * MailSender bound to its own executor and the temporary directory. A queued mail is written as an
 * .eml file into the queue directory and then delivered by work on that executor. Each test calls
 * resetInstance and shuts the executor down in finally, whatever the outcome.
 */
package com.galvedor.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.LogEntry;
import com.galvedor.Loggers;
import com.galvedor.prop.Atom;
import com.galvedor.prop.MailProps;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

class MailSenderTest {

	@RegisterExtension
	static final GreenMailExtension smtp = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

	@TempDir
	Path dir;

	private static MailProps props(int port) {
		final MailProps mp = new MailProps(Atom.get("test"));
		mp.setString("host", "127.0.0.1");
		mp.setInt("port", port);
		mp.setString("defaultSender", "server@mail.test");
		mp.setString("directory", "MailQueue-test");
		return mp;
	}

	/**
	 * Only files ending in .eml count as queued mail; listFiles returns null for a missing
	 * directory, which is why the failed-directory check tests isDirectory first.
	 */
	private static File[] queued(File queueDir) {
		return queueDir.listFiles((d, name) -> name.endsWith(".eml"));
	}

	/**
	 * Polls every 20 ms for at most 500 rounds, about ten seconds, then checks the condition once
	 * more so that a timeout fails the test.
	 */
	private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
		for(int i = 0; i < 500 && !done.getAsBoolean(); i++)
			Thread.sleep(20);
		assertTrue(done.getAsBoolean());
	}

	@Test
	void queuedMailIsWrittenToDiskAndDeliveredToTheSmtpServer() throws Exception {
		// The first task blocks the only thread of the executor on the latch, so any delivery work
		// submitted later waits behind it until hold is counted down.
		final ExecutorService executor = Executors.newSingleThreadExecutor();
		final CountDownLatch hold = new CountDownLatch(1);
		executor.submit(() -> { hold.await(); return null; });
		final MailProps mp = props(smtp.getSmtp().getPort());
		final MailSender sender = mp.getMailSender(executor, dir.toFile());
		final File queueDir = mp.getMailQueueDirectory(dir.toFile());
		try {
			final Mail mail = sender.createMailWithDefaults();
			mail.addDestination("admin@mail.test");
			mail.setSubject("Queued");
			mail.setText("Sent from the queue.");
			assertTrue(mail.queue());

			// While the executor is held, the mail waits on disk and stopAll counts it.
			assertEquals(1, queued(queueDir).length);
			// stopAll(50) returns the number of mails still waiting, here the one mail, because
			// its delivery cannot start yet.
			assertEquals(1, MailSender.stopAll(50));

			// Releasing the latch frees the executor thread, and the waiting delivery can reach
			// the SMTP server.
			hold.countDown();
			assertTrue(smtp.waitForIncomingEmail(5000, 1));
			final MimeMessage got = smtp.getReceivedMessages()[0];
			assertEquals("Queued", got.getSubject());
			assertEquals("server@mail.test", got.getFrom()[0].toString());
			// The server having the message does not by itself mean the queue is cleared, so the
			// file and the count are polled until both reach zero.
			await(() -> queued(queueDir).length == 0 && sender.getQueuedMailCount() == 0);
			assertEquals(0, MailSender.stopAll(50));
		}
		finally {
			mp.resetInstance();
			executor.shutdownNow();
		}
	}

	/**
	 * A mail without any destination is still accepted by queue(), but it leaves both the
	 * directory and the count at zero afterwards.
	 */
	@Test
	void queuedMailWithoutRecipientsIsTakenOffTheQueue() throws Exception {
		final ExecutorService executor = Executors.newSingleThreadExecutor();
		final MailProps mp = props(smtp.getSmtp().getPort());
		try {
			final MailSender sender = mp.getMailSender(executor, dir.toFile());
			final File queueDir = mp.getMailQueueDirectory(dir.toFile());
			final Mail mail = sender.createMailWithDefaults();
			mail.setSubject("Nobody");
			mail.setText("No recipient set.");
			assertTrue(mail.queue());
			await(() -> queued(queueDir).length == 0 && sender.getQueuedMailCount() == 0);
			assertEquals(0, MailSender.stopAll(50));
		}
		finally {
			mp.resetInstance();
			executor.shutdownNow();
		}
	}

	@Test
	void failedDeliveryIsRetriedAndEndsInFailed() throws Exception {
		// Binding port 0 on loopback gets a free port, and closing the socket at once leaves a
		// port where nothing listens, so connection attempts to it fail.
		final int closedPort;
		try(ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = s.getLocalPort();
		}
		// retryDelays is a static array that reflection replaces with two 10 ms delays, so the
		// retries follow each other quickly; the finally block puts RETRY_DELAYS back.
		final Field delays = MailSender.class.getDeclaredField("retryDelays");
		delays.setAccessible(true);
		delays.set(null, new long[] { 10, 10 });
		final List<String> warnings = new CopyOnWriteArrayList<>();
		// Only level 2 entries are collected, and the listener is removed in finally.
		final Consumer<LogEntry> listener = e -> { if(e.level == 2) warnings.add(e.msg); };
		Loggers.addListener(listener);
		final ExecutorService executor = Executors.newSingleThreadExecutor();
		final MailProps mp = props(closedPort);
		try {
			final MailSender sender = mp.getMailSender(executor, dir.toFile());
			final File queueDir = mp.getMailQueueDirectory(dir.toFile());
			final Mail mail = sender.createMailWithDefaults();
			mail.addDestination("admin@mail.test");
			mail.setSubject("Never");
			mail.setText("No server listens.");
			assertTrue(mail.queue());

			final File failed = new File(queueDir, MailSender.FAILED_DIRECTORY);
			await(() -> failed.isDirectory() && queued(failed).length == 1 && sender.getQueuedMailCount() == 0);
			assertEquals(0, queued(queueDir).length);
			// Two delays give three attempts: the first two failures each log a warning starting
			// "Failed sending mail", the final one logs that the mail could not be sent in 3
			// attempts, and the .eml file ends up in the failed directory.
			assertEquals(2, warnings.stream().filter(w -> w.startsWith("Failed sending mail")).count());
			assertTrue(warnings.stream().anyMatch(w -> w.contains("could not be sent in 3 attempts")));
		}
		finally {
			Loggers.removeListener(listener);
			delays.set(null, MailSender.RETRY_DELAYS);
			mp.resetInstance();
			executor.shutdownNow();
		}
	}
}
