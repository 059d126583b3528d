package com.galvedor.server.user.passkey;

import java.util.Base64;

/**
 * A passkey of a user as it is stored: its credential, its COSE public key and its state.
 */
public final class StoredPasskey {

    /** The storage key: the base64url SHA-256 of the credential ID. */
    public final String key;
    private final byte[] credentialId;
    public final long userID;
    public final String rpId;
    /** The COSE algorithm of the key. */
    public final int algorithm;
    private final byte[] publicKey;
    public final long signCount;
    public final String aaguid;
    /** The transports, separated by commas. */
    public final String transports;
    public final boolean backupEligible;
    public final boolean backedUp;
    public final String attestationFormat;
    public final long created;
    /** The time of the last use, 0 for never. */
    public final long lastUsed;
    public final String nickname;
    /** Whether the passkey was registered in an account recovery. */
    public final boolean recovery;

    public StoredPasskey(byte[] credentialId, long userID, String rpId, int algorithm, byte[] publicKey, long signCount,
            String aaguid, String transports, boolean backupEligible, boolean backedUp, String attestationFormat,
            long created, long lastUsed, String nickname, boolean recovery)
    {
        this.key = keyOf(credentialId);
        this.credentialId = credentialId.clone();
        this.userID = userID;
        this.rpId = rpId;
        this.algorithm = algorithm;
        this.publicKey = publicKey.clone();
        this.signCount = signCount;
        this.aaguid = aaguid;
        this.transports = transports;
        this.backupEligible = backupEligible;
        this.backedUp = backedUp;
        this.attestationFormat = attestationFormat;
        this.created = created;
        this.lastUsed = lastUsed;
        this.nickname = nickname;
        this.recovery = recovery;
    }

    /**
     * @param credentialID the raw credential ID
     * @return its storage key, 43 base64url characters
     */
    public static String keyOf(byte[] credentialID)
    {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(PasskeyVerifier.sha256(credentialID));
    }

    public byte[] getCredentialId()
    {
        return credentialId.clone();
    }

    /**
     * @return the COSE bytes of the public key
     */
    public byte[] getPublicKey()
    {
        return publicKey.clone();
    }
}
