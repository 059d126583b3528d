package com.galvedor.server.push.engine.transport;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.client.ContentResponse;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.StringRequestContent;
import org.eclipse.jetty.http.HttpMethod;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The OAuth2 access token source of {@link FcmTransport}: from a Firebase service account, it
 * obtains access tokens for the Firebase Cloud Messaging scope with the JWT bearer grant (RFC
 * 7523) at the account's {@code token_uri}, and holds a token until shortly before it expires.
 * <p>
 * {@link #getToken()} returns a valid token, {@link #dropToken()} drops the token held, and {@link TokenRefusedException} is
 * thrown when the token endpoint refuses the grant.
 */
final class FcmTokenSource
{
	/** The scope of the tokens. */
	static final String SCOPE = "https://www.googleapis.com/auth/firebase.messaging"; //$NON-NLS-1$

	/** The token endpoint of an account that names none. */
	static final String DEFAULT_TOKEN_URI = "https://oauth2.googleapis.com/token"; //$NON-NLS-1$

	/** A token is renewed this long before it expires. */
	private static final long EXPIRY_MARGIN_MILLIS = 60_000L;

	/**
	 * The token endpoint refused the grant: the account is not accepted, a retry does not help.
	 */
	static final class TokenRefusedException extends Exception
	{
		private static final long serialVersionUID = 1L;

		TokenRefusedException(String message)
		{
			super(message);
		}
	}

	private final HttpClient httpClient;
	private final String clientEmail;
	private final String tokenUri;
	private final PrivateKey privateKey;

	private String token;
	private long expiresAt;

	/**
	 * @param serviceAccount the service account JSON
	 * @throws IllegalArgumentException when it is no usable service account
	 */
	FcmTokenSource(HttpClient httpClient, String serviceAccount)
	{
		this.httpClient = httpClient;
		final JSONObject account;
		try
		{
			account = new JSONObject(serviceAccount);
		}
		catch (JSONException e)
		{
			throw new IllegalArgumentException("the service account is not JSON", e); //$NON-NLS-1$
		}
		clientEmail = account.optString("client_email", "").strip(); //$NON-NLS-1$ //$NON-NLS-2$
		if (clientEmail.isEmpty())
			throw new IllegalArgumentException("the service account has no client_email"); //$NON-NLS-1$
		final String uri = account.optString("token_uri", "").strip(); //$NON-NLS-1$ //$NON-NLS-2$
		tokenUri = uri.isEmpty() ? DEFAULT_TOKEN_URI : uri;
		privateKey = loadKey(account.optString("private_key", "")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** The RSA key of a PEM PKCS#8 private key. */
	private static PrivateKey loadKey(String pem)
	{
		final String base64 = pem.replace("-----BEGIN PRIVATE KEY-----", "").replace("-----END PRIVATE KEY-----", "") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			.replaceAll("\\s", ""); //$NON-NLS-1$ //$NON-NLS-2$
		if (base64.isEmpty())
			throw new IllegalArgumentException("the service account has no private_key"); //$NON-NLS-1$
		try
		{
			return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(base64))); //$NON-NLS-1$
		}
		catch (IllegalArgumentException | GeneralSecurityException e)
		{
			throw new IllegalArgumentException("the private_key of the service account is no PKCS#8 RSA key", e); //$NON-NLS-1$
		}
	}

	/**
	 * @return a valid access token, the one held unless it is about to expire
	 * @throws TokenRefusedException when the token endpoint refuses the grant
	 * @throws Exception when the token endpoint cannot be reached or answers otherwise
	 */
	synchronized String getToken() throws Exception
	{
		final long now = System.currentTimeMillis();
		if (token != null && now < expiresAt - EXPIRY_MARGIN_MILLIS)
			return token;
		final JwtClaims claims = new JwtClaims();
		claims.setIssuer(clientEmail);
		claims.setAudience(tokenUri);
		claims.setClaim("scope", SCOPE); //$NON-NLS-1$
		claims.setIssuedAtToNow();
		claims.setExpirationTimeMinutesInTheFuture(60);
		final JsonWebSignature jws = new JsonWebSignature();
		jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);
		jws.setHeader("typ", "JWT"); //$NON-NLS-1$ //$NON-NLS-2$
		jws.setPayload(claims.toJson());
		jws.setKey(privateKey);
		final String form = "grant_type=" + URLEncoder.encode("urn:ietf:params:oauth:grant-type:jwt-bearer", StandardCharsets.UTF_8) //$NON-NLS-1$ //$NON-NLS-2$
			+ "&assertion=" + URLEncoder.encode(jws.getCompactSerialization(), StandardCharsets.UTF_8); //$NON-NLS-1$
		final ContentResponse response = httpClient.newRequest(tokenUri).method(HttpMethod.POST)
			.body(new StringRequestContent("application/x-www-form-urlencoded", form, StandardCharsets.UTF_8)) //$NON-NLS-1$
			.timeout(30, TimeUnit.SECONDS).send();
		final int status = response.getStatus();
		final String body = response.getContentAsString();
		if (status == 400 || status == 401 || status == 403)
			throw new TokenRefusedException("the token endpoint refused the service account " + clientEmail + ": " + status //$NON-NLS-1$ //$NON-NLS-2$
				+ (body != null && !body.isBlank() ? " " + body.strip() : "")); //$NON-NLS-1$ //$NON-NLS-2$
		if (status != 200)
			throw new IOException("the token endpoint answered " + status); //$NON-NLS-1$
		final JSONObject reply = new JSONObject(body);
		token = reply.getString("access_token"); //$NON-NLS-1$
		expiresAt = now + reply.optLong("expires_in", 3600L) * 1000L; //$NON-NLS-1$
		return token;
	}

	/**
	 * Drops the token held: the push service refused it.
	 */
	synchronized void dropToken()
	{
		token = null;
		expiresAt = 0L;
	}
}
