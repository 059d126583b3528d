package com.galvedor.server.push.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.prop.PushProps;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerPushKeysTest {

	@TempDir
	Path dir;

	@Test
	void pairIsGeneratedOwnerOnlyOnFirstUseKeptOverARestartAndRotated() throws Exception {
		PushFiles files = new PushFiles();
		File file = dir.resolve("push-spool").resolve(ServerPushKeys.FILE_NAME).toFile();
		PushProps first = new ServerPushKeys(() -> null, file, files.keys()).get();
		assertNotNull(first);
		assertTrue(ServerPushKeys.isMatchingPair(first.getPublicVAPIDKey(), first.getPrivateVAPIDKey()));
		assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(file.toPath())));

		// a restart reads the same pair from the file
		ServerPushKeys restarted = new ServerPushKeys(() -> null, file, files.keys());
		assertEquals(first.getPublicVAPIDKey(), restarted.get().getPublicVAPIDKey());

		PushProps rotated = restarted.rotate();
		assertNotEquals(first.getPublicVAPIDKey(), rotated.getPublicVAPIDKey());
		assertTrue(ServerPushKeys.isMatchingPair(rotated.getPublicVAPIDKey(), rotated.getPrivateVAPIDKey()));
		assertEquals(rotated.getPublicVAPIDKey(), new ServerPushKeys(() -> null, file, files.keys()).get().getPublicVAPIDKey());
		assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(file.toPath())));
	}

	@Test
	void aFileWithoutAValidPairFailsClosedAndIsKept() throws Exception {
		File file = dir.resolve(ServerPushKeys.FILE_NAME).toFile();
		Files.writeString(file.toPath(), "<props version=\"1\"><prop class=\"com.galvedor.prop.PushProps\" name=\"$push\">"
				+ "<StringProp name=\"VPubKey\">not-a-key</StringProp></prop></props>");
		assertNull(new ServerPushKeys(() -> null, file, new PushFiles().keys()).get());
		assertTrue(Files.readString(file.toPath()).contains("not-a-key"));
	}
}
