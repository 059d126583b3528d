package com.galvedor.event;

import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;

/**
 * An event that the peer of a connection triggered on a property.
 */
public class RemoteEvent extends GEvent {

	private final int localID;
	private final PropCnr parameters;

	/**
	 * @param localID the ID of the event, its meaning is the property's own
	 * @param parameters the values sent with it, may be null
	 */
	public RemoteEvent(GProp<?> prop, int localID, PropCnr parameters) {
		super(REMOTE, prop, prop, prop.getParent());
		this.localID = localID;
		this.parameters = parameters;
	}

	public int getLocalID() {
		return localID;
	}

	/**
	 * @return the values sent with the event, may be null
	 */
	public PropCnr getParameters() {
		return parameters;
	}

	@Override
	public String toString() {
		return super.toString() + "[localID=" + localID + ']'; //$NON-NLS-1$
	}
}
