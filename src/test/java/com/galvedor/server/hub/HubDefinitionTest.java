/*
 * Tests the hub key file and the live hub definition. Key files must be closed to group and
 * others, and may begin with a byte order mark. A started definition reloads its file after a
 * change and counts each load. Member changes in a reload wait until applyElectionChanges is
 * called.
 */
package com.galvedor.server.hub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HubDefinitionTest {

	@TempDir
	Path dir;

	@Test
	void aKeyFileReadableByOthersIsRefused() throws Exception {
		// 32 repetitions of "0f" make 64 hex digits, a 32-byte key, after a comment line.
		Path key = Files.writeString(dir.resolve("hub.key"), "# key\n" + "0f".repeat(32) + "\n");
		Files.setPosixFilePermissions(key, PosixFilePermissions.fromString("rw-r--r--"));
		// rw-r--r-- lets group and others read the file, so load throws a Refusal; after the chmod
		// to rw------- the same file loads.
		HubClusterKey.Refusal refusal = assertThrows(HubClusterKey.Refusal.class, () -> HubClusterKey.load(key));
		assertTrue(refusal.getMessage().contains("accessible by its group or others"), refusal.getMessage());
		Files.setPosixFilePermissions(key, PosixFilePermissions.fromString("rw-------"));
		// getFile gives the absolute, normalized path, not the relative one passed in.
		assertEquals(key.toAbsolutePath().normalize(), HubClusterKey.load(key).getFile());
	}

	@Test
	void aKeyFileWithAByteOrderMarkBeforeItsCommentIsRead() throws Exception {
		Path key = Files.writeString(dir.resolve("bom.key"), "\uFEFF# key\n" + "0f".repeat(32) + "\n");
		Files.setPosixFilePermissions(key, PosixFilePermissions.fromString("rw-------"));
		assertEquals(key.toAbsolutePath().normalize(), HubClusterKey.load(key).getFile());
	}

	@Test
	void aChangeOfTheDefinitionFileIsPickedUp() throws Exception {
		Path file = Files.writeString(dir.resolve("hub.def"), "[hub]\nname = h\n[members]\na = http://127.0.0.1:1 principal=true\nb = http://127.0.0.1:2\n");
		try (HubDefinition def = new HubDefinition(file, "b")) {
			def.start();
			assertFalse(def.isStandalone());
			// The file has no lease line, so 15 is the lease the definition falls back to.
			assertEquals(15, def.getLeaseSeconds());
			// The load count is taken before the write, so the loop can tell a fresh load apart
			// from the start-up one.
			int loads = def.getLoadCount();
			Files.writeString(file, "[hub]\nname = h\nlease = 20\n[members]\na = http://127.0.0.1:1 principal=true\nb = http://127.0.0.1:2\n"
					+ "c = http://127.0.0.1:3 principal=true\n");
			// Polls every 50 ms for up to 10 s until both the new lease and a higher load count
			// show.
			for (long end = System.currentTimeMillis() + 10000; (def.getLeaseSeconds() != 20 || def.getLoadCount() <= loads) && System.currentTimeMillis() < end;)
				Thread.sleep(50);
			assertTrue(def.getLoadCount() > loads);
			assertEquals(20, def.getLeaseSeconds());
			// the new member waits for the next election
			assertEquals(2, def.getMembers().size());
			// Returns true here because the reload brought a member change that had been held
			// back.
			assertTrue(def.applyElectionChanges());
			assertEquals(3, def.getMembers().size());
		}
	}
}
