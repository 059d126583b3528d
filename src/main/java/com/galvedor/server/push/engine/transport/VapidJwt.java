package com.galvedor.server.push.engine.transport;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.PrivateKey;
import java.util.Base64;

import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.lang.JoseException;

/**
 * Mints the VAPID credential for Web Push: a JWT signed with the application's own P-256 key, plus
 * the raw public key, carried together on the {@code Authorization: vapid t=..., k=...} header of
 * the send.
 * <p>
 * The JWT's {@code aud} is the push endpoint's origin, {@code exp} is twelve hours out, and
 * {@code sub} is the given subject when there is one.
 */
public final class VapidJwt {

  /** The JWT expiry: twelve hours. */
  public static final long EXPIRY_SECONDS = 12 * 60 * 60;

  private VapidJwt() {
  }

  /**
   * @param endpoint the subscription's push endpoint - not {@code null}.
   * @return the endpoint's origin, {@code scheme://host} with an explicit non-default port: the
   * {@code aud} claim's value.
   * @throws IllegalArgumentException when the endpoint is not a valid absolute URL.
   */
  public static String origin(final String endpoint) {
    final URI uri;
    try {
      // Syntax errors become IllegalArgumentException. VapidTransport.send catches that and
      // reports the subscription as ENDPOINT_STALE.
      uri = new URI(endpoint);
    } catch (final URISyntaxException syntax) {
      throw new IllegalArgumentException("Invalid push endpoint URL: " + endpoint, syntax);
    }

    final String scheme = uri.getScheme();
    // A relative URL, or one whose authority cannot be parsed as a server, has a null scheme or
    // host.
    final String host = uri.getHost();
    if (scheme == null || host == null)
      throw new IllegalArgumentException("Push endpoint is not an absolute URL: " + endpoint);

    final int port = uri.getPort();
    // a port that spells the scheme default is folded away - any other explicit port belongs in the origin
    final int defaultPort = "https".equalsIgnoreCase(scheme) ? 443 : "http".equalsIgnoreCase(scheme) ? 80 : -1;
    final var origin = new StringBuilder(scheme.toLowerCase()).append("://").append(host.toLowerCase());
    if (port != -1 && port != defaultPort) origin.append(':').append(port);
    return origin.toString();
  }

  /**
   * Mints the signed JWT.
   *
   * @param origin the subscription endpoint's origin, the {@link #origin(String)} value, the {@code aud} claim.
   * @param subject the {@code sub} claim; the claim is omitted when this is {@code null} or empty.
   * @param vapidPrivateKey the application's P-256 private key.
   * @return the compact-serialized JWT; never {@code null}.
   * @throws JoseException when the JOSE machinery rejects the claims or the key.
   */
  public static String mint(
    final String origin,
    final String subject,
    final PrivateKey vapidPrivateKey
  ) throws JoseException {
    final var claims = new JwtClaims();
    claims.setAudience(origin);
    // 43200 seconds / 60f = 720.0 minutes.
    claims.setExpirationTimeMinutesInTheFuture(EXPIRY_SECONDS / 60f);
    // Only null and empty are omitted. A blank subject would be set as is, but vapidSubjectFor
    // never passes one.
    if (subject != null && !subject.isEmpty()) claims.setSubject(subject);

    final var signature = new JsonWebSignature();
    signature.setHeader("typ", "JWT");
    // ES256 is ECDSA on P-256 with SHA-256, matching the key P256Keys loads.
    signature.setAlgorithmHeaderValue("ES256");
    signature.setPayload(claims.toJson());
    signature.setKey(vapidPrivateKey);
    return signature.getCompactSerialization();
  }

  /**
   * Builds the complete {@code Authorization} header value for one send: the JWT together with the
   * application's public key.
   *
   * @param endpoint the subscription's push endpoint - not {@code null}.
   * @param subject the {@code sub} claim - see {@link #mint}.
   * @param vapidPrivateKey the application's P-256 private key.
   * @param vapidPublicKey the application's public key, the uncompressed point.
   * @return the header value, the public key in unpadded base64url; never {@code null}.
   * @throws JoseException when the JWT cannot be minted.
   */
  public static String authorization(
    final String endpoint,
    final String subject,
    final PrivateKey vapidPrivateKey,
    final byte[] vapidPublicKey
  ) throws JoseException {
    final var jwt = mint(origin(endpoint), subject, vapidPrivateKey);
    // Unpadded base64url of the 65-byte point is 87 characters.
    final var publicKey = Base64.getUrlEncoder().withoutPadding().encodeToString(vapidPublicKey);
    return "vapid t=" + jwt + ", k=" + publicKey;
  }
}
