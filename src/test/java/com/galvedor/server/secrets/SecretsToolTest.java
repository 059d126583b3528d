/*
 * Runs SecretsTool as a command line on a store file in a temporary directory, with standard input
 * given as a string and standard output captured. It checks set, get, list, export, remove, import
 * and check. A second test installs the server store through SecretsLifecycle. It shows that a
 * loaded property tree reads its secret from that store and sees a change another store makes to
 * the file. It also shows that a changed secret is written back to the store rather than into the
 * tree's own XML.
 */
package com.galvedor.server.secrets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.XMLUtilities;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PasswordProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropFactory;
import com.galvedor.prop.StringProp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SecretsToolTest {

	/**
	 * Created once for all tests and loaded with the property definitions before any tree is
	 * written or read.
	 */
	private static PropFactory propFactory;

	@TempDir
	Path dir;

	private String out;

	@BeforeAll
	static void factory() throws Exception {
		propFactory = new PropFactory(1);
		propFactory.loadPropDefinitions();
	}

	/** Runs the tool on the store of the test directory, with the given standard input. */
	private int tool(String stdin, String... args) {
		final ByteArrayOutputStream stdout = new ByteArrayOutputStream();
		final SecretsTool tool = new SecretsTool(propFactory, dir.resolve("secrets.xml"),
			new ByteArrayInputStream(stdin.getBytes(StandardCharsets.UTF_8)), stdout,
			new PrintStream(new ByteArrayOutputStream(), true), false, false);
		final int code = tool.run(args);
		// Line separators become "\n" so the expected text is the same on every platform; the
		// tool's error stream goes to a buffer nobody reads.
		out = stdout.toString(StandardCharsets.UTF_8).replace(System.lineSeparator(), "\n");
		return code;
	}

	/** A configuration tree with a secrets context and a secret mail password. */
	private static PropCnr config() throws Exception {
		final PropCnr settings = new PropCnr(Atom.SETTINGS);
		// The secrets context is the first part of each path that check reports: context,
		// container name, then property name, as in server.T.config/$mail.x/password.
		settings.addProp(new StringProp(Atom.get("$secretsContext"), "server.T.config"));
		final PropCnr mail = new PropCnr(Atom.get("$mail.x"));
		final PasswordProp password = new PasswordProp(Atom.get("password"));
		// Marked secret, the password is the value that check expects to find in the store.
		password.setPropSecret(true);
		mail.addProp(password);
		settings.addProp(mail);
		return settings;
	}

	@Test
	void commandsWorkOnTheStoreFile() throws Exception {
		// The value comes from standard input, and the trailing newline of "s3cret\n" is not part
		// of it, since get later prints exactly "s3cret".
		assertEquals(0, tool("s3cret\n", "set", "dbconf.main/password", "--kind", "password"));
		assertEquals(0, tool("abc", "set", "srv/token", "--kind", "string"));
		assertFalse(Files.readString(dir.resolve("secrets.xml")).contains("s3cret"), "encrypted at rest");

		assertEquals(0, tool("", "get", "dbconf.main/password"));
		assertEquals("s3cret", out);
		assertEquals(0, tool("", "list"));
		// list prints one path per line; with an argument it prints only the paths under that
		// prefix.
		assertEquals("dbconf.main/password\nsrv/token\n", out);
		assertEquals(0, tool("", "list", "srv"));
		assertEquals("srv/token\n", out);

		final Path export = dir.resolve("export.xml");
		// The export holds the paths under dbconf.main, so importing it brings back the password
		// removed next.
		assertEquals(0, tool("", "export", export.toString(), "dbconf.main"));
		assertEquals(0, tool("", "remove", "dbconf.main/password"));
		assertEquals(SecretsTool.EXIT_MISSING, tool("", "get", "dbconf.main/password"));
		assertEquals(0, tool("", "import", export.toString()));
		assertEquals(0, tool("", "get", "dbconf.main/password"));
		assertEquals("s3cret", out);

		final Path configFile = dir.resolve("config.xml");
		XMLUtilities.saveXMLDocument(propFactory.createDocument(config()), configFile.toFile());
		// check exits with EXIT_MISSING and prints each secret path of the configuration that the
		// store lacks; once that secret is set it exits 0.
		assertEquals(SecretsTool.EXIT_MISSING, tool("", "check", configFile.toString()));
		assertEquals("server.T.config/$mail.x/password\n", out);
		assertEquals(0, tool("pw", "set", "server.T.config/$mail.x/password", "--kind", "password"));
		assertEquals(0, tool("", "check", configFile.toString()));
	}

	@Test
	void aLoadedTreeTakesItsSecretsFromTheInstalledStoreAndFollowsItsFile() throws Exception {
		final Path file = dir.resolve("secrets.xml");
		assertEquals(0, tool("old", "set", "server.T.config/$mail.x/password", "--kind", "password"));
		// From here the installed store serves secrets to trees the factory loads, until dispose
		// in the finally block.
		SecretsLifecycle.installServerStore(file, propFactory, 10000L, true);
		try {
			final Path configFile = dir.resolve("config.xml");
			XMLUtilities.saveXMLDocument(propFactory.createDocument(config()), configFile.toFile());
			final PropCnr loaded = propFactory.loadPropTree(null, configFile.toFile(), false);
			final PasswordProp password = loaded.getProp(Atom.get("$mail.x"), PropCnr.class).getProp("password", PasswordProp.class);
			assertEquals("old", password.getString());

			// another process changes the store file
			final SecretsStore other = SecretsStore.open(file, propFactory, 10000L, false);
			other.put("server.T.config/$mail.x/password", "new", SecretsStore.Kind.PASSWORD);
			assertTrue(other.flush());
			other.dispose();
			// Polls up to 50 times at 100 ms, about 5 seconds, for the installed store to pick up
			// the changed file.
			for (int i = 0; i < 50 && !"new".equals(password.getString()); i++)
				Thread.sleep(100);
			assertEquals("new", password.getString());

			// a tree written keeps its secret in the store, not in its file
			password.setPropValue("written");
			// Saving the tree leaves the value out of the XML. SecretsLifecycle.flush then writes
			// it to the store file, where the tool reads it.
			XMLUtilities.saveXMLDocument(propFactory.createDocument(loaded), configFile.toFile());
			assertFalse(Files.readString(configFile).contains("written"));
			assertTrue(SecretsLifecycle.flush());
			assertEquals(0, tool("", "get", "server.T.config/$mail.x/password"));
			assertEquals("written", out);
		}
		finally {
			SecretsLifecycle.dispose();
		}
		// After dispose no store remains installed.
		assertNull(SecretsLifecycle.getInstalled());
	}
}
