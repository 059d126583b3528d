package com.galvedor.server.wsfile;

import com.galvedor.ILog;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.image.ImageType;
import com.galvedor.server.ServerShell;
import com.galvedor.virtual.VirtualThreads;
import com.galvedor.wsfile.IWSFileDownload;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.Objects;

/**
 * Instances represent one file download from a URL, into the root directory of a file provider or into a file of its
 * database backup. {@link IWSFileDownload#dispose()} marks the download as disposed of: a download finishing after
 * that fails and its file is deleted.
 */
public final class WSFileDownload
implements IWSFileDownload {

	private final URL url;

	private final Object clientId;

	private final String description;

	private Throwable exception;

	private volatile File file;

	private volatile boolean disposed;

	WSFileDownload(URL pURL, Object pClientId, String pDescription) {
		super();
		url = Objects.requireNonNull(pURL);
		clientId = pClientId;
		// Descriptions longer than 128 characters are rejected. A null description throws
		// NullPointerException here.
		if (pDescription.length() > 128) throw new IllegalArgumentException("description length > 128");
		description = pDescription;
	}

	/**
	 * Gets the URL, this file is downloaded from.
	 *
	 * @return The URL, this file is downloaded from.
	 */
	@Override
	public URL getURL() {
		return url;
	}

	/**
	 * Gets the ID of the file.
	 *
	 * @return The ID of the file, or {@code null}.
	 */
	@Override
	public Object getID() {
		return clientId;
	}

	/**
	 * Gets the description of the file.
	 *
	 * @return The description of the file. Does not return {@code null}.
	 */
	@Override
	public String getDescription() {
		return description;
	}

	/**
	 * Starts the download of this file.
	 *
	 * @param pGyro            The application session gyro used to start a thread, or {@code null}.
	 * @param pRootDirectory   The directory in which the file is downloaded when there is no database backup.
	 * @param pDatabaseBackend The database backup, or {@code null}.
	 * @param pListener        A listener invoked when the download ends, successfully or not.
	 */
	void startDownload(IAppSessionGyro pGyro, File pRootDirectory, DatabaseBackup pDatabaseBackend, Runnable pListener) {
		if (pGyro == null) {
			VirtualThreads.getVirtualThreads().startThread(
					() -> download(pRootDirectory, pDatabaseBackend, pListener),
					"WSFileDownload",
					4);
		}
		else {
			pGyro.getAppThreadGroup().startThread(
					() -> download(pRootDirectory, pDatabaseBackend, pListener),
					"WSFileDownload",
					4);
		}
	}

	private void download(File pRootDirectory, DatabaseBackup pDatabaseBackend, Runnable pListener) {
		File tempFile = null;
		try {
			URLConnection ucon = url.openConnection();
			if (ucon instanceof HttpURLConnection) {
				ServerShell.getInstance().configureProxy((HttpURLConnection) ucon);
			}
			String file = url.getPath();
			// Only the last path segment is kept, for example "/img/photo.png" gives "photo.png".
			int x = file.lastIndexOf('/');
			if (x >= 0) file = file.substring(x + 1);

			String suffix = "";
			x = file.lastIndexOf('.');
			// With x >= 3, the prefix before the dot has the three characters File.createTempFile
			// requires. Otherwise the suffix comes from the Content-Type.
			if (x >= 3) {
			    suffix = file.substring(x);
			    file = file.substring(0, x);
			}
			else {
				// Without a Content-Type the suffix stays empty. An unknown or generic image type
				// fails the download.
				String contentType = ucon.getHeaderField("Content-Type");
				if (contentType != null) {
					var imageType = ImageType.fromMediaType(contentType.toLowerCase(Locale.ENGLISH));
					if (imageType == null || imageType == ImageType.ALL_IMAGES) {
						throw new IOException("Unknown image type '" + contentType + "' downloaded from " + url);
					}
					suffix = imageType.firstExtension;
				}
			}

			if (pDatabaseBackend != null) {
				tempFile = pDatabaseBackend.createFile(clientId, "download" + suffix);
			}
			else {
				tempFile = File.createTempFile(file.length() < 3 ? "download" : file, suffix, pRootDirectory);
			}
			try (var inputStream = ucon.getInputStream()) {
				Files.copy(inputStream, tempFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
				// The check and the publication of the file share the lock of dispose(). A
				// download disposed before this point never exposes its file, and tempFile stays
				// set so the catch block deletes it.
				synchronized(this) {
					if (disposed) {
						throw new InterruptedIOException("File download has been disposed of");
					}
					this.file = tempFile;
					// From here on the file belongs to this download, and the catch block no
					// longer deletes it.
					tempFile = null;
				}
			}
			if (pDatabaseBackend != null) {
				pDatabaseBackend.storeFile(clientId, this.file, description, true);
			}
		}
		catch (final Throwable ex) {
			exception = ex;
			ILog.WARNING(
					getClass(),
					"File download failed",
					"URL = " + url,
					"Root directory = " + pRootDirectory.getPath(),
					"Error = " + ex.getMessage());
			if (tempFile != null) {
				try {
					Files.delete(tempFile.toPath());
				}
				catch (final IOException | InvalidPathException ex2) {
					ILog.WARNING(
							getClass(),
							"Failed cleaning up temporary file " + tempFile.getAbsolutePath() + ": " + ex2.getMessage());
				}
			}
		}
		finally {
			// The listener runs on success and on failure alike; downloadFiles counts these calls.
			pListener.run();
		}
		if (file != null) {
			ILog.FINE(getClass(), "Downloaded file " + url + ", size = " + file.length() + " bytes");
		}
	}

	@Override
	public synchronized void dispose() {
		disposed = true;
	}

	@Override
	public synchronized boolean isDisposed() {
		return disposed;
	}

	@Override
	public File getFile() {
		return file;
	}

	@Override
	public Throwable getException() {
		return exception;
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder(getClass().getName() + "[url=" + url + ",description=" + description);
		if (clientId != null) {
			result.append(",id=").append(clientId);
		}
		if (file != null) {
			result.append(",file=").append(file);
		}
		if (exception != null) {
			result.append(",exception=").append(exception);
		}
		if (disposed) {
			result.append(",disposed");
		}
		result.append(']');
		return result.toString();
	}

}
