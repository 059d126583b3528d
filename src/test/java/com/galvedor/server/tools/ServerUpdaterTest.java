/*
 * Builds a distribution jar of build 2.0 and runs ServerUpdater against an installation of build
 * 1.0 laid out before each test. The tests apply the update, then roll back from a leftover
 * marker. They refuse an unsigned package given without -allowUnsigned and leave every file as it
 * was. They install a package signed with a freshly made key whose certificate sits on a child
 * JVM's class path. Outcomes are read from updates/update.result and from the files of the
 * installation.
 */
package com.galvedor.server.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import jdk.security.jarsigner.JarSigner;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Updates an installation of build 1.0 with a package of build 2.0. No signer is pinned in the
 * build, so unsigned packages pass with -allowUnsigned only; the signed path runs in a child JVM
 * whose class path carries a signers resource of the test's own certificate.
 */
class ServerUpdaterTest
{
	@TempDir
	Path dir;

	/**
	 * The installation root, dir/server; its rollback copy appears beside it as
	 * dir/server.rollback.
	 */
	Path install;

	private final ByteArrayOutputStream output = new ByteArrayOutputStream();

	@BeforeEach
	void installBuild1() throws Exception
	{
		install = dir.resolve("server");
		// lib/old.jar is absent from the package, and conf and db hold local content that the
		// update must keep.
		write("lib/com.galvedor.standardserver-1.0.jar", "server 1.0");
		write("lib/old.jar", "dropped by 2.0");
		write("bin/start.sh", "start 1.0");
		write("conf/server.xml", "<local settings/>");
		write("db/data", "live data");
	}

	private void write(String path, String text) throws Exception
	{
		Path file = install.resolve(path);
		Files.createDirectories(file.getParent());
		Files.writeString(file, text);
	}

