/*
 * Checks that ServerSecurityManager encodes parameters with its active key and makes a new key
 * once the active one is older than the key timeout. It decodes with any key loaded from the keys
 * file, picking the key by the fingerprint after the dot. After a reload, a key removed from the
 * file no longer decodes.
 */
package com.galvedor.server.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.galvedor.XMLUtilities;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropFactory;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.crypto.NoSuchPaddingException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerSecurityManagerTest {

	private static void writeKeys(File file, ServerKey... keys) throws Exception {
		final PropFactory factory = new PropFactory(1);
		factory.loadPropDefinitions();
		final ServerKeysProp prop = new ServerKeysProp(Atom.SERVER);
		for (ServerKey key : keys)
			prop.addKey(key);
		XMLUtilities.saveXMLDocument(factory.createDocument(prop), file);
	}

	private static String encodedWith(ServerKey key, String value) throws Exception {
		// Builds a parameter in the form decodeParameter accepts: the encrypted value, a dot, then
		// the key fingerprint in URL-safe Base64.
		return key.encrypt(value) + '.' + ServerSecurityManager.toUrlSafeBase64(key.getFingerPrint());
	}

	@Test
	void parametersDecodeWithTheKeysOfTheKeysFileWhileTheActiveKeyRotates(@TempDir Path dir) throws Exception {
		// The manager is a singleton, so any instance left by another test is disposed first.
		ServerSecurityManager.getInstance().dispose();
		final ServerSecurityManager manager = ServerSecurityManager.getInstance();
		manager.setKeyTimeout(60 * 60 * 1000L);
		final File keysFile = dir.resolve("server.keys").toFile();
		// A copy of a fresh key's bytes dated two hours back, so it is past the one-hour timeout
		// set above.
		final ServerKey old = new ServerKey(new ServerKey().getBytes(), System.currentTimeMillis() - 2 * 60 * 60 * 1000L);
		writeKeys(keysFile, old);
		manager.loadKeys(keysFile);

		// The active key is past its age: encoding makes a new key, saved to the keys file.
		final String encoded = manager.encodeParameter("user=42&x=é");
		assertNotEquals(old.getFingerPrint(), manager.getActiveKeyFingerprint());
		assertEquals("user=42&x=é", manager.decodeParameter(encoded));
		final String encodedWithOld = encodedWith(old, "older");
		assertEquals("older", manager.decodeParameter(encodedWithOld));
		// Waits up to 5 seconds until the file holds two fingerprint attributes, which split it
		// into three or more parts; the new key has then been saved beside the old one.
		for (int i = 0; i < 50 && Files.readString(keysFile.toPath()).split("-fp\"").length < 3; i++)
			Thread.sleep(100);
		manager.dispose();

		// A new manager reads both keys back; a key dropped from the file no longer decodes.
		final ServerSecurityManager next = ServerSecurityManager.getInstance();
		next.loadKeys(keysFile);
		assertEquals("older", next.decodeParameter(encodedWithOld));
		assertEquals("user=42&x=é", next.decodeParameter(encoded));
		// Rewriting the file with only the current key drops the old one.
		writeKeys(keysFile, next.getServerKey());
		next.loadKeys(keysFile);
		assertEquals("user=42&x=é", next.decodeParameter(encoded));
		assertThrows(NoSuchPaddingException.class, () -> next.decodeParameter(encodedWithOld));
		next.dispose();
	}
}
