/*
 * Represents one file that a WSFileProvider can publish under a URL name. An atomic flag tracks
 * whether it is published, so publish and unpublish reach the provider only when the state
 * actually changes. The published file and the full URL are returned only while the flag is set
 * and the path is a regular file; otherwise they are null. The URL is built from the provider's
 * URL path and cached. Deleting the file unpublishes it, asks the provider to delete it, and then
 * removes it from disk.
 */
package com.galvedor.server.wsfile;

import com.galvedor.wsfile.IWSFile;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implementation of {@link IWSFile} for a file that is published through a {@link WSFileProvider}.
 */
class PublishableWSFile implements IWSFile {
	private final WSFileProvider provider;
	private final String urlName;
	private final String description;
	private final Object identifier;
	private final AtomicBoolean published = new AtomicBoolean();
	private File file;
	private String cachedURL;

	PublishableWSFile(final WSFileProvider provider, File file,
	                  String urlHash, String descr, Object id) {
		if (descr == null)
			throw new NullPointerException("descr is null");

		this.provider = provider;
		this.file = file;
		this.urlName = urlHash;
		this.description = descr;
		this.identifier = id;
	}

	public File getFile() {
		return file;
	}

	@Override
	public String getFileName() {
		return file.getName();
	}

	@Override
	public String getURLName() {
		return urlName;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public Object getID() {
		return identifier;
	}

	@Override
	public File getPublishedFile() {
		File file = this.file;
		return published.get() && file != null && file.isFile() ? file : null;
	}

	@Override
	public boolean publish() throws IOException {
		File file = this.file;
		if (!file.exists())
			throw new IOException("File does not exist: " + this.file.getPath());
		if (!file.isFile())
			throw new IOException("File is not a file: " + this.file.getPath());

		// getAndSet checks and sets the flag in one step, so only one of two concurrent calls
		// reaches provider.publishFile. A repeated call returns false.
		return !published.getAndSet(true) && provider.publishFile(this);
	}

	public boolean unpublish() {
		return published.getAndSet(false) && provider.unpublishFile(this);
	}

	public boolean isPublished() {
		return published.get();
	}

	@Override
	public boolean delete() throws IOException {
		boolean updated = unpublish();
		IOException ex = null;

		try {
			provider.deleteFile(this);
		} catch (IOException x) {
			ex = x;
		}

		try {
			Files.deleteIfExists(file.toPath());
		} catch (InvalidPathException x) {
			IOException px = new IOException("Invalid path \"" + file + "\": " + x.getMessage());
			if (ex != null)
				ex.addSuppressed(px);
			else
				ex = px;
		}

		// On success, the result is whether unpublish changed the published state.
		if (ex != null)
			throw ex;
		else
			return updated;
	}

	@Override
	public String getFullTargetURL() {
		String cached = null;
		if (published.get() && file.isFile()) {
			if ((cached = cachedURL) == null)
				cached = cachedURL = provider.getURLPath() + urlName;
		}
		return cached;
	}

	/**
	 * Returns a short text that describes this {@link IWSFile} instance and includes the description and file path.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(getClass().getName()).append('[')
			.append("descr=").append(description)
			.append(",file=").append(file.getAbsolutePath())
			.append(",urlName=").append(urlName)
			.append(",published=").append(published.get())
			.append(",path=").append(getFullTargetURL());

		Object id = identifier;
		if (id != null)
			sb.append(",id=").append(id);

		sb.append(']');
		return sb.toString();
	}
}