	/** A package of build 2.0 with every top-level directory of a distribution. */
	private Path package2() throws Exception
	{
		Map<String, String> entries = new LinkedHashMap<>();
		for (String top : UpdateVerifier.TOP_LEVEL) entries.put(top + "/readme.txt", top + " 2.0");
		entries.put("lib/com.galvedor.standardserver-2.0.jar", "server 2.0");
		entries.put("bin/start.sh", "start 2.0");
		entries.put("conf/server.xml", "<default settings/>");
		entries.put("db/data", "empty data");
		// A fixed seed gives the same 300 numbers on every run, so the notices file is a larger
		// entry of known content.
		entries.put("legal/notices.txt", new Random(1).ints(300).boxed().toList().toString());
		Path jar = dir.resolve("update-2.0.jar");
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar)))
		{
			for (Map.Entry<String, String> entry : entries.entrySet())
			{
				out.putNextEntry(new JarEntry(entry.getKey()));
				out.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
			}
		}
		return jar;
	}

	private int update(String... args)
	{
		// Every call puts -install with the installation path first, and all output goes to the
		// shared buffer.
		return ServerUpdater.run(Stream.concat(Stream.of("-install", install.toString()), Stream.of(args))
				.toArray(String[]::new), new PrintStream(output, true));
	}

	private String read(String path) throws Exception
	{
		return Files.readString(install.resolve(path));
	}

	/** Every file under the temporary directory but the updater's own files, with its content. */
	private Map<String, String> snapshot() throws Exception
	{
		Map<String, String> files = new TreeMap<>();
		try (Stream<Path> walk = Files.walk(dir))
		{
			// Files under the updates directory are left out, since a refused run still writes
			// update.result there. ISO-8859-1 maps every byte to a character, so jar files read
			// without a decoding error.
			for (Path file : walk.filter(Files::isRegularFile).toList())
				if (!file.startsWith(install.resolve(ServerUpdater.UPDATES)))
					files.put(dir.relativize(file).toString(), Files.readString(file, StandardCharsets.ISO_8859_1));
		}
		return files;
	}

	@Test
	void appliesAnUpdateAndRollsBackAnInterruptedOne() throws Exception
	{
		Path pkg = package2();
		assertEquals(ServerUpdater.RC_UPDATED, update("-package", pkg.toString(), "-allowUnsigned"));
		assertTrue(read("updates/update.result").startsWith("OK 1.0 -> 2.0\n"));
		assertEquals("start 2.0", read("bin/start.sh"));
		// Only the new server jar and the package's readme remain in lib; old.jar, which the
		// package lacks, is gone.
		assertEquals(List.of("com.galvedor.standardserver-2.0.jar", "readme.txt"),
				Stream.of(install.resolve("lib").toFile().list()).sorted().toList());
		// The keep list's defaults: conf and db files are kept, apps are merged.
		assertEquals("<local settings/>", read("conf/server.xml"));
		assertEquals("live data", read("db/data"));
		assertEquals("apps 2.0", read("apps/readme.txt"));
		assertTrue(Files.isRegularFile(dir.resolve("server.rollback/lib/com.galvedor.standardserver-1.0.jar")));

		// A run killed in the apply leaves its marker: -rollback then restores the copy.
		write("updates/" + ServerUpdater.APPLYING, "package=" + pkg);
		// The marker names the package. -rollback finds it, restores the saved copy and returns
		// RC_UPDATED.
		assertEquals(ServerUpdater.RC_UPDATED, update("-rollback"));
		assertTrue(read("updates/update.result").startsWith("ROLLED-BACK the interrupted apply"));
		assertEquals("start 1.0", read("bin/start.sh"));
		assertEquals(List.of("com.galvedor.standardserver-1.0.jar", "old.jar"),
				Stream.of(install.resolve("lib").toFile().list()).sorted().toList());
		// The installed build reads 1.0 again once the old files are back.
		assertEquals("1.0", UpdateVerifier.installedBuild(install.toFile()));
	}

	@Test
	void refusesAnUnsignedPackageAndChangesNothing() throws Exception
	{
		Path pkg = package2();
		Map<String, String> before = snapshot();
		// The result is RC_UNCHANGED with a FAILED line, and the snapshot shows that no file
		// outside updates changed.
		assertEquals(ServerUpdater.RC_UNCHANGED, update("-package", pkg.toString()));
		assertTrue(read("updates/update.result").startsWith("FAILED The package is not signed"));
		assertEquals(before, snapshot());
	}

	@Test
	void installsAPackageSignedByThePinnedSigner() throws Exception
	{
		String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
		Path keys = dir.resolve("signer.p12");
		// The key is valid for two days, enough to sign and check within this run.
		assertEquals(0, new ProcessBuilder(keytool, "-genkeypair", "-keystore", keys.toString(), "-storepass", "secret",
				"-alias", "signer", "-keyalg", "EC", "-dname", "CN=Update Signer", "-validity", "2")
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor());
		// The keystore type is detected from the file.
		KeyStore store = KeyStore.getInstance(keys.toFile(), "secret".toCharArray());
		X509Certificate certificate = (X509Certificate) store.getCertificate("signer");
		Path signed = dir.resolve("signed-2.0.jar");
		try (ZipFile unsigned = new ZipFile(package2().toFile()); OutputStream out = Files.newOutputStream(signed))
		{
			// Signs the unsigned package with the private key and a path of one certificate,
			// writing the signed copy to signed-2.0.jar.
			new JarSigner.Builder((PrivateKey) store.getKey("signer", "secret".toCharArray()),
					CertificateFactory.getInstance("X.509").generateCertPath(List.of(certificate))).build().sign(unsigned, out);
		}
		// The pinned signer on the child's class path, and the certificate as the only trust anchor.
		Path resources = dir.resolve("resources");
		// The resource path without its leading slash, resolved under dir/resources, so the
		// child's class loader finds it there.
		Path pem = resources.resolve(ServerUpdater.SIGNERS_RESOURCE.substring(1));
		Files.createDirectories(pem.getParent());
		// PEM text: the DER certificate in MIME Base64 between the BEGIN and END lines.
		Files.writeString(pem, "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(certificate.getEncoded())
				+ "\n-----END CERTIFICATE-----\n");
		// A trust store whose only entry is the same self-signed certificate, passed to the child
		// with -truststore.
		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		trust.setCertificateEntry("root", certificate);
		Path trustStore = dir.resolve("trust.p12");
		try (OutputStream out = Files.newOutputStream(trustStore)) { trust.store(out, "changeit".toCharArray()); }

		// resources comes before the test class path, so the child loads this signers resource;
		// the child's exit code is the updater's return code.
		Process child = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				resources + java.io.File.pathSeparator + System.getProperty("java.class.path"), ServerUpdater.class.getName(),
				"-install", install.toString(), "-package", signed.toString(), "-truststore", trustStore.toString())
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		assertEquals(ServerUpdater.RC_UPDATED, child.waitFor());
		String result = read("updates/update.result");
		assertTrue(result.startsWith("OK 1.0 -> 2.0\n"), result);
		// The result names the signer's distinguished name.
		assertTrue(result.contains("signed by CN=Update Signer"), result);
	}
}
