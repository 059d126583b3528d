package com.galvedor.prop;

import com.galvedor.ILog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The live secrets contexts: the property trees of the process whose secret-marked members take
 * their values from the installed {@linkplain SecretsStores secrets store}. A tree becomes live
 * when it is loaded with such members; its members follow the changes of the store.
 */
public final class SecretsContexts {

	/** The live trees; a tree no longer used is dropped. */
	private static final Map<PropCnr, Boolean> live = Collections.synchronizedMap(new WeakHashMap<>());

	private SecretsContexts() {
	}

	/**
	 * The store changed: the members of the live trees whose keys changed take their new values.
	 *
	 * @param keys the keys that changed
	 */
	public static void storeChanged(Set<String> keys) {
		final PropCnr[] trees;
		synchronized(live) {
			trees = live.keySet().toArray(new PropCnr[0]);
		}
		for(final PropCnr tree : trees)
			if(!tree.isDisposed())
				apply(tree, keys);
	}

	/**
	 * A tree is loaded: its secret-marked members that have a key the store holds take the stored
	 * value, and a tree with such members becomes live.
	 */
	static void bind(PropCnr tree) {
		if(apply(tree, null))
			live.put(tree, Boolean.TRUE);
	}

	/**
	 * A tree is written: the value of a secret-marked member that has a key goes to a writable
	 * installed store instead of the file. A member without value leaves the store as it is.
	 *
	 * @return whether the value went to the store
	 */
	static boolean store(GProp<?> prop) {
		if(!prop.isPropSecret() || prop.getPropValue() == null)
			return false;
		final String key = SecretsStores.keyOf(prop);
		if(key == null || !SecretsStores.isInstalled())
			return false;
		final ISecretsStore store = SecretsStores.get();
		if(store.isReadOnly())
			return false;
		try {
			store.putProp(key, prop);
			return true;
		}
		catch(final RuntimeException e) {
			ILog.SEVERE(SecretsContexts.class, "The secret " + key + " cannot be stored, it is written to the file: " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
			return false;
		}
	}

	/**
	 * Sets the stored values of the secret-marked members of a tree.
	 *
	 * @param keys the keys to set, null on loading: then a key the store lacks keeps its value
	 * @return whether the tree has secret-marked members with keys
	 */
	@SuppressWarnings("unchecked")
	private static boolean apply(PropCnr tree, Set<String> keys) {
		final List<GProp<?>> secrets = new ArrayList<>();
		collectSecrets(tree, secrets);
		boolean keyed = false;
		for(final GProp<?> prop : secrets) {
			final String key = SecretsStores.keyOf(prop);
			if(key == null)
				continue;
			keyed = true;
			if(keys != null && !keys.contains(key) || !SecretsStores.isInstalled())
				continue;
			final String text = SecretsStores.get().get(key);
			if(text == null && keys == null)
				continue;
			try {
				final GProp<Object> valueProp = (GProp<Object>)prop;
				valueProp.changeValue(text != null ? valueProp.fromElementString(text) : null, false);
			}
			catch(PropException | RuntimeException e) {
				ILog.SEVERE(SecretsContexts.class, "The secret " + key + " does not fit " + prop.getFullPropName() + ": " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}
		return keyed;
	}

	private static void collectSecrets(PropCnr cnr, List<GProp<?>> secrets) {
		for(final GProp<?> prop : cnr.getProps()) {
			if(prop instanceof PropCnr child)
				collectSecrets(child, secrets);
			else if(prop.isPropSecret())
				secrets.add(prop);
		}
	}
}
