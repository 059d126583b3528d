package com.galvedor.server.push.engine.transport;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/// The Web Push transport encryption: **RFC 8291** ("Message Encryption for Web Push")
/// layered over the `aes128gcm` content coding of **RFC 8188** ("Encrypted Content-Encoding
/// for HTTP"), using only the JDK's javax.crypto.
///
/// ### The construction
///
/// The client hands us two values from its `PushSubscription`: its ECDH public key
/// (uncompressed P-256 point, 65 bytes, "0x04" prefix first) and a 16-byte authentication
/// secret. We generate an ephemeral P-256 key pair and a 16-byte random salt, derive:
///
///     ecdhSecret = ECDH(asPriv, dhPub)
///     PRK_key    = HKDF-SHA-256(salt=authSecret, ikm=ecdhSecret, info="WebPush: info\0" | dhPub | asPubUncompressed, len=32)
///     CEK        = HKDF-SHA-256(salt, PRK_key, info="Content-Encoding: aes128gcm\0",   len=16)
///     nonce      = HKDF-SHA-256(salt, PRK_key, info="Content-Encoding: nonce\0",       len=12)
///
/// and encrypt `plaintext | 0x02` (the last-record padding delimiter, RFC 8188 §2) with
/// AES-128-GCM under `CEK`/`nonce`. The body is a single record:
/// `salt | rs | idlen | keyid | ciphertext` (16 octets, big-endian uint32, 1 octet,
/// the ephemeral public key, ciphertext with tag).
public final class WebPushEncryptor{

    /// The `rs` field of the record (RFC 8188 §2.1): larger than any plaintext we emit,
    /// so every message is exactly one record.
    public static final int RECORD_SIZE=4096;
    /// Header length `salt(16) + rs(4) + idlen(1) + keyid(idlen=65)`.
    public static final int HEADER_LENGTH=16+4+1+65;
    /// Largest plaintext that still fits one record: `rs` minus header, tag (16) and
    /// padding delimiter (1). A 4 KiB message exceeds this and the transport refuses it.
    public static final int MAX_PLAINTEXT=RECORD_SIZE-HEADER_LENGTH-16-1;
    /// The `salt` part of the RFC 8188 header.
    public static final int SALT_LENGTH=16;
    /// The GCM tag length appended to every record's ciphertext.
    public static final int AUTH_LENGTH=16;

    private static final SecureRandom random=new SecureRandom();

