package com.galvedor.prop;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Arrays;

/**
 * A property holding a TLS identity: a description in UTF-8, a 0 byte, and the PKCS#12 key store.
 * The description may be empty, its 0 byte may not: a key store holds 0 bytes of its own, so the
 * first 0 byte always ends the description.
 */
public class PKCS12IdentityProp extends ByteArrayProp {

	public PKCS12IdentityProp() {
	}

	public PKCS12IdentityProp(Atom atom) {
		super(atom);
	}

	public PKCS12IdentityProp(Atom atom, byte[] value) {
		super(atom, value);
	}

	private static int separator(byte[] data) {
		for(int i = 0; i < data.length; i++)
			if(data[i] == 0)
				return i;
		return -1;
	}

	/**
	 * @return the description of the identity, or null
	 */
	public String getIdentityDescription() {
		final byte[] data = getByteArray();
		final int sep = data != null ? separator(data) : -1;
		return sep >= 0 ? new String(data, 0, sep, StandardCharsets.UTF_8) : null;
	}

	/**
	 * @return the key store, or null without one
	 */
	public KeyStore getKeyStore(char[] password) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		final byte[] data = getByteArray();
		if(data == null)
			return null;
		final byte[] store = Arrays.copyOfRange(data, separator(data) + 1, data.length);
		if(store.length == 0)
			return null;
		final KeyStore ks = KeyStore.getInstance("PKCS12"); //$NON-NLS-1$
		ks.load(new ByteArrayInputStream(store), password);
		return ks;
	}

	@Override
	public PKCS12IdentityProp clone() throws CloneNotSupportedException {
		return (PKCS12IdentityProp)super.clone();
	}
}
