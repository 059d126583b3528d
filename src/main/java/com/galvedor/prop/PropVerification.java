package com.galvedor.prop;

import com.galvedor.text.DefaultInfoHolder;

import java.util.ArrayList;

/**
 * Collects the problems that {@link GProp#verify} finds in a property tree.
 */
public class PropVerification {

	private final DefaultInfoHolder infoHolder;
	private final ArrayList<PropVerificationError> errors = new ArrayList<>();

	/**
	 * @param infoHolder resolves the texts of the tree while verifying, may be null
	 */
	public PropVerification(DefaultInfoHolder infoHolder) {
		this.infoHolder = infoHolder;
	}

	/**
	 * @return the holder of the text resolution, may be null
	 */
	public DefaultInfoHolder getInfoHolder() {
		return infoHolder;
	}

	public synchronized void add(PropVerificationError error) {
		errors.add(error);
	}

	public synchronized boolean hasErrors() {
		return !errors.isEmpty();
	}

	/**
	 * @return the problems, in the order found
	 */
	public synchronized PropVerificationError[] getErrors() {
		return errors.toArray(new PropVerificationError[errors.size()]);
	}
}
