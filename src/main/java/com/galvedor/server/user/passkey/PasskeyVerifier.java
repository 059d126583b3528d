package com.galvedor.server.user.passkey;

import com.fasterxml.jackson.core.StreamReadFeature;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Verifies the attestations and assertions that a browser produces when a
 * passkey is created and used (WebAuthn).
 *
 * The checks, in their order:
 *
 * 1.) the response stands: JSON, base64url, `type`, the credential ID in
 *     both its encodings agreeing and at most 1,023 bytes long
 * 2.) the challenge is the one of this request
 * 3.) the origin is one of the application's, and the credential was not
 *     used in a frame of another origin
 * 4.) the relying party ID hash is the one of this service, the user was
 *     present (and verified when verification is demanded)
 * 5.) for a registration, the credential carries the key of an algorithm
 *     this server offered, and a `none` or `packed` attestation statement
 *     verifies
 * 6.) for a log in, the signature validates against the stored key, and the
 *     signature counter grows
 */
public final class PasskeyVerifier {

    /** The largest response, in characters, that is parsed. */
    public static final int MAX_RESPONSE_LENGTH = 65536;

    /** The origins that are accepted for a relying party of localhost. */
    private static final Pattern LOCALHOST_ORIGIN = Pattern.compile("https?://localhost(:[0-9]{1,5})?");

    /** The transport values that are let to be stored for a credential. */
    private static final Pattern TRANSPORT_PATTERN = Pattern.compile("[a-z][a-z0-9-]{0,15}");

