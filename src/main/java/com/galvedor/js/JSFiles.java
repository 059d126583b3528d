package com.galvedor.js;

import com.galvedor.server.ServerShell;

import java.io.File;

/**
 * The web files of the server: the web root holding the client's HTML, JavaScript and CSS.
 */
public final class JSFiles {

	private JSFiles() {
	}

	/**
	 * @param path A path in the web root, or null for the root itself.
	 * @return The directory or file in the web root of the running server, or null without a server.
	 */
	public static File getRoot(String path) {
		ServerShell shell = ServerShell.getInstance();
		File root = shell != null ? shell.getRootCanonicalDirectory() : null;
		return root == null || path == null ? root : new File(root, path);
	}
}
