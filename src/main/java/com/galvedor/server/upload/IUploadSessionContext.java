/*
 * Declares what upload code needs from its owning session: session and user identifiers, a
 * disposed flag, posting tasks to the session, server settings and showing the user a message box.
 */
package com.galvedor.server.upload;

import com.galvedor.server.prop.ServerSettings;
import com.galvedor.text.KString;

public interface IUploadSessionContext {
	
	String getSessionUUID();
	String getUserUUID();

	boolean isDisposed();

	/**
	 * Posts a task to the session.
	 */
	boolean post(Runnable task);
	
	ServerSettings getServerSettings();
	
	boolean isPlainHttpInProduction();
	
	void showMessageBox(KString title, KString message);
}
