package com.galvedor.server.push.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.galvedor.prop.PushProps;
import com.galvedor.push.PushKeyFiles;
import com.galvedor.push.VAPIDKeys;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PushKeyResolverTest {

	@TempDir
	Path dir;

	private static PushProps pair(String[] keys) {
		PushProps props = new PushProps(PushProps.ATOM);
		props.setString("VPubKey", keys[0]);
		props.setString("VPrivKey", keys[1]);
		return props;
	}

	@Test
	void aKeyFileIsUsedOnlyWhenOwnerOnlyAndIsReadAgainWhenItChanges() throws Exception {
		PushFiles files = new PushFiles();
		String[] keys = VAPIDKeys.generateKeys();
		File keyFile = dir.resolve("app.keys").toFile();
		PushKeyFiles.createOwnerOnly(keyFile.toPath());
		files.save(keyFile, pair(keys));
		PushProps app = new PushProps(PushProps.ATOM);
		app.setString("VPubKey", keys[0]);
		app.setString("VPrivKeyFile", keyFile.getPath());

		PushKeyFiles keyFiles = new PushKeyFiles();
		try (PushFileWatcher watcher = new PushFileWatcher("push-files-test")) {
			watcher.start();
			keyFiles.setWatch(watcher::watch);
			PushKeyResolver resolver = new PushKeyResolver(keyFiles, path -> (PushProps) files.load(path.toFile()));
			assertEquals(keys[1], resolver.resolve("A", app).getPrivateVAPIDKey());

			// another pair in the file no longer matches the application's public key: VAPID is off
			files.save(keyFile, pair(VAPIDKeys.generateKeys()));
			String resolved = keys[1];
			for (long end = System.currentTimeMillis() + 10000; keys[1].equals(resolved) && System.currentTimeMillis() < end; Thread.sleep(50))
				resolved = resolver.resolve("A", app).getPrivateVAPIDKey();
			assertEquals("", resolved);
		}

		// a file others may read is refused
		files.save(keyFile, pair(keys));
		Files.setPosixFilePermissions(keyFile.toPath(), PosixFilePermissions.fromString("rw-r--r--"));
		assertEquals("", new PushKeyResolver(new PushKeyFiles(), path -> (PushProps) files.load(path.toFile())).resolve("A", app)
				.getPrivateVAPIDKey());
	}
}
