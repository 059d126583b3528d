package com.galvedor.prop;

/**
 * The secrets store of the process, and the keys of the secret-marked members of property trees.
 * <p>
 * The key of a secret-marked member is the secrets context of the nearest container above it
 * that has one, then the names from that container down to the member: a container names its
 * context in its <code>$secretsContext</code> member, a {@link PushProps} is given it and puts
 * its own name before the names of its members (<code>app.A/$push/VPrivKey</code>).
 */
public final class SecretsStores {

	/** The member of a container that names its secrets context. */
	static final String SECRETS_CONTEXT = "$secretsContext"; //$NON-NLS-1$

	private static ISecretsStore store;

	private SecretsStores() {
	}

	/**
	 * Installs the store of the process, in place of any other.
	 */
	public static synchronized void install(ISecretsStore secretsStore) {
		store = secretsStore;
	}

	/**
	 * Uninstalls the store, if it is the one installed.
	 */
	public static synchronized void uninstall(ISecretsStore secretsStore) {
		if(store == secretsStore)
			store = null;
	}

	public static synchronized boolean isInstalled() {
		return store != null;
	}

	/**
	 * @return the installed store
	 * @throws IllegalStateException if none is installed
	 */
	public static synchronized ISecretsStore get() {
		if(store == null)
			throw new IllegalStateException("No secrets store is installed"); //$NON-NLS-1$
		return store;
	}

	/**
	 * @return the key of a member in the store, or null when no container above it has a secrets
	 *         context
	 */
	public static String keyOf(GProp<?> prop) {
		String path = prop.getPropName();
		for(PropCnr cnr = prop.getParent(); cnr != null; cnr = cnr.getParent()) {
			final boolean push = cnr instanceof PushProps;
			final String context = push ? ((PushProps)cnr).getSecretsContext() : cnr.getString(SECRETS_CONTEXT);
			if(context != null && !context.isEmpty())
				return context + '/' + (push ? cnr.getPropName() + '/' : "") + path; //$NON-NLS-1$
			path = cnr.getPropName() + '/' + path;
		}
		return null;
	}
}
