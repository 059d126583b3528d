package com.galvedor.server.push.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.concurrent.LinkedBlockingQueue;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.json.JSONObject;

/**
 * Stands in for Firebase on this machine: the OAuth2 token endpoint at {@code /fcm/token}, which
 * checks the service account's signed JWT bearer grant, and the send endpoint at
 * {@code /fcm/v1/projects/<project>/messages:send}, which checks the access token.
 */
final class FcmService extends HttpServlet {

	private static final long serialVersionUID = 1L;
	static final String TOKEN = "access-token-1";

	final KeyPair account;
	final LinkedBlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();

	FcmService() throws NoSuchAlgorithmException {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		account = generator.generateKeyPair();
	}

	/** The service account JSON whose token endpoint is this stand-in. */
	String serviceAccount(String base) {
		String pem = "-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(account.getPrivate().getEncoded())
				+ "\n-----END PRIVATE KEY-----\n";
		return new JSONObject().put("type", "service_account").put("project_id", "proj").put("private_key", pem)
				.put("client_email", "push@proj.example").put("token_uri", base + "/fcm/token").toString();
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			String body = new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			if (request.getPathInfo().equals("/token")) {
				String assertion = null;
				for (String pair : body.split("&"))
					if (pair.startsWith("assertion="))
						assertion = URLDecoder.decode(pair.substring(10), StandardCharsets.UTF_8);
				assertTrue(body.contains("grant_type=urn%3Aietf%3Aparams%3Aoauth%3Agrant-type%3Ajwt-bearer"), body);
				JsonWebSignature jws = new JsonWebSignature();
				jws.setCompactSerialization(assertion);
				jws.setKey(account.getPublic());
				assertTrue(jws.verifySignature(), "grant signature");
				JwtClaims claims = JwtClaims.parse(jws.getPayload());
				assertEquals("push@proj.example", claims.getIssuer());
				assertEquals("https://www.googleapis.com/auth/firebase.messaging", claims.getClaimValueAsString("scope"));
				response.setContentType("application/json");
				response.getWriter().write(new JSONObject().put("access_token", TOKEN).put("expires_in", 3600).toString());
				return;
			}
			assertEquals("/v1/projects/proj/messages:send", request.getPathInfo());
			assertEquals("Bearer " + TOKEN, request.getHeader("Authorization"));
			received.add(new JSONObject(body).getJSONObject("message"));
			response.setStatus(200);
		} catch (Throwable e) {
			received.add(new JSONObject().put("failure", e.toString()));
			response.setStatus(400);
		}
	}
}
