package com.galvedor.event;

import com.galvedor.prop.GProp;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.IPropCnr;

/**
 * The focus moved to or from a component; delivered to the component. A handler may ask for a
 * history entry of the move.
 */
public class PropFocusEvent extends GEvent {

	private final boolean gained;
	private final IPropCnr newFocus;
	private final IPropCnr oldFocus;
	private final IGProp<?> prop;
	private final boolean newCnr;
	private boolean historyEntryRequested;

	/**
	 * @param source the component the event is delivered to
	 * @param gained true if the source gains the focus, false if it loses it
	 * @param newFocus the component getting the focus, may be null
	 * @param oldFocus the component losing the focus, may be null
	 * @param prop the property the focus is set for, may be null
	 * @param isNewCnr whether the focus moves to another container
	 */
	public PropFocusEvent(IPropCnr source, boolean gained, IPropCnr newFocus, IPropCnr oldFocus, IGProp<?> prop, boolean isNewCnr) {
		this(FOCUS, source, gained, newFocus, oldFocus, prop, isNewCnr);
	}

	PropFocusEvent(int eventID, IPropCnr source, boolean gained, IPropCnr newFocus, IPropCnr oldFocus, IGProp<?> prop, boolean isNewCnr) {
		super(eventID, (GProp<?>)source, (GProp<?>)source, null);
		this.gained = gained;
		this.newFocus = newFocus;
		this.oldFocus = oldFocus;
		this.prop = prop;
		this.newCnr = isNewCnr;
	}

	/**
	 * Asks for the focus move to be kept as a history entry.
	 */
	public void requestHistoryEntry() {
		historyEntryRequested = true;
	}

	public boolean isHistoryEntryRequested() {
		return historyEntryRequested;
	}
}
