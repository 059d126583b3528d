package com.galvedor.prop;

/**
 * A problem found in verifying a property tree.
 */
public class PropVerificationError {

	/** How bad a problem is. */
	public enum Severity {
		WARNING, ERROR
	}

	/** A short identifier of the kind of problem, e.g. "fn" for a file name. */
	public final String id;
	public final Severity severity;
	/** The title of the setting in error. */
	public final String title;
	/** The property in error, may be null. */
	public final GProp<?> prop;
	/** The container of the property in error when it has no property, may be null. */
	public final PropCnr container;
	/** The name of the property in error. */
	public final String propName;
	/** What is wrong. */
	public final String errorText;
	/** The name of the fix an editor offers, such as "DeleteProperty", or null. */
	public final String fix;

	/**
	 * A problem of a property.
	 */
	public PropVerificationError(String id, Severity severity, String title, GProp<?> prop, String errorText) {
		this(id, severity, title, prop, errorText, null);
	}

	/**
	 * A problem of a property, with the fix an editor offers.
	 */
	public PropVerificationError(String id, Severity severity, String title, GProp<?> prop, String errorText, String fix) {
		this.id = id;
		this.severity = severity;
		this.title = title;
		this.prop = prop;
		this.container = prop != null ? prop.getParent() : null;
		this.propName = prop != null ? prop.getPropName() : null;
		this.errorText = errorText;
		this.fix = fix;
	}

	/**
	 * A problem of a property that a container does not hold, such as a missing one.
	 */
	public PropVerificationError(PropCnr container, String propName, Severity severity, String title, String errorText) {
		this.id = propName;
		this.severity = severity;
		this.title = title;
		this.prop = null;
		this.container = container;
		this.propName = propName;
		this.errorText = errorText;
		this.fix = null;
	}

	@Override
	public String toString() {
		return severity + " " + title + " (" + (container != null ? container.getFullPropName() + '/' : "") + propName + "): " + errorText; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	}
}
