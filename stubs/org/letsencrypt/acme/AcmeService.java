// Stand-in for the ACME service of Let's Encrypt (https://acme-v02.api.letsencrypt.org/directory),
// which is not reachable here. It serves on loopback the ACME resources the certificate request of
// a domain walks through (directory, nonce, account, order, authorization, http-01 challenge,
// finalize, certificate), takes every signed request as it is (the signatures are not checked),
// validates each challenge as soon as it is answered, and issues the certificate of the request's key from a CA of
// its own. The server setting $letsEncrypt.directory points the server at getDirectory().
package org.letsencrypt.acme;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.json.JSONArray;
import org.json.JSONObject;

public final class AcmeService implements AutoCloseable {

	private final HttpServer server;
	private final String base;
	private final String termsOfService;
	private final KeyPair caKey;
	private final X509Certificate caCert;
	private final AtomicInteger ids = new AtomicInteger();
	/** The domain of each order, and its certificate once issued, by order number. */
	private final Map<String, String> domains = new ConcurrentHashMap<>();
	private final Map<String, String> certificates = new ConcurrentHashMap<>();
	/** The orders whose challenge is answered. */
	private final Map<String, Boolean> validated = new ConcurrentHashMap<>();

	/**
	 * @param termsOfService the terms of service the directory names
	 */
	public AcmeService(String termsOfService) throws Exception {
		this.termsOfService = termsOfService;
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		caKey = g.generateKeyPair();
		caCert = sign(new X500Name("CN=ACME stand-in CA"), caKey.getPublic(), 3650);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/", this::handle);
		server.start();
	}

	/**
	 * @return the URI of the directory
	 */
	public String getDirectory() {
		return base + "/directory";
	}

	/**
	 * @return the number of certificates issued
	 */
	public int getIssued() {
		return certificates.size();
	}

	private X509Certificate sign(X500Name subject, java.security.PublicKey key, int days) throws Exception {
		long now = System.currentTimeMillis();
		X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name("CN=ACME stand-in CA"), BigInteger.valueOf(now),
				new Date(now - 60000), new Date(now + days * 86400000L), subject, key);
		ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(caKey.getPrivate());
		return new JcaX509CertificateConverter().getCertificate(b.build(signer));
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			JSONObject payload = null;
			if ("POST".equals(ex.getRequestMethod())) {
				String p = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getString("payload");
				payload = p.isEmpty() ? null : new JSONObject(new String(Base64.getUrlDecoder().decode(p), StandardCharsets.UTF_8));
			}
			String[] part = path.substring(1).split("/");
			switch (part[0]) {
			case "directory" -> reply(ex, 200, new JSONObject().put("newNonce", base + "/nonce").put("newAccount", base + "/account")
					.put("newOrder", base + "/order").put("meta", new JSONObject().put("termsOfService", termsOfService)), null);
			// The nonce answers 200 with no body to any method and no nonce is ever checked,
			// unlike Let's Encrypt, which answers GET with 204 and rejects a request with a stale
			// nonce.
			case "nonce" -> reply(ex, 200, null, null);
			case "account" -> reply(ex, 201, new JSONObject().put("status", "valid"), base + "/account/" + ids.incrementAndGet());
			case "order" -> {
				String id;
				if (part.length == 1) {
					id = String.valueOf(ids.incrementAndGet());
					// Only the first identifier is kept, and the order number serves as the
					// authorization and challenge number, where Let's Encrypt takes every
					// identifier and gives each its own authorization.
					domains.put(id, payload.getJSONArray("identifiers").getJSONObject(0).getString("value"));
				} else {
					id = part[1];
				}
				reply(ex, part.length == 1 ? 201 : 200, order(id), base + "/order/" + id);
			}
			case "authz" -> reply(ex, 200, new JSONObject().put("status", validated.containsKey(part[1]) ? "valid" : "pending")
					.put("identifier", new JSONObject().put("type", "dns").put("value", domains.get(part[1])))
					.put("challenges", new JSONArray().put(challenge(part[1]))), null);
			case "challenge" -> {
				if (payload != null) {
					validated.put(part[1], true);
				}
				reply(ex, 200, challenge(part[1]), null);
			}
			case "finalize" -> {
				// The certificate is issued at once, whatever the order's status and with only the
				// request's subject, unlike Let's Encrypt, which refuses to finalize an order that
				// is not ready.
				JcaPKCS10CertificationRequest csr = new JcaPKCS10CertificationRequest(Base64.getUrlDecoder().decode(payload.getString("csr")));
				StringWriter pem = new StringWriter();
				try (JcaPEMWriter w = new JcaPEMWriter(pem)) {
					w.writeObject(sign(csr.getSubject(), csr.getPublicKey(), 90));
					w.writeObject(caCert);
				}
				certificates.put(part[1], pem.toString());
				reply(ex, 200, order(part[1]), base + "/order/" + part[1]);
			}
			case "certificate" -> {
				byte[] body = certificates.get(part[1]).getBytes(StandardCharsets.US_ASCII);
				ex.getResponseHeaders().set("Content-Type", "application/pem-certificate-chain");
				ex.getResponseHeaders().set("Replay-Nonce", UUID.randomUUID().toString());
				ex.sendResponseHeaders(200, body.length);
				try (OutputStream out = ex.getResponseBody()) {
					out.write(body);
				}
			}
			default -> reply(ex, 404, new JSONObject().put("type", "urn:ietf:params:acme:error:malformed").put("detail", path), null);
			}
		} catch (Exception e) {
			reply(ex, 500, new JSONObject().put("type", "urn:ietf:params:acme:error:serverInternal").put("detail", String.valueOf(e)), null);
		}
	}

	private JSONObject order(String id) {
		boolean issued = certificates.containsKey(id);
		JSONObject o = new JSONObject().put("status", issued ? "valid" : validated.containsKey(id) ? "ready" : "pending")
				.put("identifiers", new JSONArray().put(new JSONObject().put("type", "dns").put("value", domains.get(id))))
				.put("authorizations", new JSONArray().put(base + "/authz/" + id)).put("finalize", base + "/finalize/" + id);
		return issued ? o.put("certificate", base + "/certificate/" + id) : o;
	}

	private JSONObject challenge(String id) {
		return new JSONObject().put("type", "http-01").put("status", validated.containsKey(id) ? "valid" : "pending").put("url", base + "/challenge/" + id).put("token", "token-" + id);
	}

	private static void reply(HttpExchange ex, int status, JSONObject body, String location) throws IOException {
		ex.getResponseHeaders().set("Replay-Nonce", UUID.randomUUID().toString());
		if (location != null) {
			ex.getResponseHeaders().set("Location", location);
		}
		byte[] bytes = body != null ? body.toString().getBytes(StandardCharsets.UTF_8) : new byte[0];
		if (body != null) {
			ex.getResponseHeaders().set("Content-Type", status >= 400 ? "application/problem+json" : "application/json");
		}
		ex.sendResponseHeaders(status, bytes.length > 0 ? bytes.length : -1);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
