package com.galvedor.server.acme;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PKCS12IdentityProp;
import com.galvedor.prop.PasswordProp;
import com.galvedor.prop.PropCnr;

import com.galvedor.ILog;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;

/**
 * A domain whose certificate comes from Let's Encrypt. It is kept in the server settings under the
 * name of the domain, with the certificate obtained for it.
 */
public class LetsEncryptDomain extends PropCnr {

	/** The PKCS12 store of the certificate obtained, with its key. */
	public static final String ID_PKCS12 = "idPKCS12";

	/** The password of the PKCS12 store. */
	public static final String ID_PASSWORD = "idPassword";

	/** The days before the expiry the certificate is renewed. */
	public static final String EXPIRE_DAYS = "expireDays";

	/** The terms of service accepted. */
	public static final String TOS_URI = "tosURI";

	/** The terms of service to accept before a certificate is requested. */
	public static final String ACCEPT_TOS_URI = "acceptTosURI";

	/** Whether new terms of service are accepted without asking. */
	public static final String AUTO_ACCEPT = "autoAccept";

	/** The days before the expiry the certificate is renewed when none is set. */
	public static final int DEFAULT_EXPIRE_DAYS = 30;

	private LetsEncryptRenewal renewal;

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

	/**
	 * @return The days before the expiry the certificate is renewed.
	 */
	public int getExpirationDayCount() {
		return getInt(EXPIRE_DAYS, DEFAULT_EXPIRE_DAYS);
	}

	/**
	 * @return The expiry of the certificate obtained, null when none is obtained yet or it cannot
	 *         be read.
	 */
	public Date getExpirationDate() {
		try {
			KeyStore ks = getKeyStore(null);
			if (ks == null) {
				return null;
			}
			Date first = null;
			for (String alias : Collections.list(ks.aliases())) {
				Certificate cert = ks.getCertificate(alias);
				if (cert instanceof X509Certificate x && (first == null || x.getNotAfter().before(first))) {
					first = x.getNotAfter();
				}
			}
			return first;
		} catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
			ILog.WARNING(getClass(), "The certificate of domain " + getDomain() + " cannot be read: " + e.getMessage());
			return null;
		}
	}

	/**
	 * @return The terms of service accepted, null when none.
	 */
	public String getTermsOfServiceURI() {
		return getString(TOS_URI);
	}

	/**
	 * @return The terms of service to accept before a certificate is requested, null when none.
	 */
	public String getNeedToAcceptTermsOfServiceURI() {
		return getString(ACCEPT_TOS_URI);
	}

	public boolean isAutoAcceptTermsOfServiceEnabled() {
		return getBool(AUTO_ACCEPT, false);
	}

	/**
	 * Accepts terms of service: they become the accepted ones, and no longer need acceptance.
	 */
	public void acceptTermsOfService(String uri) {
		setString(TOS_URI, uri);
		removeProp2(ACCEPT_TOS_URI);
	}

	/**
	 * @return The renewal of the certificate of this domain.
	 */
	public synchronized LetsEncryptRenewal getRenewalInstance() {
		if (renewal == null) {
			renewal = new LetsEncryptRenewal(this);
		}
		return renewal;
	}
}
