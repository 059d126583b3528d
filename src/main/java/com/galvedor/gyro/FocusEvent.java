package com.galvedor.gyro;

import com.galvedor.prop.IGProp;

/**
 * A focus change, told to the focus listeners and, before the change, to the focus veto listeners.
 */
public class FocusEvent {

	/** The component getting the focus, may be null. */
	public final IFocusComp source;
	/** The component losing the focus, may be null. */
	public final IFocusComp opposite;
	/** The property the focus is set for, may be null. */
	public final IGProp<?> prop;
	/** Whether the focus moves to another container. */
	public final boolean isNewCnr;

	private volatile boolean historyEntryRequested;

	/**
	 * @param newFocus the component getting the focus
	 * @param oldFocus the component losing the focus
	 * @param prop the property the focus is set for
	 * @param isNewCnr whether the focus moves to another container
	 */
	public FocusEvent(IFocusComp newFocus, IFocusComp oldFocus, IGProp<?> prop, boolean isNewCnr) {
		this.source = newFocus;
		this.opposite = oldFocus;
		this.prop = prop;
		this.isNewCnr = isNewCnr;
	}

	/**
	 * Asks for the focus change to be kept as a history entry.
	 */
	public void requestHistoryEntry() {
		historyEntryRequested = true;
	}

	public boolean isHistoryEntryRequested() {
		return historyEntryRequested;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[source=" + (source != null ? source.getReferencePropName() : null) + ", opposite=" + (opposite != null ? opposite.getReferencePropName() : null) + ']'; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
