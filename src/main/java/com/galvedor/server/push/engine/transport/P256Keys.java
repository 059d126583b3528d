package com.galvedor.server.push.engine.transport;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Base64;

/**
 * Loads and converts the NIST P-256 keys Web Push speaks in, from their raw form: the 65-byte
 * uncompressed public point and the 32-byte private scalar.
 */
public final class P256Keys {

  /** Java's name for the NIST P-256 curve. */
  public static final String CURVE = "secp256r1";

  private P256Keys() {
  }

  /**
   * @return the P-256 domain parameters; never {@code null}
   * @throws GeneralSecurityException if the JDK has no P-256 parameters.
   */
  public static ECParameterSpec p256() throws GeneralSecurityException {
    // Fresh parameters are built on every call. Each key load below pays for one lookup, or two
    // when loading a public key and its curve check.
    final var params = AlgorithmParameters.getInstance("EC");
    params.init(new ECGenParameterSpec(CURVE));
    return params.getParameterSpec(ECParameterSpec.class);
  }

  /**
   * Loads a raw 32-byte P-256 private scalar.
   *
   * @param rawScalar the 32 scalar bytes, unsigned big-endian.
   * @return the private key; never {@code null}.
   * @throws IllegalArgumentException when the scalar is {@code null} or not 32 bytes.
   * @throws GeneralSecurityException when the scalar is not a valid P-256 scalar.
   */
  public static ECPrivateKey loadPrivateKey(final byte[] rawScalar) throws GeneralSecurityException {
    // The length must be exact. A scalar whose leading zero bytes were stripped is refused, not
    // padded. A null array reports length 0 in the message.
    if (rawScalar == null || rawScalar.length != 32)
      throw new IllegalArgumentException(
        "Private key must be 32 bytes (the P-256 scalar), not " + (rawScalar != null ? rawScalar.length : 0));

    // The signum of 1 reads the bytes as unsigned, so a scalar whose first byte is 0x80 or above
    // stays positive.
    return (ECPrivateKey)
      KeyFactory.getInstance("EC").generatePrivate(new ECPrivateKeySpec(new BigInteger(1, rawScalar), p256()));
  }

  /**
   * @param base64urlScalar the scalar in base64url.
   * @return the private key; never {@code null}.
   * @throws GeneralSecurityException when the decoded scalar is not a valid P-256 scalar.
   */
  public static ECPrivateKey loadPrivateKey(final String base64urlScalar) throws GeneralSecurityException {
    // The URL-safe decoder throws IllegalArgumentException on '+' or '/'. A standard-alphabet
    // scalar fails here unless the caller normalizes it first.
    return loadPrivateKey(Base64.getUrlDecoder().decode(base64urlScalar));
  }

