package com.galvedor.urn;

/**
 * Where the files of a {@link URNResourceType} are kept.
 */
public enum URNLocation {

	/** In the directory of the file provider only. */
	FILE_SYSTEM,

	/** In the directory of the file provider, with a copy in the server's database. */
	DATABASE
}
