/*
 * Builds a FileUploadRegistry and UploadStagingStore on a temporary directory, with a hand-driven
 * clock and a scheduler that never fires. Each session gets an AppGyroFileUploaderService.
 * Registry events reach the service through the service field, and the service reports to a
 * listener that records cancellations and completions. The first test fills the session and server
 * quotas, then cancels idle reservations with an explicit sweep. The second stages a completed
 * file and shows that the store keeps it until the session is disposed.
 */
package com.galvedor.server.upload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.gyro.IFileUploadListener;
import com.galvedor.gyro.IUploadFile;
import com.galvedor.gyro.IUploadReservation;
import com.galvedor.gyro.IUploadedFile;
import com.galvedor.gyro.UploadFileRequest;
import com.galvedor.gyro.UploadState;
import com.galvedor.server.gyro.AppGyroFileUploaderService;
import com.galvedor.server.prop.ServerSettings;
import com.galvedor.text.KString;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Quotas, idle timeouts and the staging sweep of the reservations of application sessions.
 */
class UploadQuotaTimeoutTest {

	@TempDir
	Path dir;

	/**
	 * The registry reads time only from this value, so time moves only when a test passes a later
	 * instant, as sweepIdle and sweep do below.
	 */
	final AtomicLong clock = new AtomicLong(1_000_000L);
	final ServerSettings settings = new ServerSettings();
	final List<String> cancelled = new ArrayList<>();
	final List<IUploadedFile> completed = new ArrayList<>();
	UploadStagingStore store;
	FileUploadRegistry registry;

	/** The registry forwards its events to the service of the session, as the module does. */
	AppGyroFileUploaderService service;

	AppGyroFileUploaderService start(String session) throws Exception {
		settings.setBool(ServerSettings.UPLOAD_ALLOW, true);
		settings.setInt(ServerSettings.UPLOAD_SESSION_QUOTA, 1);
		settings.setInt(ServerSettings.UPLOAD_SERVER_QUOTA, 2);
		settings.setInt(ServerSettings.UPLOAD_IDLE_TIMEOUT, 60);
		store = new UploadStagingStore(dir.toFile(), 7);
		// The scheduler never runs its action and returns a handle whose method yields true.
		// Nothing times out on its own: idle reservations end only through sweepIdle.
		registry = new FileUploadRegistry(store, (delay, name, action) -> () -> true, clock::get, new FileUploadRegistry.IEvents() {
			@Override
			public void onFileCancelled(UploadReservation r, UploadFileEntry entry, String reason) {
				// Reads the service field when the event fires, not when the registry is built, so
				// the field must be set before any event arrives.
				service.onFileCancelled(r, entry, reason);
			}

			@Override
			public void onFileFailed(UploadReservation r, UploadFileEntry entry, String reason) {
				service.onFileFailed(r, entry, reason);
			}

			@Override
			public void onReservationClosed(UploadReservation r) {
				service.onReservationClosed(r);
			}
		}, new SecureRandom());
		// Only this first service is stored. Events of reservations made through service("b") and
		// service("c") are also forwarded to it.
		return service = service(session);
	}

	AppGyroFileUploaderService service(String session) {
		return new AppGyroFileUploaderService(new IUploadSessionContext() {
			@Override
			public String getSessionUUID() {
				return session;
			}

			@Override
			public String getUserUUID() {
				return "user-" + session;
			}

			@Override
			public boolean isDisposed() {
				return false;
			}

			// Runs the task on the calling thread, so listener callbacks have happened by the time
			// the call that caused them returns.
			@Override
			public boolean post(Runnable task) {
				task.run();
				return true;
			}

			@Override
			public ServerSettings getServerSettings() {
				return settings;
			}

			@Override
			public boolean isPlainHttpInProduction() {
				return false;
			}

			@Override
			public void showMessageBox(KString title, KString message) {
			}
		}, registry, store, Runnable::run, () -> true);
	}

