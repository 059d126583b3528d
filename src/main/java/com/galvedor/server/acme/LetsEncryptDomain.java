package com.galvedor.server.acme;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PKCS12IdentityProp;
import com.galvedor.prop.PasswordProp;
import com.galvedor.prop.PropCnr;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

/**
 * A domain whose certificate comes from Let's Encrypt. It is kept in the server settings under the
 * name of the domain, with the certificate obtained for it.
 */
public class LetsEncryptDomain extends PropCnr {

	/** The PKCS12 store of the certificate obtained, with its key. */
	public static final String ID_PKCS12 = "idPKCS12";

	/** The password of the PKCS12 store. */
	public static final String ID_PASSWORD = "idPassword";

	public LetsEncryptDomain() {
		super();
	}

	public LetsEncryptDomain(Atom atom) {
		super(atom);
	}

	/**
	 * @return The domain name.
	 */
	public String getDomain() {
		return getPropName();
	}

	public String getDescription() {
		return getString(Atom.DESCR);
	}

	/**
	 * @param outPassword Receives the password of the store returned, may be null.
	 * @return The store of the certificate obtained, null when none is obtained yet.
	 */
	public KeyStore getKeyStore(StringBuilder outPassword)
			throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		PKCS12IdentityProp identity = getProp(ID_PKCS12, PKCS12IdentityProp.class);
		PasswordProp password = getProp(ID_PASSWORD, PasswordProp.class);
		if (identity == null || identity.getPropValue() == null || password == null || password.getPropValue() == null) {
			return null;
		}
		KeyStore ks = identity.getKeyStore(password.getPropValue().toCharArray());
		if (outPassword != null) {
			outPassword.setLength(0);
			outPassword.append(password.getPropValue());
		}
		return ks;
	}
}
