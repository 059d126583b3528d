package com.galvedor.event;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;

/**
 * A property was added to, removed from, renamed or replaced in a container, or the container's
 * properties were reordered.
 */
public class PropCnrEvent extends GEvent {

	private final GProp<?> property;
	private final Atom oldName;

	/**
	 * @param property the property added, removed, renamed or replaced (the new one), or the
	 *            container itself for a reordering
	 */
	public PropCnrEvent(int eventID, PropCnr container, GProp<?> property) {
		this(eventID, container, property, null);
	}

	/**
	 * @param oldName the name before a renaming, or the name of a replaced property
	 */
	public PropCnrEvent(int eventID, PropCnr container, GProp<?> property, Atom oldName) {
		super(eventID, container, property, container);
		this.property = property;
		this.oldName = oldName;
	}

	/**
	 * @return the name the property had before it was renamed, else null
	 */
	public Atom getOldName() {
		return oldName;
	}

	/**
	 * @return the property concerned
	 */
	@SuppressWarnings("rawtypes")
	public GProp getProperty() {
		return property;
	}
}
