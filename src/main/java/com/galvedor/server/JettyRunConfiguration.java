package com.galvedor.server;

import com.galvedor.prop.PropException;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * The development server: the server run to develop applications, on the web root and file
 * redirections of the development environment. It is neither restarted nor updated.
 */
public class JettyRunConfiguration extends ServerShell {

	/**
	 * @param directory The server directory, null for the working directory.
	 * @param fileRedirections The file redirections of the web server, by path in the server.
	 */
	public JettyRunConfiguration(File directory, Map<String, File> fileRedirections) throws IOException, PropException {
		super(directory, fileRedirections);
	}
}
