/*
 * Records a change of a property's value as a PROP_VALUE event whose source and target are both
 * that property.
 */
package com.galvedor.event;

import com.galvedor.prop.GProp;

/**
 * The value of a property changed.
 */
public class PropValueEvent extends GEvent {

	private final Object oldValue;
	private final Object newValue;

	public PropValueEvent(GProp<?> prop, Object oldValue, Object newValue) {
		// Passing the parent as the container makes isPropertyChangeIn answer true for that
		// parent.
		super(PROP_VALUE, prop, prop, prop.getParent());
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	public Object getOldValue() {
		return oldValue;
	}

	public Object getNewValue() {
		return newValue;
	}
}
