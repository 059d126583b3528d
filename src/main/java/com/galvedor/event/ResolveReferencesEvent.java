package com.galvedor.event;

import com.galvedor.prop.PropCnr;

/**
 * Resolves the references of a tree: delivered down the tree from the container where the
 * resolution starts. The source is the container that relative references resolve from.
 */
public class ResolveReferencesEvent extends GEvent {

	private final boolean reportErrors;

	/**
	 * @param reportErrors whether references that do not resolve are logged
	 */
	public ResolveReferencesEvent(PropCnr source, boolean reportErrors) {
		super(RESOLVE_REFERENCES, source, source, null);
		this.reportErrors = reportErrors;
	}

	public boolean isReportErrors() {
		return reportErrors;
	}

	/**
	 * @return a copy of this event with another source
	 */
	public ResolveReferencesEvent newSource(PropCnr source) {
		return new ResolveReferencesEvent(source, reportErrors);
	}
}
