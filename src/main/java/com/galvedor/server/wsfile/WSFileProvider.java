package com.galvedor.server.wsfile;

import com.galvedor.ILog;
import com.galvedor.NotFoundException;
import com.galvedor.Utilities;
import com.galvedor.gyro.IAppSessionDisposeListener;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.server.prop.ServerSettings;
import com.galvedor.urn.URNLocation;
import com.galvedor.urn.URNResourceType;
import com.galvedor.wsfile.IWSFile;
import com.galvedor.wsfile.IWSFileDownload;
import com.galvedor.wsfile.IWSFileProvider;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The {@code WSFileProvider} is an implementation of the public interface {@link IWSFileProvider}.
 */
public class WSFileProvider
implements IWSFileProvider {

	private static String randomName() {
		return UUID.randomUUID().toString();
	}

	private final File root;

	private final Path rootPath;

	private final String urlPath;

	private final URNResourceType resourceType;

	private String subject;

	private final String description;

	private final DatabaseBackup backup;

	/** The {@code IWSFile} instances keyed by their decoded URL name. */
	private final HashMap<String, IWSFile> filesByKey = new HashMap<>();

	/** The {@code IWSFile} instances keyed by the name of their file. */
	private final HashMap<String, IWSFile> filesByFileName = new HashMap<>();

	/** The published {@code IWSFile} instances keyed by their decoded URL name. */
	private final HashMap<String, IWSFile> publishedFiles = new HashMap<>();

	/** Tell wether the URL names are the file names instead of random identifiers. */
	private final boolean keepFileNames;

	/** Tell wether this file provider has been disposed of. */
	private volatile boolean disposed;

	/**
	 * The root path is checked first, so an invalid path surfaces as an IOException. A database
	 * backup is created only for resource types stored in the database.
	 */
	WSFileProvider(
			File pRoot,
			String pURLPath,
			URNResourceType pResourceType,
			String pDescription,
			String pSubject,
			boolean pKeepFileNames,
			ServerSettings pSettings)
		throws IOException {
		super();
		try {
			rootPath = pRoot.toPath();
		}
		catch (InvalidPathException ex) {
			throw new IOException("Invalid root path \"" + pRoot + "\": " + ex.getMessage());
		}
		DatabaseBackup backup = null;
		String logMessageSuffix = "";

		if (pResourceType.storageLocation == URNLocation.DATABASE) {
			backup = new DatabaseBackup(pResourceType, pRoot, pSettings);
			logMessageSuffix = ", using database backing storage";
		}
		root = pRoot;
		urlPath = pURLPath;
		resourceType = pResourceType;
		description = pDescription;
		subject = pSubject;
		keepFileNames = pKeepFileNames;
		this.backup = backup;
		if (!pRoot.isDirectory()) {
			Files.createDirectories(rootPath);
		}
		String logMessage = "Created web server file provider " + pResourceType;
		if (pResourceType.isSubjectBased && subject != null) {
			logMessage += ", subject = \"" + subject + '"';
		}
		logMessage += ", description = \"" + pDescription + "\", in \"" + pRoot + "\", URL path = \"" + pURLPath + '"';
		logMessage += logMessageSuffix;
		// Any previous _contents_ file in the root is overwritten with the current date and the
		// creation message.
		try (FileWriter writer = new FileWriter(new File(pRoot, "_contents_"))) {
			writer.write(Utilities.formatCurrentDate());
			writer.write("  ");
			writer.write(logMessage);
		}
		ILog.INFO(getClass(), logMessage);
	}

	/**
	 * Gets the resource type.
	 *
	 * @return The resource type.
	 */
	@Override
	public URNResourceType getType() {
		return resourceType;
	}

	/**
	 * Gets the root directory of file container.<br>
	 * <br>
	 * <font color="red"><b>Warning: This method creates the directory!!!</b></font>
	 *
	 * @return The root directory of file container. Does not return {@code null}.
	 */
	@Override
	public File getRoot() throws IOException {
		// A disposed provider refuses access. Otherwise a root directory deleted meanwhile is
		// created again.
		if (disposed) throw new IOException("File provider " + resourceType + " is disposed");
		if (!root.isDirectory()) {
			Files.createDirectories(rootPath);
		}
		return root;
	}

	/**
	 * Tell wether this file provider has been disposed of.
	 *
	 * @return {@code true} if this provider has been disposed of.
	 */
	@Override
	public boolean isDisposed() {
		return disposed;
	}

	/**
	 * Delete all files of this file provider.
	 *
	 * @param pFailures Collection used to store failure. May be {@code null}.
	 * @return The result of {@link Utilities#deleteDirectoryRecursive(Path, Map)} for the root directory.
	 * @throws IOException If thrown by {@link Utilities#deleteDirectoryRecursive(Path, Map)}.
	 * @see Utilities#deleteDirectoryRecursive(Path, Map)
	 */
	public boolean deleteAllFiles(Map<File, IOException> pFailures) throws IOException {
		return deleteAllFiles(pFailures, false);
	}

	/**
	 * Delete all files of this file provider.
	 *
	 * @param pFailures Collection used to store failure. May be {@code null}.
	 * @param pLogException Determines wether to log exceptions issued when deleting files.
	 * @return The result of {@link Utilities#deleteDirectoryRecursive(Path, Map)} for the root directory.
	 * @throws IOException If thrown by {@link Utilities#deleteDirectoryRecursive(Path, Map)}.
	 * @see Utilities#deleteDirectoryRecursive(Path, Map)
	 */
	public boolean deleteAllFiles(Map<File, IOException> pFailures, boolean pLogException) throws IOException {
		// The registrations are dropped before the files go. The published files are left as they
		// are.
		synchronized (this) {
			filesByKey.clear();
			filesByFileName.clear();
		}
		// When logging is wanted but no map is given, a local map collects the failures so that
		// they can be logged.
		if (pFailures == null && pLogException) {
			pFailures = new LinkedHashMap<>();
		}
		boolean success = Utilities.deleteDirectoryRecursive(rootPath, pFailures);
		if (pLogException && pFailures != null && !pFailures.isEmpty()) {
			StringBuilder message = new StringBuilder("Failed deleting contents for file provider ")
					.append(resourceType.toString()).append(' ')
					.append(description);

			if (subject != null) {
				message.append(" with subject ").append(subject);
			}
			message.append(" in directory ").append(root.getAbsolutePath()).append( ':');
			for (Map.Entry<File, IOException> e : pFailures.entrySet()) {
				message.append("\n - ")
				.append(e.getKey().getAbsolutePath())
				.append(": ")
				.append(e.getValue().getMessage());
			}
			ILog.SEVERE(getClass(), message.toString());
		}
		return success;
	}

	/**
	 * Calls {@code dispose(boolean, boolean)} and ignores an {@code IOException}.
	 *
	 * @param pDeleteFiles If {@code true} deletes all files and the root directory.
	 */
	public void disposeNoThrow(boolean pDeleteFiles) {
		try {
			dispose(pDeleteFiles, false);
		}
		catch (IOException exception) {
			// Ignored.
		}
	}

	/**
	 * Disposes of this file provider, optionally deletes all its files, and disposes of its database backup. Only the
	 * first call has an effect.
	 *
	 * @param pDeleteFiles If {@code true} deletes all files and the root directory.
	 * @param pCollectFailures Determines whether a map is passed to collect the failures of the deletion.
	 * @throws IOException
	 * 			If the deletion of the files or the disposal of the database backup fails.
	 */
	public synchronized void dispose(boolean pDeleteFiles, boolean pCollectFailures) throws IOException {
		// Only the first call acts. The flag is set before any deletion, so getRoot fails from
		// here on.
		if (disposed) return;
		synchronized(this) {
			if (disposed) return;
			disposed = true;
		}
		IOException exception = null;

		if (pDeleteFiles) {
			try {
				// Failures are always logged here: with a null map, deleteAllFiles creates its
				// own.
				deleteAllFiles(pCollectFailures ? new LinkedHashMap<>() : null, true);
			}
			catch (IOException exc) {
				exception = exc;
			}
		}

		if (backup != null) {
			try {
				// The backup is disposed of even when the deletion failed. The first failure is
				// thrown, and a later one is attached as suppressed.
				backup.dispose(true);
			}
			catch (SQLException exc) {
				if (exception == null) {
					exception = new IOException("Failure disposing of database backup", exc);
				}
				else {
					exception.addSuppressed(exc);
				}
			}
		}

		if (exception != null) throw exception;
	}

	/**
	 * Creates a file download instance. The {@code IWSFileDownload} instance is
	 * returned and has to be passed to the method {@link #downloadFiles(IAppSessionGyro, IWSFileDownload[], Runnable)}.
	 *
	 * @param pURL          The URL of the file to be downloaded.
	 * @param pId           The ID of the file, which must be of the ID class of the resource type; ignored when the
	 * 						resource type has no ID class.
	 * @param pDescription  The description of the file to be downloaded.
	 * @return The download instance. Does not return {@code null}.
	 */
	@Override
	public IWSFileDownload createDownloadInstance(URL pURL, Object pId, String pDescription) {
		// The ID class must match exactly, so a subclass is rejected, and a null ID throws
		// NullPointerException. Without an ID class the ID is dropped.
		if (resourceType.idClass != null) {
			Class<?> clazz = pId.getClass();
			if (!clazz.equals(resourceType.idClass)) {
				throw new IllegalArgumentException(
						"id class must be " + resourceType.idClass.getCanonicalName() +
						" but is " + clazz.getCanonicalName());
			}
		}
		else {
			pId = null;
		}
		return new WSFileDownload(pURL, pId, pDescription);
	}

	/**
	 * Downloads the given files. This method downloads all files, which have
	 * previously been created by the method {@link #createDownloadInstance(URL, Object, String)}.
	 *
	 * <p>
	 * 		If the {@code session gyro} is specified and the session gyro is disposed of
	 * 		before all downloads have finished, all downloads are disposed of.
	 * 		Invoking the {@code dispose()} method of a download instance causes the
	 * 		download (if not finished) to fail.
	 * </p>
	 *
	 * @param pAppSessionGyro   The application session gyro, which is used to create a thread, or {@code null}.
	 * 							The downloads are disposed of when the session gyro is disposed of.
	 * @param pFiles        	The files to be downloaded.
	 * @param pListener     	A listener called when all files have been downloaded.
	 * 							This method is called even if downloads failed.
	 */
	@Override
	public void downloadFiles(IAppSessionGyro pAppSessionGyro, IWSFileDownload[] pFiles,	Runnable pListener) {
		final IAppSessionDisposeListener listener;
		if (pAppSessionGyro != null) {
			// When the session ends, every download of this call is disposed of, so downloads
			// still running fail and delete their files.
			listener = session -> {
					for (IWSFileDownload file : pFiles) {
						file.dispose();
					}
				};
			pAppSessionGyro.addDisposeListener(listener);
		}
		else {
			listener = null;
		}
		// The counter is shared by all download threads and guarded by its own lock. With an empty
		// array no download starts, so the completion is run directly after the loop.
		int[] counter = new int[1];
		Runnable downloadFinished = () -> {
			synchronized (counter) {
				// Each download calls this once, so only the call made by the last finished
				// download gets past this check.
				if (++counter[0] < pFiles.length) {
					return;
				}
			}
			if (pAppSessionGyro != null) {
				pAppSessionGyro.removeDisposeListener(listener);
			}
			pListener.run();
		};
		for (IWSFileDownload file : pFiles) {
			// Only instances created by createDownloadInstance can be passed here.
			WSFileDownload fileDownload = (WSFileDownload) file;
			fileDownload.startDownload(pAppSessionGyro, root, backup, downloadFinished);
		}
		if (pFiles.length == 0) {
			downloadFinished.run();
		}
	}

	/**
	 * Gets the file registered with the name of the given file, or registers the given file, which must be a direct
	 * child of the root directory.
	 *
	 * @param pFileName The file, a direct child of the root directory.
	 * @param pDescription The description of the file.
	 * @param pClientId The ID of the file, which must be of the ID class of the resource type; ignored when the
	 * 			resource type has no ID class.
	 * @return The file worker for the given file.
	 * @throws NotFoundException
	 * 			When the file does not exist.
	 * @throws IllegalArgumentException
	 * 			When the file is not a child of the root directory, or the ID is not of the ID class of the
	 * 			resource type.
	 * @throws IOException
	 * 			When the database backup operation fails.
	 */
	@Override
	public IWSFile reserveFile(File pFileName, String pDescription, Object pClientId)
	throws NotFoundException, IllegalArgumentException, IOException {
		if (resourceType.idClass != null) {
			Class<?> clazz = pClientId.getClass();
			if (!clazz.equals(resourceType.idClass)) {
				throw new IllegalArgumentException(
						"id class must be " + resourceType.idClass.getCanonicalName() +
						" but is " + clazz.getCanonicalName());
			}
		}
		else {
			pClientId = null;
		}
		try {
			// The canonical form resolves ".." and links, so the parent check below compares real
			// locations.
			pFileName = pFileName.getCanonicalFile();
			if (!pFileName.isFile()) {
				throw new NotFoundException("File " + pFileName.getAbsolutePath() + " is not found");
			}
		}
		catch (IOException ex) {
			// An I/O failure while resolving the file is reported as not found.
			throw new NotFoundException("File " + pFileName.getAbsolutePath() + " is not found", ex);
		}
		if (!root.equals(pFileName.getParentFile())) {
			throw new IllegalArgumentException(
				"File " + pFileName.getAbsolutePath()
				+ " is not a child of " + root.getAbsolutePath());
		}
		IWSFile result;
		// Lookup and registration share the provider lock, so one file name maps to at most one
		// IWSFile.
		synchronized(this) {
			// Search the file in the filesByFileName map.
			String fileName = pFileName.getName();
			result = filesByFileName.get(fileName);
			if (result == null) {
				// With keepFileNames the URL name is the file name. Otherwise it is a random UUID
				// plus the file's extension, for example "a.png" gives "<uuid>.png".
				String key = keepFileNames ? fileName : randomName();
				// When the key is already taken, nothing is registered and null is returned.
				if (!filesByKey.containsKey(key)) {
					if (!keepFileNames) {
						int dot = fileName.lastIndexOf('.');
						if (dot >= 0) {
							key += fileName.substring(dot);
						}
					}
					// The maps are keyed by the decoded key, while the file carries the encoded
					// URL name; publishedKey decodes it back.
					String urlName = Utilities.encodeURIComponent(key);
					result = new PublishableWSFile(this, pFileName, urlName, pDescription, pClientId);
					if (backup != null) {
						try {
							// The backup is written before the maps are updated, so an
							// SQLException leaves the file unregistered.
							backup.storeFile(pClientId, pFileName, pDescription, true);
						}
						catch (SQLException ex) {
							throw new IOException("Failed database operation for backuped file \"" +
									fileName + "\"" +
									" in WSFileProvider " + this, ex);
						}
					}
					filesByKey.put(key, result);
					filesByFileName.put(fileName, result);
				}
			}
		}
		return result;
	}

	/**
	 * Publishes a file, which can be accessed via. HTTP.
	 *
	 * @param pWSFile	The file to be published via HTTP.
	 * @return {@code true} if the file was not yet published, {@code false} if it already was.
	 * @throws IOException If another instance is already published under the same URL name.
	 */
	boolean publishFile(IWSFile pWSFile) throws IOException {
		IWSFile f;
		synchronized(publishedFiles) {
			// The first instance keeps the slot. The same instance again returns false, and
			// another instance under the same name throws.
			f = publishedFiles.putIfAbsent(publishedKey(pWSFile), pWSFile);
		}
		if (f == pWSFile) return false;
		if (f != null) throw new IOException("File already published with another instance: " + f);
		return true;
	}

	/**
	 * Unpublishes a file, which can be reached via. HTTP.
	 *
	 * @param pWSFile	The file to be unpublished.
	 * @return			{@code true} if the file was published.
	 */
	boolean unpublishFile(IWSFile pWSFile) {
		IWSFile f;
		synchronized(publishedFiles) {
			f = publishedFiles.remove(publishedKey(pWSFile));
			assert (f == null || f == pWSFile) : "Not same published file";
		}
		return f != null;
	}

	/**
	 * Removes a file from this file provider and from the database backup.
	 *
	 * @param pWSFile	The file to be deleted.
	 * @return {@code true} if the file has been removed, {@code false} otherwise.
	 */
	boolean deleteFile(IWSFile pWSFile) throws IOException {
		boolean result = false;
		String fileName = pWSFile.getFileName();

		synchronized (this) {
			// Removal from either map counts as removed. The database copy is deleted only for
			// files with an ID.
			if (filesByKey.remove(publishedKey(pWSFile)) != null) result = true;
			if (filesByFileName.remove(fileName) != null) result = true;
		}

		Object id = pWSFile.getID();
		if (id != null) {
			if (backup != null) {
				try {
					if (backup.deleteFile(id, fileName)) result = true;
				}
				catch (SQLException ex) {
					throw new IOException("Failed deleting file \"" + fileName + "\" in database", ex);
				}
			}
		}
		return result;
	}

	@Override
	public String getURLPath() {
		return urlPath;
	}

	/**
	 * Gets the file for the given file name.
	 *
	 * @param pFileName	The file name of the file connected to the file worker instance.
	 * @return The file worker for the given file name or {@code null} if file is not managed.
	 */
	@Override
	public IWSFile getFileFromFileName(String pFileName) {
		synchronized(this) {
			return filesByFileName.get(pFileName);
		}
	}

	/**
	 * Decoding the URL name gives back the key under which reserveFile registered the file.
	 */
	private static String publishedKey(IWSFile pWSFile) {
		String urlName = pWSFile.getURLName();
		return Utilities.decodeURIComponent(urlName);
	}

	/** Gets the published file for the given decoded URL name, or {@code null}. */
	File findPublishedFile(String pURN) {
		IWSFile wsFile;
		synchronized(publishedFiles) {
			wsFile = publishedFiles.get(pURN);
		}
		return wsFile == null ? null : wsFile.getPublishedFile();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(getClass().getName())
		.append("[type=")
		.append(resourceType)
		.append(",descr=")
		.append(description)
		.append(",root=")
		.append(root)
		.append(",path=")
		.append(urlPath)
		.append(",subject=")
		.append(subject)
		.append(']');
		return sb.toString();
	}

}
