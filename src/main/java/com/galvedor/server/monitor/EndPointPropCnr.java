package com.galvedor.server.monitor;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.server.IEndPoint;

/**
 * An end point of the server as the remote monitor shows it: its type, name and session ID,
 * named by {@link #forEndPoint(IEndPoint)}.
 */
public class EndPointPropCnr extends PropCnr {

	public EndPointPropCnr() {
	}

	public EndPointPropCnr(IEndPoint endPoint) {
		super(forEndPoint(endPoint));
		setString("type", endPoint.getEndPointType().getDescription());
		setString("name", endPoint.getEndPointName());
		setLong("sessionID", endPoint.getServerSessionID());
	}

	/**
	 * @return the name of the container of an end point
	 */
	public static Atom forEndPoint(IEndPoint endPoint) {
		return Atom.get("ep" + endPoint.getServerSessionID());
	}
}
