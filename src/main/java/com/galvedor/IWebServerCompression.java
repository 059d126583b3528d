package com.galvedor;

import java.io.File;

/**
 * Where the web resource compression tells the web server which files it serves in place of
 * others: the compressed files that replace their sources.
 */
public interface IWebServerCompression {

	/**
	 * Serves a file for a path in the server.
	 * @param pathInServer the path of the resource in the server.
	 * @param pathOnDisk the file served for it.
	 */
	void addFileRedirection(String pathInServer, File pathOnDisk);

	/**
	 * Serves a file in place of another file.
	 * @param pathOnDiskFrom the file replaced.
	 * @param pathOnDiskTo the file served in its place.
	 */
	void addFileRedirection(File pathOnDiskFrom, File pathOnDiskTo);
}
