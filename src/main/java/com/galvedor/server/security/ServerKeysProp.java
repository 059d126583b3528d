package com.galvedor.server.security;

import com.galvedor.ILog;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ByteArrayProp;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;

import java.util.ArrayList;
import java.util.List;

/**
 * Serialized form of the server encryption keys. The keys not matching their fingerprint as
 * stored in this file are ignored.
 */
public class ServerKeysProp extends PropCnr {
	// CONSTRUCTORS

	public ServerKeysProp() {
		super();
	}

	public ServerKeysProp(Atom atom) {
		super(atom);
	}

	// PUBLIC METHODS

	/**
	 * @return The list of server keys corresponding to this prop.
	 */
	@SuppressWarnings("rawtypes")
	public List<ServerKey> getKeys() {
		ArrayList<ServerKey> result = new ArrayList<>();
		for (GProp rawProp : getProps()) {
			// Only the key bytes are byte-array props; their "-ts" and "-fp" companions are
			// skipped here.
			if (rawProp instanceof ByteArrayProp) {
				ByteArrayProp prop = (ByteArrayProp) rawProp;
				// The companions are named after the key prop: for a key prop named k, they are
				// "k-ts" and "k-fp".
				long timestamp = getLong(prop.getPropName() + "-ts");
				String storedFingerPrint = getString(prop.getPropName() + "-fp");
				ServerKey key = new ServerKey(prop.getByteArray(), timestamp);
				String fingerPrint = key.getFingerPrint();
				// The fingerprint is recomputed from the bytes, and a key whose stored fingerprint
				// differs is dropped.
				if (fingerPrint.equals(storedFingerPrint))
					result.add(key);
				else
					ILog.SEVERE(getClass(), "Fingerprint (" + storedFingerPrint + ") for server key not matching (should have been " + fingerPrint + "), ignoring it");
			}
		}
		return (result);
	}

	/**
	 * Adds the given key to this prop.
	 * 
	 * @param key The key.
	 */
	void addKey(ServerKey key) {
		// A unique atom per key keeps keys and their companion entries from overwriting each
		// other.
		Atom keyAtom = createUniqueAtom("key");
		String propName = keyAtom.getAtomName();
		addProp2(new ByteArrayProp(keyAtom, key.getBytes()));
		setLong(propName + "-ts", key.getTimestamp());
		setString(propName + "-fp", key.getFingerPrint());
	}
}
