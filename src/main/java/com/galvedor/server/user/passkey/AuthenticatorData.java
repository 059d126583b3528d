package com.galvedor.server.user.passkey;

import java.util.Arrays;
import java.util.Map;

/**
 * The authenticator data of a WebAuthn response: the relying party ID hash, the flags, the
 * signature counter and, in a registration, the attested credential (AAGUID, credential ID
 * and COSE public key), followed by the extensions when the flags name them.
 */
final class AuthenticatorData {

    /** The flags. */
    static final int UP = 0x01, UV = 0x04, BE = 0x08, BS = 0x10, AT = 0x40, ED = 0x80;

    private final byte[] rpIdHash;

    /** The flags byte. */
    final int flags;

    /** The signature counter. */
    final long signCount;

    private final byte[] aaguid;
    private final byte[] credentialId;

    /** The public key of the attested credential, null without one. */
    final CoseKey publicKey;

    private AuthenticatorData(byte[] rpIdHash, int flags, long signCount, byte[] aaguid, byte[] credentialId,
            CoseKey publicKey)
    {
        this.rpIdHash = rpIdHash;
        this.flags = flags;
        this.signCount = signCount;
        this.aaguid = aaguid;
        this.credentialId = credentialId;
        this.publicKey = publicKey;
    }

    /**
     * @throws PasskeyException when the bytes are no authenticator data
     */
    static AuthenticatorData decode(byte[] data) throws PasskeyException
    {
        if (data.length < 37)
            throw new PasskeyException("authenticator data: " + data.length + " bytes");
        final byte[] rpIdHash = Arrays.copyOfRange(data, 0, 32);
        final int flags = data[32] & 0xFF;
        final long signCount = ((data[33] & 0xFFL) << 24) | ((data[34] & 0xFFL) << 16) | ((data[35] & 0xFFL) << 8)
                | (data[36] & 0xFFL);
        int position = 37;

        byte[] aaguid = null, credentialId = null;
        CoseKey publicKey = null;
        if ((flags & AT) != 0)
        {
            if (data.length < position + 18)
                throw new PasskeyException("authenticator data: the attested credential data is cut short");
            aaguid = Arrays.copyOfRange(data, position, position + 16);
            final int length = ((data[position + 16] & 0xFF) << 8) | (data[position + 17] & 0xFF);
            position += 18;
            if (length == 0 || length > 1023 || data.length < position + length)
                throw new PasskeyException("authenticator data: a credential ID of " + length + " bytes");
            credentialId = Arrays.copyOfRange(data, position, position + length);
            position += length;

            final int[] end = new int[1];
            final Object key = Cbor.decode(data, position, end);
            publicKey = CoseKey.of(key, Arrays.copyOfRange(data, position, end[0]));
            position = end[0];
        }
        if ((flags & ED) != 0)
        {
            final int[] end = new int[1];
            if (!(Cbor.decode(data, position, end) instanceof Map<?,?>))
                throw new PasskeyException("authenticator data: the extensions are not a map");
            position = end[0];
        }
        if (position != data.length)
            throw new PasskeyException("authenticator data: " + (data.length - position) + " bytes too many");
        return new AuthenticatorData(rpIdHash, flags, signCount, aaguid, credentialId, publicKey);
    }

    byte[] getRpIdHash()
    {
        return rpIdHash.clone();
    }

    boolean isUserPresent()
    {
        return (flags & UP) != 0;
    }

    boolean isUserVerified()
    {
        return (flags & UV) != 0;
    }

    boolean isBackupEligible()
    {
        return (flags & BE) != 0;
    }

    boolean isBackedUp()
    {
        return (flags & BS) != 0;
    }

    boolean hasAttestedCredentialData()
    {
        return (flags & AT) != 0;
    }

    /**
     * @return the credential ID of the attested credential, null without one
     */
    byte[] getCredentialId()
    {
        return credentialId != null ? credentialId.clone() : null;
    }

    /**
     * @return the AAGUID of the authenticator in the form of a UUID, null without attested
     *         credential data
     */
    String getAaguid()
    {
        if (aaguid == null)
            return null;
        final StringBuilder sb = new StringBuilder(36);
        for (int i = 0; i < 16; i++)
        {
            if (i == 4 || i == 6 || i == 8 || i == 10)
                sb.append('-');
            sb.append(Character.forDigit((aaguid[i] >> 4) & 0xF, 16)).append(Character.forDigit(aaguid[i] & 0xF, 16));
        }
        return sb.toString();
    }
}