    private static final byte[] WEBPUSH_INFO="WebPush: info\0".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] CONTENT_ENCODING_INFO="Content-Encoding: aes128gcm\0".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] NONCE_INFO="Content-Encoding: nonce\0".getBytes(StandardCharsets.US_ASCII);

    private WebPushEncryptor(){
    }

    /// Encrypts `plaintext` for one subscription as a single `aes128gcm` record.
    /// The plaintext is encrypted verbatim: this class neither knows nor assumes
    /// the encoding of its input.
    /// @param plaintext the serialized message bytes (`PushMessage.toWireBytes()`);
    ///                  may not exceed `MAX_PLAINTEXT` bytes, `null` means empty
    /// @param receiverPublicKey the `PushSubscription.keys.p256dh` value (uncompressed
    ///                  P-256 point, starting "0x04")
    /// @param authSecret the `PushSubscription.keys.auth` value (16 bytes)
    /// @return the complete POST body: `salt | rs | idlen | keyid | ciphertext+tag`
    public static
    byte[] encrypt(byte[] plaintext,byte[] receiverPublicKey,byte[] authSecret) throws GeneralSecurityException{
        byte[] salt=new byte[SALT_LENGTH];
        random.nextBytes(salt);
        return encryptRecord(plaintext,receiverPublicKey,authSecret,generateEphemeralKeyPair(),salt);
    }

    /// The deterministic core, with the two random inputs passed in: the ephemeral
    /// *application server* key pair and the salt. Everything else is derived.
    static
    byte[] encryptRecord(byte[] plaintext,byte[] receiverPublicKey,byte[] authSecret,KeyPair asKeyPair,byte[] salt) throws GeneralSecurityException{

        if(plaintext==null)
            plaintext=new byte[0];
        if(plaintext.length>MAX_PLAINTEXT)
            throw new IllegalArgumentException("Web Push payload is "+plaintext.length+" bytes, the maximum is "+MAX_PLAINTEXT);
        if((receiverPublicKey==null) || (receiverPublicKey.length!=65) || (receiverPublicKey[0]!=0x04))
            throw new IllegalArgumentException("Receiver public key must be the 65-byte uncompressed P-256 point");
        if((authSecret==null) || (authSecret.length!=16))
            throw new IllegalArgumentException("Authentication secret must be 16 bytes");
        if((salt==null) || (salt.length!=SALT_LENGTH))
            throw new IllegalArgumentException("Salt must be "+SALT_LENGTH+" bytes");

        ECPublicKey dhPub=P256Keys.loadPublicKey(receiverPublicKey);
        ECPublicKey asPub=(ECPublicKey)asKeyPair.getPublic();
        byte[] asPubRaw=P256Keys.encodePublicKey(asPub);

        // ecdh_secret = ECDH(as_priv, dh_pub)
        KeyAgreement ka=KeyAgreement.getInstance("ECDH");
        ka.init(asKeyPair.getPrivate());
        ka.doPhase(dhPub,true);
        byte[] ecdhSecret=ka.generateSecret();

        // PRK_key = HKDF(salt=auth_secret, IKM=ecdh_secret, info="WebPush: info"|0x00|dh_pub|as_pub)
        byte[] keyInfo=concat(WEBPUSH_INFO,receiverPublicKey,asPubRaw);
        byte[] prkKey=hkdf(authSecret,ecdhSecret,keyInfo,32);

        byte[] contentEncryptionKey=hkdf(salt,prkKey,CONTENT_ENCODING_INFO,16);
        byte[] nonce=hkdf(salt,prkKey,NONCE_INFO,12);

        // the padded plaintext, a single record: text | 0x02 (RFC 8188 §2)
        byte[] padded=new byte[plaintext.length+1];
        System.arraycopy(plaintext,0,padded,0,plaintext.length);
        padded[plaintext.length]=0x02;

        Cipher cipher=Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE,new SecretKeySpec(contentEncryptionKey,"AES"),new GCMParameterSpec(128,nonce));
        byte[] ciphertext=cipher.doFinal(padded);

        ByteBuffer body=ByteBuffer.allocate(HEADER_LENGTH+ciphertext.length);
        body.put(salt);
        body.putInt(RECORD_SIZE);
        body.put((byte)asPubRaw.length);
        body.put(asPubRaw);
        body.put(ciphertext);
        return body.array();
    }

    /// A fresh ephemeral P-256 key pair for one message (RFC 8291 §4).
    static
    KeyPair generateEphemeralKeyPair() throws GeneralSecurityException{
        return P256Keys.generateKeyPair(random);
    }

    /// One HKDF (RFC 5869) output block.
    ///
    /// • The result never exceeds one block, so the expand step is a single HMAC over
    /// `info | 0x01` — no loop, no counter bookkeeping.
    static
    byte[] hkdf(byte[] salt,byte[] ikm,byte[] info,int length) throws GeneralSecurityException{

        if(length>32)
            throw new IllegalArgumentException("HKDF output longer than one block is not needed here");
        Mac mac=Mac.getInstance("HmacSHA256");

        // extract: PRK = HMAC(salt, IKM)
        mac.init(new SecretKeySpec(salt,"HmacSHA256"));
        byte[] prk=mac.doFinal(ikm);

        // expand, block 1 of 1: T(1) = HMAC(PRK, info | 0x01)
        mac.init(new SecretKeySpec(prk,"HmacSHA256"));
        mac.update(info);
        mac.update((byte)1);
        byte[] okm=mac.doFinal();

        byte[] out=new byte[length];
        System.arraycopy(okm,0,out,0,length);
        return out;
    }

    private static
    byte[] concat(byte[]... parts){
        int total=0;
        for(byte[] p:parts)
            total+=p.length;
        byte[] out=new byte[total];
        int off=0;
        for(byte[] p:parts){
            System.arraycopy(p,0,out,off,p.length);
            off+=p.length;
        }
        return out;
    }
}