	/**
	 * Records each cancellation as name:reason, so an assertion can check both the file and why it
	 * ended.
	 */
	final IFileUploadListener listener = new IFileUploadListener() {
		@Override
		public void onFileCancelled(IUploadReservation reservation, IUploadFile file, String reason) {
			cancelled.add(file.getOriginalName() + ":" + reason);
		}

		@Override
		public void onFileCompleted(IUploadReservation reservation, IUploadedFile file) {
			completed.add(file);
		}
	};

	IUploadReservation reserve(AppGyroFileUploaderService s, String name, long size) {
		return s.reserve(List.of(new UploadFileRequest(name, "", size, 0, "", "")), listener, true, null);
	}

	@Test
	void sessionAndServerQuotasRefuseAndIdleReservationsAreCancelledAndSwept() throws Exception {
		AppGyroFileUploaderService a = start("a");
		IUploadReservation first = reserve(a, "one.bin", 700_000);
		assertEquals(UploadState.RESERVED, first.getFiles().get(0).getState());
		// 700,000 + 400,000 bytes pass the session quota of 1 MB.
		IUploadFile overSession = reserve(a, "two.bin", 400_000).getFiles().get(0);
		assertEquals(UploadState.REFUSED, overSession.getState());
		assertEquals(FileUploadRegistry.REASON_QUOTA, overSession.getReason());
		// Session b has its own quota; 1,000,000 bytes still fit it, bringing the bytes held to
		// 1,700,000.
		assertTrue(reserve(service("b"), "three.bin", 1_000_000).getFiles().get(0).getState() == UploadState.RESERVED);
		// 1,700,000 bytes are held: 500,000 more pass the server quota of 2 MB.
		IUploadFile overServer = reserve(service("c"), "four.bin", 500_000).getFiles().get(0);
		assertEquals(FileUploadRegistry.REASON_QUOTA, overServer.getReason());
		// Only the two reserved reservations are held; the refused requests left nothing in the
		// registry.
		assertEquals(2, registry.size());

		// Nothing arrives for longer than the idle timeout: the sweep of the module cancels and removes them.
		long later = clock.get() + 61_000;
		// Returns how many reservations were cancelled, here both, as 61,000 ms after their
		// creation exceeds the 60 set as idle timeout.
		assertEquals(2, registry.sweepIdle(later));
		assertTrue(cancelled.contains("one.bin:" + FileUploadRegistry.REASON_IDLE), cancelled.toString());
		assertTrue(first.isCancelled());
		assertEquals(0, registry.size());
		// The predicate calls every session alive, so the store is emptied only because the
		// registry already closed the reservations.
		store.sweep(session -> true, later);
		assertTrue(store.listReservations().isEmpty());
	}

	@Test
	void theSweepKeepsAVerifiedFileTheApplicationHasNotTakenYet() throws Exception {
		AppGyroFileUploaderService a = start("a");
		UploadReservation r = (UploadReservation) reserve(a, "data.bin", 3);
		UploadFileEntry entry = r.getFile(0);
		// Puts the three bytes into the part file directly, standing in for the upload the servlet
		// would write.
		Files.write(store.partFile(r.getID(), 0), new byte[] { 1, 2, 3 });
		// acceptChunk is called with the reservation locked. The unlock sits in finally, so a
		// throwing call does not leave the lock held.
		r.lock();
		try {
			registry.acceptChunk(r, entry, 3, 3, true, "127.0.0.1");
		} finally {
			r.unlock();
		}
		// Passes the finished entry to the service, which verifies it and calls the listener's
		// onFileCompleted once.
		a.onFileComplete(r, entry);
		assertEquals(1, completed.size());
		assertEquals(3, completed.get(0).getSize());

		// Long after the idle timeout, while the session lives, the closed reservation keeps the file.
		store.sweep(session -> true, clock.get() + 3_600_000);
		assertEquals(3, completed.get(0).getInputStream().readAllBytes().length);
		// The session ends: the file is cancelled and its reservation removed.
		a.dispose();
		assertEquals(UploadState.CANCELLED, entry.getState());
		assertTrue(store.listReservations().isEmpty());
		assertFalse(Files.exists(store.partFile(r.getID(), 0)));
	}
}
