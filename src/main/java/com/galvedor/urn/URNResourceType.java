package com.galvedor.urn;

import java.util.UUID;

/**
 * The kinds of files the web server provides under generated URLs "/$$&lt;externalStartPath&gt;/...".
 */
public enum URNResourceType {

	/** The files of one application session, deleted with it. */
	APP_SESSION(null, true, "session", "session", "Application session files", true, URNLocation.FILE_SYSTEM),

	/** The files of one application, kept while it runs. */
	APPLICATION_VOLATILE(null, true, "app", "app", "Application files", true, URNLocation.FILE_SYSTEM),

	/** The files of one user (ID: the user ID), kept in the database. */
	USER_DATABASE_FILES(Long.class, true, "user", "user", "User files", false, URNLocation.DATABASE);

	/** The class the IDs of the files must have, null when the files have no ID. */
	public final Class<?> idClass;

	/** Whether each subject (session, application, user...) has its own file provider. */
	public final boolean isSubjectBased;

	/** The sub directory of the files, under the root of the file providers. */
	public final String internalSubDirectory;

	/** The first path element of the URLs of the files, after "/$$". */
	public final String externalStartPath;

	/** The description of the files. */
	public final String descr;

	/** Whether the files are deleted when their file provider is disposed of. */
	public final boolean doDeleteFiles;

	/** Where the files are kept. */
	public final URNLocation storageLocation;

	private URNResourceType(Class<?> idClass, boolean isSubjectBased, String internalSubDirectory, String externalStartPath, String descr,
			boolean doDeleteFiles, URNLocation storageLocation) {
		this.idClass = idClass;
		this.isSubjectBased = isSubjectBased;
		this.internalSubDirectory = internalSubDirectory;
		this.externalStartPath = externalStartPath;
		this.descr = descr;
		this.doDeleteFiles = doDeleteFiles;
		this.storageLocation = storageLocation;
	}

	/**
	 * @return A new directory name, unique and not guessable, that is also safe in a URL.
	 */
	public String getUniqueDirectory() {
		return UUID.randomUUID().toString();
	}

	/**
	 * @param externalStartPath The first path element of a URL, after "/$$".
	 * @return The type of the path, null when none.
	 */
	public static URNResourceType ofExternalStartPath(String externalStartPath) {
		for (URNResourceType type : values()) {
			if (type.externalStartPath.equals(externalStartPath)) {
				return type;
			}
		}
		return null;
	}
}
