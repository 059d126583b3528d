package com.galvedor.server.acme;

import com.galvedor.ILog;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PKCS12IdentityProp;
import com.galvedor.prop.PasswordProp;
import com.galvedor.server.ServerShell;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.shredzone.acme4j.Account;
import org.shredzone.acme4j.AccountBuilder;
import org.shredzone.acme4j.Authorization;
import org.shredzone.acme4j.Order;
import org.shredzone.acme4j.Session;
import org.shredzone.acme4j.Status;
import org.shredzone.acme4j.challenge.Http01Challenge;
import org.shredzone.acme4j.util.KeyPairUtils;

/**
 * The request of the certificate of a {@link LetsEncryptDomain} from the ACME service of the server
 * setting {@link #DIRECTORY} (Let's Encrypt when not set), proved by the http-01 challenge that the
 * web server answers. New terms of service of the service are accepted when the domain accepts them
 * without asking, else they wait for the administrator to accept them. The certificate obtained and
 * its key are stored in the domain's PKCS12 identity, and the server configuration is saved.
 */
public class LetsEncryptRenewal {

	/** The server setting of the ACME directory URI. */
	public static final String DIRECTORY = "$letsEncrypt.directory";

	/** The ACME directory used when none is set. */
	public static final String DEFAULT_DIRECTORY = "acme://letsencrypt.org";

	/** The account key of the server at the ACME service, in the server directory. */
	public static final String ACCOUNT_KEY_FILE = "acme/account.pem";

	/** The path of the challenges the web server answers. */
	public static final String CHALLENGE_PATH = "/.well-known/acme-challenge";

	/** The key authorizations of the challenges under way, by token. */
	private static final Map<String, String> challenges = new ConcurrentHashMap<>();

	private static final HttpServlet challengeServlet = new HttpServlet() {
		private static final long serialVersionUID = 1L;

		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			String path = req.getPathInfo();
			String answer = path != null ? challenges.get(path.substring(1)) : null;
			if (answer == null) {
				resp.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			resp.setContentType("text/plain");
			resp.getOutputStream().write(answer.getBytes(StandardCharsets.US_ASCII));
		}
	};

	private final LetsEncryptDomain domain;
	private volatile boolean running;
	/** Counts the requests started, so that only the latest one ends the running state. */
	private int requests;

	LetsEncryptRenewal(LetsEncryptDomain domain) {
		this.domain = domain;
	}

	/**
	 * Starts the request of a certificate when the domain has none, or it is due for renewal, and
	 * no terms of service wait for acceptance.
	 *
	 * @return true when a request is started.
	 */
	public synchronized boolean processSettingsChanges() {
		if (running || domain.getNeedToAcceptTermsOfServiceURI() != null) {
			return false;
		}
		Date expiry = domain.getExpirationDate();
		if (expiry != null && expiry.getTime() - domain.getExpirationDayCount() * 86400000L > System.currentTimeMillis()) {
			return false;
		}
		ServerShell shell = ServerShell.getInstance();
		running = true;
		final int request = ++requests;
		shell.getExecutorService().execute(() -> {
			try {
				request(shell);
			} catch (Exception e) {
				ILog.WARNING(getClass(), "The certificate of domain " + domain.getDomain() + " could not be obtained", e);
			} finally {
				synchronized (this) {
					if (request == requests) {
						running = false;
					}
				}
			}
		});
		return true;
	}

	private void request(ServerShell shell) throws Exception {
		Session session = new Session(URI.create(shell.getServerSettings().getString(DIRECTORY, DEFAULT_DIRECTORY)));
		String tos = session.getMetadata().getTermsOfService().map(URI::toString).orElse(null);
		if (tos != null && !tos.equals(domain.getTermsOfServiceURI())) {
			if (!domain.isAutoAcceptTermsOfServiceEnabled()) {
				synchronized (this) {
					// The request ends as the terms wait: their acceptance may start the next one at once.
					running = false;
					domain.setString(LetsEncryptDomain.ACCEPT_TOS_URI, tos);
				}
				shell.saveServerConfig();
				ILog.INFO(getClass(), "The terms of service " + tos + " wait for acceptance before a certificate of domain " + domain.getDomain() + " is requested");
				return;
			}
			domain.acceptTermsOfService(tos);
		}
		Account account = new AccountBuilder().agreeToTermsOfService().useKeyPair(accountKey(shell)).create(session);
		Order order = account.newOrder().domain(domain.getDomain()).create();
		shell.registerServlet(CHALLENGE_PATH + "/*", challengeServlet);
		try {
			for (Authorization auth : order.getAuthorizations()) {
				if (auth.getStatus() == Status.VALID) {
					continue;
				}
				Http01Challenge challenge = auth.findChallenge(Http01Challenge.class)
						.orElseThrow(() -> new IOException("The ACME service offers no http-01 challenge"));
				challenges.put(challenge.getToken(), challenge.getAuthorization());
				challenge.trigger();
				if (challenge.waitForCompletion(Duration.ofMinutes(2)) != Status.VALID) {
					throw new IOException("The challenge of domain " + domain.getDomain() + " failed: " + challenge.getError().map(Object::toString).orElse("-"));
				}
			}
		} finally {
			order.getAuthorizations().forEach(a -> a.findChallenge(Http01Challenge.class).ifPresent(c -> challenges.remove(c.getToken())));
		}
		KeyPair domainKey = KeyPairUtils.createKeyPair(2048);
		order.execute(domainKey);
		if (order.waitForCompletion(Duration.ofMinutes(2)) != Status.VALID) {
			throw new IOException("The order of domain " + domain.getDomain() + " failed: " + order.getError().map(Object::toString).orElse("-"));
		}
		List<X509Certificate> chain = order.getCertificate().getCertificateChain();
		String password = UUID.randomUUID().toString();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry(domain.getDomain(), domainKey.getPrivate(), password.toCharArray(), chain.toArray(new X509Certificate[chain.size()]));
		// The identity holds its description, a zero byte, then the store.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write((chain.get(0).getSubjectX500Principal().getName() + ", until " + chain.get(0).getNotAfter()).getBytes(StandardCharsets.UTF_8));
		out.write(0);
		ks.store(out, password.toCharArray());
		domain.setProp2(new PKCS12IdentityProp(Atom.get(LetsEncryptDomain.ID_PKCS12), out.toByteArray()));
		domain.setProp2(new PasswordProp(Atom.get(LetsEncryptDomain.ID_PASSWORD), password));
		shell.saveServerConfig();
		ILog.INFO(getClass(), "A certificate of domain " + domain.getDomain() + " is obtained, valid until " + chain.get(0).getNotAfter());
	}

	/**
	 * @return The account key of the server, made on first use.
	 */
	private static synchronized KeyPair accountKey(ServerShell shell) throws IOException {
		File file = new File(shell.getCurrentDirectory(), ACCOUNT_KEY_FILE);
		if (file.isFile()) {
			try (Reader in = new FileReader(file, StandardCharsets.UTF_8)) {
				return KeyPairUtils.readKeyPair(in);
			}
		}
		KeyPair key = KeyPairUtils.createKeyPair(2048);
		file.getParentFile().mkdirs();
		try (Writer out = new FileWriter(file, StandardCharsets.UTF_8)) {
			KeyPairUtils.writeKeyPair(key, out);
		}
		return key;
	}
}
