package com.galvedor.prop;

/**
 * The value of a reference property: the reference, and an object that its property caches for
 * it, such as what it resolved to.
 */
public final class ReferenceString {

	private final String reference;
	private volatile Object object;

	public ReferenceString(String reference) {
		this.reference = reference;
	}

	/**
	 * @return the cached object, or null
	 */
	public Object getObject() {
		return object;
	}

	public void setObject(Object object) {
		this.object = object;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ReferenceString rs && rs.reference.equals(reference);
	}

	@Override
	public int hashCode() {
		return reference.hashCode();
	}

	@Override
	public String toString() {
		return reference;
	}
}
