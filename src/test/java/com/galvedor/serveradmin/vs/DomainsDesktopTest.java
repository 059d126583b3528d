/*
 * Drives the domains page through adding a Let's Encrypt domain and obtaining its certificate from
 * a local ACME service. The service is configured with terms of service, so the first certificate
 * request stops until the administrator accepts them. The await helper polls for the asynchronous
 * results. The test checks the saved configuration, the dashboard's Save flag, the domain's state
 * and the number of certificates issued at each step.
 */
package com.galvedor.serveradmin.vs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSTable;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.server.ServerShell;
import com.galvedor.server.acme.LetsEncryptDomain;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.letsencrypt.acme.AcmeService;

class DomainsDesktopTest {

	/**
	 * The terms-of-service address the ACME service presents, which the domain must report and
	 * later record as accepted.
	 */
	static final String TOS = "https://letsencrypt.org/documents/LE-SA-v1.5.pdf";

	@TempDir
	Path dir;

	/**
	 * Polls the condition every 50 ms and fails with "timed out" once 30 seconds have passed
	 * without it becoming true.
	 */
	static void await(BooleanSupplier done) throws InterruptedException {
		for(long end = System.currentTimeMillis() + 30000; !done.getAsBoolean(); Thread.sleep(50))
			assertTrue(System.currentTimeMillis() < end, "timed out");
	}

	@Test
	void aDomainIsAddedItsTermsAcceptedAndItsCertificateObtained() throws Exception {
		// The ACME service is closed by try-with-resources after the shell is disposed.
		try(AcmeService acme = new AcmeService(TOS)) {
			Files.createDirectories(dir.resolve("conf"));
			// The configuration points the server's Let's Encrypt directory at the local service
			// instead of the public one.
			Files.writeString(dir.resolve(ServerShell.CONFIG_FILE), "<props version=\"1\"><prop class=\"com.galvedor.server.prop.ServerSettings\" name=\"settings\">"
					+ "<StringProp name=\"$letsEncrypt.directory\">" + acme.getDirectory() + "</StringProp></prop></props>");
			final ServerShell shell = new ServerShell(dir.toFile(), Map.of()) {
			};
			try {
				final AdminSession session = new AdminSession();
				final VirtualSpace page = session.open("domains");
				final VSTable table = page.getTable("domains/domains");

				assertNull(page.getAction("domains/add").invokeExecute(null));
				assertEquals("Add Let's Encrypt domain", page.getField("domainsDetails/title").get_String());
				page.getField("domainsDetails/domainName").set_String("localhost");
				page.getField("domainsDetails/description").set_String("The test domain");
				assertTrue(page.getAction("domainsDetails/save").isEnabled());
				assertNull(page.getAction("domainsDetails/save").invokeExecute(null));

				// The first domain in the settings is the one just saved, since the configuration
				// started with none.
				final LetsEncryptDomain domain = shell.getServerSettings().getLetsEncryptDomains()[0];
				assertEquals("localhost", domain.getDomain());
				assertTrue(Files.readString(shell.getServerConfigFile().toPath()).contains("The test domain"), "the configuration is saved");
				// Saving a domain sets the dashboard's save field, read here through the session's
				// root.
				assertTrue(((VSField)session.root.getPropFromReference("ServerAdmin:/vs/dashboard/save")).get_Boolean(), "the dashboard marks Save");
				// Column 2 shows the domain's certificate status, which before any request invites
				// one.
				assertEquals("request certificate", table.getRow(0).getValue(2).toString());

				// The service's terms wait for the administrator before a certificate is requested.
				table.setSelection(0);
				// Accept stays disabled until the service has asked for the terms to be accepted.
				assertFalse(page.getAction("domains/accept").isEnabled());
				assertNull(page.getAction("domains/request").invokeExecute(null));
				assertEquals("The certificate is requested.", page.getField("domains/lastRenew").get_String());
				// The request runs in the background; once the domain reports the terms URI, no
				// certificate has been issued yet.
				await(() -> domain.getNeedToAcceptTermsOfServiceURI() != null);
				assertEquals(TOS, domain.getNeedToAcceptTermsOfServiceURI());
				assertEquals(0, acme.getIssued());

				// Clearing and re-selecting row 0 makes the page look at the domain again, after
				// which accept is enabled.
				table.setSelection(-1);
				table.setSelection(0);
				assertTrue(page.getAction("domains/accept").isEnabled());
				assertNull(page.getAction("domains/accept").invokeExecute(null));
				// After acceptance the certificate is issued asynchronously; an expiration date
				// marks its arrival, and the accepted terms are stored on the domain.
				await(() -> domain.getExpirationDate() != null);
				assertEquals(TOS, domain.getTermsOfServiceURI());
				assertEquals(1, acme.getIssued());

				// Edited and saved again, the domain shows its certificate, not due for renewal yet.
				assertNull(page.getAction("domains/edit").invokeExecute(null));
				assertEquals(TOS, page.getField("domainsDetails/termsOfService").get_String());
				// The details dialog shows a daysExpiry value of 30 for the domain.
				assertEquals(30, page.getField("domainsDetails/daysExpiry").get_Integer());
				assertNull(page.getAction("domainsDetails/save").invokeExecute(null));
				assertEquals("valid", table.getRow(0).getValue(2).toString());
				assertNotNull(domain.getKeyStore(null));
				// The saved configuration contains the key store entry under idPKCS12.
				assertTrue(Files.readString(shell.getServerConfigFile().toPath()).contains("idPKCS12"));
			}
			finally {
				shell.dispose();
			}
		}
	}
}
