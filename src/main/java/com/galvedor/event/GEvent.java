package com.galvedor.event;

import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropMgr;

/**
 * An event of a property. It is delivered to the property it concerns and then to each container
 * above it.
 */
public class GEvent {

	/** A state flag of a property, such as read-only, changed. */
	public static final int PROP_STATE = 0;
	/** The value of a property changed: a {@link PropValueEvent}. */
	public static final int PROP_VALUE = 1;
	/** A property was added to a container: a {@link PropCnrEvent}. */
	public static final int PROP_ADDED = 2;
	/** A property was removed from a container: a {@link PropCnrEvent}. */
	public static final int PROP_REMOVED = 3;
	/** A property was renamed: a {@link PropCnrEvent}. */
	public static final int PROP_RENAMED = 4;
	/** Cached values derived from the properties are to be dropped. */
	public static final int CLEAR_CACHE = 5;
	/** The properties of a container were put in another order: a {@link PropCnrEvent}. */
	public static final int PROPS_REORDERED = 6;
	/** A property was replaced by another of the same name: a {@link PropCnrEvent}. */
	public static final int PROP_REPLACED = 7;
	/** A property was disposed of; told to the property itself only. */
	public static final int PROP_DISPOSED = 8;
	/** The focus moved to or from a property. */
	public static final int FOCUS = 10;
	/** The focus moved to or from a component, told to it as a container. */
	public static final int CNR_FOCUS = 12;
	/** References of a tree are being resolved. */
	public static final int RESOLVE_REFERENCES = 11;
	/** An event sent by the peer: a {@link RemoteEvent}. */
	public static final int REMOTE = 99;

	private final int eventID;
	private final GProp<?> source;
	private final GProp<?> target;
	private final PropCnr container;
	private final boolean remoteInduced;

	/**
	 * @param source the property the event is triggered on
	 * @param target the property that changed
	 * @param container the container the target is in (or was removed from), may be null
	 */
	public GEvent(int eventID, GProp<?> source, GProp<?> target, PropCnr container) {
		this.eventID = eventID;
		this.source = source;
		this.target = target;
		this.container = container;
		this.remoteInduced = PropMgr.isProcessingRemote();
	}

	public int getEventID() {
		return eventID;
	}

	/**
	 * @return the property the event is triggered on
	 */
	@SuppressWarnings("rawtypes")
	public GProp getSource() {
		return source;
	}

	/**
	 * @return the property that changed
	 */
	@SuppressWarnings("rawtypes")
	public GProp getEventTarget() {
		return target;
	}

	/**
	 * @return whether the change comes from the peer of a connection, not from this side
	 */
	public boolean isRemoteInduced() {
		return remoteInduced;
	}

	public boolean isClearCacheEvent() {
		return eventID == CLEAR_CACHE;
	}

	/**
	 * @return whether this event tells of a change of a property directly in the container
	 */
	public boolean isPropertyChangeIn(PropCnr cnr) {
		return container == cnr && cnr != null && eventID >= PROP_VALUE && eventID <= PROP_REPLACED && eventID != CLEAR_CACHE;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[id=" + eventID + ", target=" + (target != null ? target.getPropName() : null) + (remoteInduced ? ", remote" : "") + ']'; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
}
