package com.galvedor.server.vsviewer;

import com.galvedor.server.client.ClientParams;
import com.galvedor.user.SessionUserIdentifier;

/**
 * The application session a VS Viewer link attaches to: the application and the user with the ID
 * of the session ("app", "user" and "sid" of the query), and whether the viewer may change it
 * ("rw=true").
 */
public class VSViewerParams {

	/** The application ID. */
	public final String appID;
	/** The user and the ID of the application session. */
	public final SessionUserIdentifier user;
	/** Whether the viewer shows the virtual spaces read-only. */
	public final boolean readOnly;

	public VSViewerParams(ClientParams params) {
		this.appID = params.appID;
		this.user = params.user;
		this.readOnly = !Boolean.parseBoolean(params.getParameterValue("rw"));
	}
}