  /**
   * Loads an uncompressed SEC 1 public point: {@code 0x04} followed by the 32-byte x and y
   * coordinates. The prefix is checked, and the point must satisfy the curve equation - the
   * standard invalid-point defence.
   *
   * @param uncompressedPoint the 65 point bytes.
   * @return the public key; never {@code null}.
   * @throws IllegalArgumentException when the bytes are {@code null}, not 65 bytes, or lack the {@code 0x04} tag.
   * @throws GeneralSecurityException when the bytes are not a point on P-256.
   */
  public static ECPublicKey loadPublicKey(final byte[] uncompressedPoint) throws GeneralSecurityException {
    if (uncompressedPoint == null || uncompressedPoint.length != 65)
      throw new IllegalArgumentException("Public key must be 65 bytes (the uncompressed P-256 point), not "
        + (uncompressedPoint != null ? uncompressedPoint.length : 0));

    if (uncompressedPoint[0] != 0x04)
      throw new IllegalArgumentException("Public key must begin with 0x04, the uncompressed EC point tag");

    // Byte 0 is the tag, bytes 1..32 are x and bytes 33..64 are y (copyOfRange ends are
    // exclusive). Both are read unsigned.
    final var x = new BigInteger(1, Arrays.copyOfRange(uncompressedPoint, 1, 33));
    final var y = new BigInteger(1, Arrays.copyOfRange(uncompressedPoint, 33, 65));
    final var params = p256();
    // P-256 is defined over a prime field, so this cast holds for the parameters p256() returns.
    final var prime = ((ECFieldFp) params.getCurve().getField()).getP();
    // coordinates must be field elements, then they must satisfy y^2 = x^3 + ax + b - a point off the
    // curve is not a key, it is an attempt to make an ECDH compute on a curve chosen by the sender
    if (x.signum() < 0 || x.compareTo(prime) >= 0 || y.signum() < 0 || y.compareTo(prime) >= 0)
      throw new InvalidKeySpecException("Public key coordinates are outside the P-256 field");

    // The right side adds a*x unreduced. The final mod brings it into [0, p), so both sides are
    // compared as reduced residues.
    final var lhs = y.modPow(BigInteger.TWO, prime);
    final var rhs = x.modPow(BigInteger.valueOf(3), prime)
      .add(params.getCurve().getA().multiply(x))
      .add(params.getCurve().getB())
      .mod(prime);

    if (!lhs.equals(rhs)) throw new InvalidKeySpecException("Public key is not a point on the P-256 curve");

    // Only coordinates that passed the range and curve checks reach the key factory.
    return (ECPublicKey)
      KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(new ECPoint(x, y), params));
  }

  /**
   * @param base64urlPoint the point in base64url.
   * @return the public key; never {@code null}.
   * @throws GeneralSecurityException when the decoded point is not a point on P-256.
   */
  public static ECPublicKey loadPublicKey(final String base64urlPoint) throws GeneralSecurityException {
    return loadPublicKey(Base64.getUrlDecoder().decode(base64urlPoint));
  }

  /**
   * @param publicKey the key - not {@code null}.
   * @return its uncompressed SEC 1 encoding, 65 bytes.
   */
  public static byte[] encodePublicKey(final ECPublicKey publicKey) {
    final var point = publicKey.getW();
    final var encoded = new byte[65];
    encoded[0] = 0x04;
    // Each coordinate is padded to exactly 32 bytes. A coordinate with a leading zero byte would
    // otherwise be 31 bytes long, shift y left and leave the encoding short of 65.
    System.arraycopy(toFixedBytes(point.getAffineX(), 32), 0, encoded, 1, 32);
    System.arraycopy(toFixedBytes(point.getAffineY(), 32), 0, encoded, 33, 32);
    return encoded;
  }

  /**
   * @param random the randomness source, or {@code null} for the platform default.
   * @return a fresh P-256 key pair.
   * @throws GeneralSecurityException if the EC provider is missing.
   */
  public static KeyPair generateKeyPair(final SecureRandom random) throws GeneralSecurityException {
    final var generator = KeyPairGenerator.getInstance("EC");
    // With null, the provider picks its own randomness source.
    if (random != null) generator.initialize(new ECGenParameterSpec(CURVE), random);
    else generator.initialize(new ECGenParameterSpec(CURVE));
    return generator.generateKeyPair();
  }

  /**
   * Left-pads a coordinate to its fixed field width: {@link BigInteger#toByteArray} drops leading
   * zeros and may add a sign byte.
   *
   * @param value a non-negative field element.
   * @param size the field width in bytes (32 for P-256).
   * @return exactly {@code size} big-endian bytes.
   */
  static byte[] toFixedBytes(final BigInteger value, final int size) {
    // toByteArray is two's complement and minimal. A 32-byte value whose top bit is set comes back
    // as 33 bytes led by 0x00. A 31-byte value comes back as 31.
    final var bytes = value.toByteArray();
    // drop a sign byte (a high-bit-set coordinate stores as 33 bytes) ...
    final int skip = bytes.length > 0 && bytes[0] == 0 ? 1 : 0;
    final int length = bytes.length - skip;
    // A value wider than the field throws rather than being truncated to its low bytes.
    if (length > size) throw new IllegalArgumentException("Value needs " + length + " bytes, the field holds " + size);

    // ... and restore the leading zeros toByteArray dropped
    final var fixed = new byte[size];
    // Right-aligned copy, for example length 31, size 32: one leading zero, then the 31 bytes.
    // Zero comes back as [0], the 0 is skipped, and size zero bytes result.
    System.arraycopy(bytes, skip, fixed, size - length, length);
    return fixed;
  }
}