    /** The parser for JSON documents, strict about duplicate keys and trailing tokens. */
    private static final ObjectMapper JSON_MAPPER = JsonMapper.builder()
            .enable(StreamReadFeature.STRICT_DUPLICATE_DETECTION)
            .enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS)
            .build();

    private PasskeyVerifier()
    {
    }

    /**
     * What this server expects of an assertion or an attestation.
     */
    public static final class Expectation
    {
        /** The challenge of this ceremony. */
        private final byte[] challenge;

        /** The ID of the relying party that the credentials are for. */
        public final String rpId;

        /** The origins that a browser of the application uses. */
        public final Set<String> origins;

        /** Is the user verification compulsory? */
        public final boolean userVerification;

        /** The COSE algorithms that this server offers. */
        public final Set<Integer> algorithms;

        public Expectation(final byte[] challenge, final String rpId, final Set<String> origins,
                final boolean userVerification, final Set<Integer> algorithms)
        {
            // A challenge under 16 bytes is refused; a null challenge or relying party ID fails at
            // these checks with a NullPointerException.
            if (challenge.length < 16)
                throw new IllegalArgumentException("A challenge of " + challenge.length + " bytes");
            if (rpId.isEmpty())
                throw new IllegalArgumentException("The relying party ID is empty");

            // The challenge is cloned and the sets are copied, so later changes by the caller do
            // not reach a ceremony under way; null origins or algorithms fail here.
            this.challenge  = challenge.clone();
            this.rpId       = rpId;
            this.origins    = Collections.unmodifiableSet(new LinkedHashSet<>(origins));
            this.userVerification = userVerification;
            this.algorithms = Collections.unmodifiableSet(new LinkedHashSet<>(algorithms));
        }

        /**
         * Is an origin one that this server accepts?
         *
         * Localhost origins count only when the relying party is localhost.
         */
        public boolean isOriginAccepted(String origin)
        {
            if (origin == null)
                return false;

            if (origins.contains(origin))
                return true;

            return rpId.equals("localhost") && LOCALHOST_ORIGIN.matcher(origin).matches();
        }
    }

    /**
     * Parses and verifies a registration; the credential coming out of it
     * to be stored.
     */
    public static Registration verifyRegistration(Expectation expected, String response) throws PasskeyException
    {
        Objects.requireNonNull(expected, "expected");

        // The response is parsed and its credential ID read before the inner response object is
        // looked at.
        final JsonNode document = parseResponse(response);
        final byte[] rawId  = readCredentialId(document);
        final JsonNode sub  = getObject(document, "response");

        final byte[] clientDataJson        = getBase64UrlBytes(sub, "clientDataJSON", true);
        final byte[] attestationObjectBytes = getBase64UrlBytes(sub, "attestationObject", true);

        verifyClientData(expected, clientDataJson, "webauthn.create");

        final Object cbor = Cbor.decode(attestationObjectBytes);

        // A CBOR root that is not a map, such as an array, is refused here.
        if (!(cbor instanceof Map<?,?> attestationObject))
            throw new PasskeyException("attestation object: not a map");

        if (!(attestationObject.get("fmt") instanceof String fmt) ||
                !(attestationObject.get("attStmt") instanceof Map<?,?> attStmt) ||
                !(attestationObject.get("authData") instanceof byte[] authDataBytes))
            throw new PasskeyException("attestation object: fmt, attStmt or authData is missing");

        // The format name is 1 to 32 visible ASCII characters with no space; it ends up stored in
        // the registration.
        if (fmt.isEmpty() || fmt.length() > 32 || !fmt.chars().allMatch(c -> c > 0x20 && c < 0x7F))
            throw new PasskeyException("attestation object: the format name is not one");

        final AuthenticatorData authenticatorData = AuthenticatorData.decode(authDataBytes);
        verifyAuthenticatorData(expected, authenticatorData);

        // Without attested credential data there is no key to store.
        if (!authenticatorData.hasAttestedCredentialData())
            throw new PasskeyException("registration: no attested credential data");

        // The credential data of the response has to be what the response says.

        if (!MessageDigest.isEqual(rawId, authenticatorData.getCredentialId()))
            throw new PasskeyException("registration: the credential ID of the response is not the one of the " +
                    "authenticator data");

        // Checked before the statement, so a key of an algorithm not offered is refused even under
        // a statement that would verify.
        if (!expected.algorithms.contains(authenticatorData.publicKey.algorithm))
            throw new PasskeyException("registration: the algorithm " + authenticatorData.publicKey.algorithm +
                    " was not offered");

        // The statement. A mismatching self attestation is refused; a
        // certified one is verified against the key of its first certificate.

        final byte[] clientDataHash = sha256(clientDataJson);
        // Runs only after the credential ID and algorithm checks above; formats other than none
        // and packed return from it without checks.
        verifyAttestationStatement(fmt, attStmt, authenticatorData, authDataBytes, clientDataHash);

        // The transports are read from the inner response object, not the top level; absent or
        // malformed ones give an empty string, not an error.
        return new Registration(authenticatorData, fmt, collectTransports(sub.get("transports")));
    }

    /**
     * Verifies the attestation statement of a registration; the "none" format
     * has to be empty, "packed" is verified when it is a self attestation
     * with the key of the credential, or against the first certificate of
     * its x5c, whose chain is not checked. Other formats are not checked.
     */
    private static void verifyAttestationStatement(String fmt, Map<?,?> attStmt, AuthenticatorData authenticatorData,
            byte[] authDataBytes, byte[] clientDataHash) throws PasskeyException
    {
        if (fmt.equals("none"))
        {
            // None means no statement at all: an empty map passes, any key in it is refused.
            if (!attStmt.isEmpty())
                throw new PasskeyException("attestation none: the statement is not empty");

            return;
        }
        if (!fmt.equals("packed"))
            return;

        // Both have to be present with these decoded types; an alg that is not an integer fails
        // here.
        if (!(attStmt.get("alg") instanceof Long alg) || !(attStmt.get("sig") instanceof byte[] certifiedSig))
            throw new PasskeyException("attestation packed: alg or sig is missing");

        // The signed data is the authenticator data followed by the 32-byte client data hash;
        // authenticator data of 164 bytes gives 196 bytes.
        final byte[] certifiedData = new byte[authDataBytes.length + clientDataHash.length];
        System.arraycopy(authDataBytes, 0, certifiedData, 0, authDataBytes.length);
        System.arraycopy(clientDataHash, 0, certifiedData, authDataBytes.length, clientDataHash.length);

        final Object x5c = attStmt.get("x5c");
        // Without x5c the statement is a self attestation; with it, only the key of the first
        // certificate is used.
        if (x5c == null)
        {
            // A self attestation: the key of the credential has to certify
            // the authenticator data.

            if (alg.longValue() != authenticatorData.publicKey.algorithm)
                throw new PasskeyException("attestation packed: a self attestation with algorithm " + alg +
                        " for a key of " + authenticatorData.publicKey.algorithm);

            if (!authenticatorData.publicKey.verify(certifiedData, certifiedSig))
                throw new PasskeyException("attestation packed: the self attestation does not verify");

            return;
        }
        if (!(x5c instanceof List<?> chain) || chain.isEmpty() || !(chain.get(0) instanceof byte[] certificateDer))
            throw new PasskeyException("attestation packed: x5c is not a list of certificates");

        // Maps the COSE identifiers to Java signature names; any other algorithm is refused here,
        // even one the credential key itself uses.
        final String signatureAlgorithm = switch (alg.intValue())
        {
        case -7   -> "SHA256withECDSA";
        case -35  -> "SHA384withECDSA";
        case -36  -> "SHA512withECDSA";
        case -257 -> "SHA256withRSA";
        case -8   -> "Ed25519";
        default   -> throw new PasskeyException("attestation packed: the algorithm " + alg + " is not supported");
        };
        try
        {
            final X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(certificateDer));
            final Signature signature = Signature.getInstance(signatureAlgorithm);

            signature.initVerify(certificate.getPublicKey());
            signature.update(certifiedData);
            if (!signature.verify(certifiedSig))
                throw new PasskeyException("attestation packed: the statement does not verify against its certificate");
        }
        catch (GeneralSecurityException error)
        {
            // Malformed certificate bytes, a key that does not fit the algorithm, or an
            // unavailable algorithm all end here as a PasskeyException.
            throw new PasskeyException("attestation packed: " + error.getMessage(), error);
        }
    }

    /**
     * Collects the transports of a registration from the ones its authenticator states.
     *
     * Values that do not look like a transport are skipped, and at most
     * eight are kept.
     */
    private static String collectTransports(JsonNode transports)
    {
        if (transports == null || !transports.isArray())
            return "";

        final Set<String> result = new LinkedHashSet<>();
        for (final JsonNode transport : transports)
        {
            // At most 8 distinct values are kept; a duplicate is not counted twice, and a value
            // such as "USB" or one of more than 16 characters is skipped.
            if (transport.isTextual() && result.size() < 8 &&
                    TRANSPORT_PATTERN.matcher(transport.asText()).matches())
                result.add(transport.asText());
        }
        // No valid transport gives an empty string.
        return String.join(",", result);
    }

    /**
     * Parses the wire form of an assertion.
     */
    public static AssertionResponse parseAssertion(String response) throws PasskeyException
    {
        final JsonNode document = parseResponse(response);
        final byte[] rawId = readCredentialId(document);
        final JsonNode sub = getObject(document, "response");

        final byte[] userHandle = getBase64UrlBytes(sub, "userHandle", false);
        // An absent or JSON null handle is allowed; a present one has to decode to 1 to 64 bytes,
        // since the optional read lets an empty value through.
        if (userHandle != null && (userHandle.length == 0 || userHandle.length > 64))
            throw new PasskeyException("assertion: a user handle of " + userHandle.length + " bytes");

        return new AssertionResponse(rawId, userHandle,
                getBase64UrlBytes(sub, "clientDataJSON", true),
                getBase64UrlBytes(sub, "authenticatorData", true),
                getBase64UrlBytes(sub, "signature", true));
    }

    /**
     * Verifies an assertion against the key that has been stored for the
     * credential, and enforces the signature counter.
     *
     * @throws PasskeyException when the assertion does not verify
     */
    public static Assertion verifyAssertion(Expectation expected, AssertionResponse response, CoseKey publicKey,
            long storedSignCount, boolean backupEligible, byte[] userHandle, boolean passwordlessRequest)
                throws PasskeyException
    {
        Objects.requireNonNull(expected, "expected");
        Objects.requireNonNull(publicKey, "publicKey");
        // The caller passes the stored user's handle, even when the response carries none.
        Objects.requireNonNull(userHandle, "userHandle");

        // A user handle in the response has to be the one of the
        // credential's user.

        if (response.userHandle == null)
        {
            // Without a named credential the authenticator has to name the
            // user, and a response that does not do so is refused.

            if (passwordlessRequest)
                throw new PasskeyException("assertion: no user handle for a request that named no credential");
        }
        else if (!MessageDigest.isEqual(response.userHandle, userHandle))
            throw new PasskeyException("assertion: the user handle is not the one of the credential's user");

        // The client and authenticator data are checked before the signature; the counter is
        // checked only after it, so only a signed counter is compared.
        verifyClientData(expected, response.clientDataJson, "webauthn.get");

        final AuthenticatorData authenticatorData = AuthenticatorData.decode(response.authenticatorData);
        verifyAuthenticatorData(expected, authenticatorData);

        // The backup eligibility of a credential does not change.

        if (authenticatorData.isBackupEligible() != backupEligible)
            throw new PasskeyException("assertion: the backup eligibility of the credential changed");

        final byte[] clientDataHash = sha256(response.clientDataJson);
        // The signed data is the raw authenticator data followed by the SHA-256 of the client data
        // JSON, laid out as in a registration.
        final byte[] signedData = new byte[response.authenticatorData.length + clientDataHash.length];

        System.arraycopy(response.authenticatorData, 0, signedData, 0, response.authenticatorData.length);
        System.arraycopy(clientDataHash, 0, signedData, response.authenticatorData.length, clientDataHash.length);

        if (!publicKey.verify(signedData, response.signature))
            throw new PasskeyException("assertion: the signature does not verify");

        // The signature counter has to grow, apart from the authenticators
        // that do not count at all: a zero both stored and received is
        // tolerated.

        if (authenticatorData.signCount != 0 || storedSignCount != 0)
        {
            // Stored 5 with received 5 or 4 is refused and received 6 passes; stored 0 with
            // received 3 passes, while stored 5 with received 0 is refused.
            if (authenticatorData.signCount <= storedSignCount)
                throw new PasskeyException("assertion: the signature counter " + authenticatorData.signCount +
                        " is not above the stored " + storedSignCount + " (a copy of the credential may exist)");
        }
        // The caller stores the new counter and backup state from this result for the next
        // assertion.
        return new Assertion(authenticatorData);
    }

    /**
     * Verifies the client data; the type, the challenge and the origin bind
     * an answer to this request of this application, and the cross origin
     * state does not let a page of another origin ride on a credential.
     */
    private static void verifyClientData(Expectation expected, byte[] clientDataJson, String type)
            throws PasskeyException
    {
        final JsonNode clientData;
        try {
            // Duplicate keys or trailing tokens make the client data fail here as not JSON.
            clientData = JSON_MAPPER.readTree(clientDataJson);
        }
        catch (IOException error) {
            throw new PasskeyException("client data: not JSON");
        }
        // Empty input gives no object and is refused.
        if (clientData == null || !clientData.isObject())
            throw new PasskeyException("client data: not an object");

        if (!type.equals(getText(clientData, "type")))
            throw new PasskeyException("client data: the type is not " + type);

        byte[] challenge;
        try {
            final String value = getText(clientData, "challenge");
            // The challenge is base64url, with or without padding; characters outside the URL
            // alphabet, such as '+' or '/', fall to null and so to a mismatch.
            challenge = value == null ? null : Base64.getUrlDecoder().decode(value);
        }
        catch (IllegalArgumentException error) {
            challenge = null;
        }
        if (challenge == null || !MessageDigest.isEqual(challenge, expected.challenge))
            throw new PasskeyException("client data: the challenge is not the one of this request");

        final String origin = getText(clientData, "origin");
        if (!expected.isOriginAccepted(origin))
            throw new PasskeyException("client data: the origin " + sanitizeForMessage(origin) +
                    " is not one of the application's");

        final JsonNode crossOrigin = clientData.get("crossOrigin");
        // crossOrigin may be absent or false; true, or a value that is not a boolean such as
        // "false" as text, is refused, and any topOrigin is refused whatever its value.
        if (((crossOrigin != null) && (!crossOrigin.isBoolean() || crossOrigin.asBoolean()))
                || clientData.has("topOrigin"))
            throw new PasskeyException("client data: the credential was used in a frame of another origin");

        // A token binding of status "present" is refused, as this server
        // supports none.

        final JsonNode tokenBinding = clientData.get("tokenBinding");
        // Other statuses, and a status that is not text, pass.
        if (tokenBinding != null && "present".equals(getText(tokenBinding, "status")))
            throw new PasskeyException("client data: a token binding, which this server has none of");
    }

    /**
     * Verifies the parts of the authenticator data that are common to
     * registrations and assertions: its relying party, the presence and
     * verification of the user, and the backup flags.
     */
    private static void verifyAuthenticatorData(Expectation expected, AuthenticatorData authenticatorData)
            throws PasskeyException
    {
        // The hash in the authenticator data has to be the SHA-256 of the relying party ID in
        // UTF-8, compared byte for byte.
        if (!MessageDigest.isEqual(authenticatorData.getRpIdHash(),
                sha256(expected.rpId.getBytes(StandardCharsets.UTF_8))))
            throw new PasskeyException("authenticator data: the credential is not of the relying party " +
                    expected.rpId);

        if (!authenticatorData.isUserPresent())
            throw new PasskeyException("authenticator data: the user was not present");

        if (expected.userVerification && !authenticatorData.isUserVerified())
            throw new PasskeyException("authenticator data: the user was not verified");

        // A credential that is backed up without being backup eligible is
        // inconsistent.

        if (authenticatorData.isBackedUp() && !authenticatorData.isBackupEligible())
            throw new PasskeyException("authenticator data: backed up, yet not backup eligible");
    }

    // The parsing

    /**
     * Parses and checks a response document of a registration or a log in;
     * its `type` has to be "public-key".
     */
    private static JsonNode parseResponse(String response) throws PasskeyException
    {
        Objects.requireNonNull(response, "responseJSON");
        // The length is checked in characters before any parsing, so a response over 65,536
        // characters is never parsed.
        if (response.length() > MAX_RESPONSE_LENGTH)
            throw new PasskeyException("response: " + response.length() + " characters");

        final JsonNode document;
        try {
            document = JSON_MAPPER.readTree(response);
        }
        catch (IOException error) {
            throw new PasskeyException("response: not JSON");
        }
        if (document == null || !document.isObject())
            throw new PasskeyException("response: not an object");

        // A missing or non-textual type counts as not public-key.
        if (!"public-key".equals(getText(document, "type")))
            throw new PasskeyException("response: the type is not public-key");

        return document;
    }

    /**
     * Reads the credential ID of the response and checks that its two
     * encodings make for one credential of at most 1,023 bytes.
     */
    private static byte[] readCredentialId(JsonNode document) throws PasskeyException
    {
        final byte[] rawId = getBase64UrlBytes(document, "rawId", true);
        final byte[] id    = getBase64UrlBytes(document, "id", true);

        // Both are decoded before the compare, so the same bytes with and without padding agree;
        // an ID of 1,024 bytes or more is refused.
        if (rawId.length > 1023 || !MessageDigest.isEqual(rawId, id))
            throw new PasskeyException("response: id and rawId are not one credential ID");

        return rawId;
    }

    private static JsonNode getObject(JsonNode parent, String name) throws PasskeyException
    {
        final JsonNode result = parent.get(name);
        if (result == null || !result.isObject())
            throw new PasskeyException("response: no object " + name);

        return result;
    }

    private static String getText(JsonNode parent, String name)
    {
        final JsonNode result = parent.get(name);
        return (result != null && result.isTextual()) ? result.asText() : null;
    }

    private static byte[] getBase64UrlBytes(JsonNode parent, String name, boolean required)
            throws PasskeyException
    {
        final JsonNode value = parent.get(name);
        // A JSON null counts as absent.
        if (value == null || value.isNull())
        {
            if (required)
                throw new PasskeyException("response: no " + name);
            return null;
        }
        try {
            if (!value.isTextual())
                throw new IllegalArgumentException();

            final byte[] result = Base64.getUrlDecoder().decode(value.asText());
            // An empty value is refused only when required; an optional one returns an empty
            // array.
            if (required && result.length == 0)
                throw new IllegalArgumentException();
            return result;
        }
        catch (IllegalArgumentException error) {
            throw new PasskeyException("response: " + name + " is not base64url");
        }
    }

    static byte[] sha256(byte[] bytes)
    {
        try {
            return MessageDigest.getInstance("SHA-256").digest(bytes);
        }
        catch (NoSuchAlgorithmException error) {
            // SHA-256 is in every java.
            throw new IllegalStateException(error);
        }
    }

    static String sanitizeForMessage(String value)
    {
        if (value == null)
            return "(none)";

        final StringBuilder result = new StringBuilder();
        // At most 120 characters are kept; spaces, control and non-ASCII characters and the double
        // quote become '?', so a b gives "a?b" with the quotes.
        for (int i = 0; i < value.length() && i < 120; i++)
        {
            final char c = value.charAt(i);
            result.append((c > 0x20 && c < 0x7F && c != '"') ? c : '?');
        }
        return "\"" + result + "\"";
    }

    // The results

    /**
     * The verified registration; the credential to be stored.
     */
    public static final class Registration
    {
        private final byte[] credentialId;
        public final CoseKey publicKey;
        public final long signCount;
        public final String aaguid;
        public final boolean backupEligible;
        public final boolean backedUp;
        public final boolean userVerified;

        /** The format of the attestation statement. */
        public final String attestationFormat;

        /** The transports stated; a comma separated row of short tokens. */
        public final String transports;

        Registration(AuthenticatorData authenticatorData, String attestationFormat, String transports)
        {
            this.credentialId      = authenticatorData.getCredentialId();
            this.publicKey         = authenticatorData.publicKey;
            this.signCount         = authenticatorData.signCount;
            this.aaguid            = authenticatorData.getAaguid();
            this.backupEligible    = authenticatorData.isBackupEligible();
            this.backedUp          = authenticatorData.isBackedUp();
            this.userVerified      = authenticatorData.isUserVerified();
            this.attestationFormat = attestationFormat;
            this.transports        = transports;
        }

        public byte[] getCredentialId()
        {
            // A copy, so a caller cannot change the stored ID.
            return credentialId.clone();
        }
    }

    /**
     * An assertion in its wire form.
     */
    public static final class AssertionResponse
    {
        private final byte[] credentialId;
        private final byte[] userHandle;
        private final byte[] clientDataJson;
        private final byte[] authenticatorData;
        private final byte[] signature;

        AssertionResponse(byte[] credentialId, byte[] userHandle, byte[] clientDataJson,
                byte[] authenticatorData, byte[] signature)
        {
            // The arrays are kept as given; parseAssertion passes freshly decoded ones, and the
            // getters hand out copies.
            this.credentialId      = credentialId;
            this.userHandle        = userHandle;
            this.clientDataJson    = clientDataJson;
            this.authenticatorData = authenticatorData;
            this.signature         = signature;
        }

        /** Returns the credential ID of the assertion. */
        public byte[] getCredentialId()
        {
            return credentialId.clone();
        }

        /** Returns the user handle of the assertion, if its authenticator has stated one. */
        public byte[] getUserHandle()
        {
            return userHandle != null ? userHandle.clone() : null;
        }
    }

    /**
     * The verified assertion, with the new state of the credential.
     */
    public static final class Assertion
    {
        public final long signCount;
        public final boolean backedUp;
        public final boolean userVerified;

        Assertion(AuthenticatorData authenticatorData)
        {
            this.signCount    = authenticatorData.signCount;
            this.backedUp     = authenticatorData.isBackedUp();
            this.userVerified = authenticatorData.isUserVerified();
        }
    }
}
