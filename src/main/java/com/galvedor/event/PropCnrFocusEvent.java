package com.galvedor.event;

import com.galvedor.prop.IGProp;
import com.galvedor.prop.IPropCnr;

/**
 * The focus moved to or from a component, delivered to the component as a container after its
 * {@link PropFocusEvent}.
 */
public class PropCnrFocusEvent extends PropFocusEvent {

	public PropCnrFocusEvent(IPropCnr source, boolean gained, IPropCnr newFocus, IPropCnr oldFocus, IGProp<?> prop, boolean isNewCnr) {
		super(CNR_FOCUS, source, gained, newFocus, oldFocus, prop, isNewCnr);
	}
}
