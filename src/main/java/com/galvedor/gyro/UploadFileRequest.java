package com.galvedor.gyro;

/**
 * A file that a client asks to upload, as the client declares it.
 */
public final class UploadFileRequest {

	/** The file name. */
	public final String name;
	/** The media type, empty when the client declared none. */
	public final String type;
	/** The size in bytes. */
	public final long size;
	/** The time of the last modification, in milliseconds since the epoch. */
	public final long lastModified;
	/** The compression the client sends the data with, such as "gzip", or empty. */
	public final String compression;
	/** The group the file belongs to, or empty. */
	public final String group;

	public UploadFileRequest(String name, String type, long size, long lastModified, String compression, String group) {
		this.name = name;
		this.type = type;
		this.size = size;
		this.lastModified = lastModified;
		this.compression = compression;
		this.group = group;
	}

	@Override
	public String toString() {
		return "UploadFileRequest[" + name + ", " + type + ", " + size + ']'; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
