package com.galvedor.prop;

/**
 * The push notification settings of an application, as its push file holds them. Its
 * secret members are kept in the secrets store under the secrets context of the application.
 */
public class PushProps extends PropCnr {

	/** The name of the container in a module project and in the push settings of the server. */
	public static final Atom ATOM = Atom.get("$push"); //$NON-NLS-1$

	private String secretsContext;

	public PushProps() {
	}

	public PushProps(Atom atom) {
		super(atom);
	}

	/**
	 * @return the secrets context of the application, or null
	 */
	public String getSecretsContext() {
		return secretsContext;
	}

	/**
	 * Sets the secrets context of the application; the secret members are then read again from
	 * the store.
	 *
	 * @return the number of secrets contexts set: 1, or 0 for null
	 */
	public int setSecretsContext(String context) {
		secretsContext = context;
		SecretsContexts.bind(this);
		return context != null ? 1 : 0;
	}

	/** The VAPID public key (VPubKey), or null. */
	public String getPublicVAPIDKey() {
		return getString("VPubKey"); //$NON-NLS-1$
	}

	/** The VAPID private key (VPrivKey, secret), or null. */
	public String getPrivateVAPIDKey() {
		return getString("VPrivKey"); //$NON-NLS-1$
	}

	/** The file holding the VAPID key pair in place of VPrivKey (VPrivKeyFile), or null. */
	public String getPrivateVAPIDKeyFile() {
		return getString("VPrivKeyFile"); //$NON-NLS-1$
	}

	/** The VAPID subject, a mailto: or https: contact (VSubject), or null. */
	public String getVAPIDSubject() {
		return getString("VSubject"); //$NON-NLS-1$
	}

	/** The Firebase project ID (fcmProject), or null. */
	public String getFCMProjectID() {
		return getString("fcmProject"); //$NON-NLS-1$
	}

	/** The Firebase service account JSON (fcmServiceAccount, secret), or null. */
	public String getFCMServiceAccount() {
		return getString("fcmServiceAccount"); //$NON-NLS-1$
	}

	/** The file holding the Firebase service account JSON (fcmServiceAccountFile), or null. */
	public String getFCMServiceAccountFile() {
		return getString("fcmServiceAccountFile"); //$NON-NLS-1$
	}

	/** The time to live of the application's notifications in milliseconds (TTL), -1 when unset. */
	public long getTTL() {
		return getLong("TTL", -1L); //$NON-NLS-1$
	}

	/** Whether a client is subscribed when its user signs in (subscribe-at-sign-in). */
	public boolean isSubscribeAtSignIn() {
		return getBool("subscribe-at-sign-in", false); //$NON-NLS-1$
	}

	@Override
	public PushProps clone() {
		try {
			return (PushProps)super.clone();
		}
		catch(CloneNotSupportedException e) {
			throw new InternalError(e);
		}
	}
}
