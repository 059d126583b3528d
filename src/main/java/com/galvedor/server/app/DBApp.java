package com.galvedor.server.app;

import com.galvedor.util.IJarFile;

/**
 * An application stored in the database: its enabled and approved version.
 */
public class DBApp {

	/** The application ID. */
	public final String appID;

	/** The database key of the application. */
	public final long aid;

	/** The server environment name of the version. */
	public final String environment;

	/** The path of the application file. */
	public final String path;

	/** The application jar, or null. */
	public final IJarFile jar;

	/**
	 * @param appID The application ID.
	 * @param aid The database key of the application.
	 * @param created When the version entry was created.
	 * @param version The version.
	 * @param environment The server environment name of the version.
	 * @param path The path of the application file.
	 * @param jar The application jar, or null.
	 */
	public DBApp(String appID, long aid, long created, String version, String environment, String path, IJarFile jar) {
		this.appID = appID;
		this.aid = aid;
		this.environment = environment;
		this.path = path;
		this.jar = jar;
	}
}
