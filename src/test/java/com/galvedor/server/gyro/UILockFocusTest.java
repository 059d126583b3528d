/*
 * Checks how the UI lock and focus changes reach a client of the demo server. Changes are posted
 * to the session with gyro.post, and the test waits on the client's tree for $focus,
 * $focusNewSpace and the $uiLock node. The first test moves the focus while the UI is locked and
 * expects only the last focus, flagged as a new space, after unlock. The second checks that a lock
 * message is gone once the UI is unlocked.
 */
package com.galvedor.server.gyro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.vs.IVSComponent;
import com.galvedor.server.client.AppLink;
import com.galvedor.server.client.DemoServer;
import com.galvedor.text.KString;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UILockFocusTest {

	@TempDir
	Path dir;

	@Test
	void aFocusChangeHeldBackByTheUILockIsSentOnUnlockWithItsSpaceChange() throws Throwable {
		try (DemoServer server = DemoServer.start(dir, false)) {
			AppLink link = server.openClient();
			AppSessionGyro gyro = server.appSession();
			IVSComponent name = (IVSComponent)gyro.getRuntimePropFromReference("Demo:/vs/main/name", true);
			// The focus change runs on the session's own thread through post; the test thread only
			// waits on the client tree.
			gyro.post(() -> gyro.setVirtualizeSupportFocus(name));
			link.await(() -> "Demo:/vs/main/name".equals(link.root.getString("$focus")));
			assertFalse(link.root.getBool("$focusNewSpace"));

			// Locked: the focus moves to the other space, then within it; the client sees none of it
			IVSComponent other = (IVSComponent)gyro.getRuntimePropFromReference("Demo:/vs/other", true);
			IVSComponent note = (IVSComponent)gyro.getRuntimePropFromReference("Demo:/vs/other/note", true);
			gyro.post(() -> {
				// Both focus moves run in the same posted task as the lock, so the client cannot
				// receive either move before the lock is in place.
				gyro.lockUI(null, 0);
				gyro.setVirtualizeSupportFocus(other);
				gyro.setVirtualizeSupportFocus(note);
			});
			link.await(() -> link.root.getProp("$uiLock", PropCnr.class) != null && link.root.getProp("$uiLock", PropCnr.class).getBool("locked"));
			assertEquals("Demo:/vs/main/name", link.root.getString("$focus"));

			// Unlocked: the last focus comes, telling that the space changed
			gyro.post(gyro::unlockUI);
			link.await(() -> "Demo:/vs/other/note".equals(link.root.getString("$focus")));
			assertEquals("Demo:/vs/other/note", link.root.getString("$focus"));
			// name is in main and note in other, so the delivered focus is flagged as a move to
			// another space.
			assertTrue(link.root.getBool("$focusNewSpace"));
			assertFalse(link.root.getProp("$uiLock", PropCnr.class).getBool("locked"));
		}
	}

	@Test
	void aLockMessageEndsWithTheUnlock() throws Throwable {
		try (DemoServer server = DemoServer.start(dir, false)) {
			AppLink link = server.openClient();
			AppSessionGyro gyro = server.appSession();
			gyro.post(() -> gyro.lockUI(KString.newPlainKString("Saving"), 0));
			link.await(() -> lock(link) != null && lock(link).getBool("locked"));
			// A lock given a message carries it as the text of the $uiLock node.
			assertNotNull(lock(link).getProp(Atom.TEXT));
			gyro.post(gyro::unlockUI);
			link.await(() -> !lock(link).getBool("locked"));

			// A later count lock shows no message of its own
			gyro.post(gyro::requestUILock);
			link.await(() -> lock(link).getBool("locked"));
			assertTrue(lock(link).getBool("locked"));
			// Reading $uiLock again shows no text, so the earlier message did not outlive its
			// unlock.
			assertNull(lock(link).getProp(Atom.TEXT));
			assertEquals(-2, lock(link).getInt("delay"));
		}
	}

	/**
	 * Returns null until the server first sends the $uiLock node, which is why the awaits check
	 * for null before reading locked.
	 */
	private static PropCnr lock(AppLink link) {
		return link.root.getProp("$uiLock", PropCnr.class);
	}
}
