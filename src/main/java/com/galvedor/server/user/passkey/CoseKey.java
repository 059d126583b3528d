package com.galvedor.server.user.passkey;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.EllipticCurve;
import java.security.spec.RSAPublicKeySpec;
import java.util.Map;

/**
 * The public key of a credential in its COSE form (RFC 9052/9053): an EC2 key (ES256, ES384,
 * ES512) or an RSA key (RS256, RS384, RS512), with its algorithm.
 */
public final class CoseKey {

    /** The COSE key types. */
    private static final long KTY_EC2 = 2, KTY_RSA = 3;

    /** The COSE algorithm of the key. */
    public final int algorithm;

    private final PublicKey key;
    private final String signatureAlgorithm;
    private final byte[] encoded;

    private CoseKey(int algorithm, PublicKey key, String signatureAlgorithm, byte[] encoded)
    {
        this.algorithm = algorithm;
        this.key = key;
        this.signatureAlgorithm = signatureAlgorithm;
        this.encoded = encoded;
    }

    /**
     * Decodes a key from its COSE bytes, as stored.
     *
     * @throws PasskeyException when the bytes are no supported key
     */
    public static CoseKey decode(byte[] encoded) throws PasskeyException
    {
        return of(Cbor.decode(encoded), encoded);
    }

    /**
     * @param item the decoded COSE key
     * @param encoded the bytes it was decoded from
     */
    static CoseKey of(Object item, byte[] encoded) throws PasskeyException
    {
        if (!(item instanceof Map<?,?> map))
            throw new PasskeyException("COSE key: not a map");
        if (!(map.get(1L) instanceof Long kty) || !(map.get(3L) instanceof Long alg))
            throw new PasskeyException("COSE key: kty or alg is missing");
        try
        {
            switch (alg.intValue())
            {
            case -7:  return ec(map, kty, -7, 1, "secp256r1", "SHA256withECDSA", encoded);
            case -35: return ec(map, kty, -35, 2, "secp384r1", "SHA384withECDSA", encoded);
            case -36: return ec(map, kty, -36, 3, "secp521r1", "SHA512withECDSA", encoded);
            case -257: return rsa(map, kty, -257, "SHA256withRSA", encoded);
            case -258: return rsa(map, kty, -258, "SHA384withRSA", encoded);
            case -259: return rsa(map, kty, -259, "SHA512withRSA", encoded);
            default:
                throw new PasskeyException("COSE key: the algorithm " + alg + " is not supported");
            }
        }
        catch (GeneralSecurityException error)
        {
            throw new PasskeyException("COSE key: " + error.getMessage(), error);
        }
    }

    private static CoseKey ec(Map<?,?> map, long kty, int alg, long crv, String curveName, String signatureAlgorithm,
            byte[] encoded) throws PasskeyException, GeneralSecurityException
    {
        if (kty != KTY_EC2 || !Long.valueOf(crv).equals(map.get(-1L)))
            throw new PasskeyException("COSE key: the algorithm " + alg + " with another key type or curve");
        if (!(map.get(-2L) instanceof byte[] x) || !(map.get(-3L) instanceof byte[] y))
            throw new PasskeyException("COSE key: x or y is missing");

        final AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
        parameters.init(new ECGenParameterSpec(curveName));
        final ECParameterSpec spec = parameters.getParameterSpec(ECParameterSpec.class);
        final int size = (spec.getCurve().getField().getFieldSize() + 7) / 8;
        if (x.length != size || y.length != size)
            throw new PasskeyException("COSE key: coordinates of " + x.length + " and " + y.length + " bytes");

        final ECPoint point = new ECPoint(new BigInteger(1, x), new BigInteger(1, y));
        if (!isOnCurve(point, spec.getCurve()))
            throw new PasskeyException("COSE key: the point is not on the curve");
        return new CoseKey(alg, KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(point, spec)),
                signatureAlgorithm, encoded.clone());
    }

    private static CoseKey rsa(Map<?,?> map, long kty, int alg, String signatureAlgorithm, byte[] encoded)
            throws PasskeyException, GeneralSecurityException
    {
        if (kty != KTY_RSA)
            throw new PasskeyException("COSE key: the algorithm " + alg + " with another key type");
        if (!(map.get(-1L) instanceof byte[] n) || !(map.get(-2L) instanceof byte[] e))
            throw new PasskeyException("COSE key: n or e is missing");
        return new CoseKey(alg, KeyFactory.getInstance("RSA").generatePublic(
                new RSAPublicKeySpec(new BigInteger(1, n), new BigInteger(1, e))), signatureAlgorithm, encoded.clone());
    }

    // y^2 = x^3 + ax + b (mod p), with both coordinates below p.
    private static boolean isOnCurve(ECPoint point, EllipticCurve curve)
    {
        final BigInteger p = ((ECFieldFp) curve.getField()).getP();
        final BigInteger x = point.getAffineX(), y = point.getAffineY();
        if (x.compareTo(p) >= 0 || y.compareTo(p) >= 0)
            return false;
        return y.pow(2).mod(p).equals(x.pow(3).add(curve.getA().multiply(x)).add(curve.getB()).mod(p));
    }

    /**
     * @param data the data signed
     * @param signature the signature, DER for ECDSA
     * @return whether the signature of the data verifies with this key
     */
    public boolean verify(byte[] data, byte[] signature)
    {
        try
        {
            final Signature verifier = Signature.getInstance(signatureAlgorithm);
            verifier.initVerify(key);
            verifier.update(data);
            return verifier.verify(signature);
        }
        catch (GeneralSecurityException error)
        {
            // A malformed signature does not verify.
            return false;
        }
    }

    /**
     * @return the COSE bytes of the key, to store
     */
    public byte[] getEncoded()
    {
        return encoded.clone();
    }
}
