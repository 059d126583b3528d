package com.galvedor.push;

import com.galvedor.ILog;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PushProps;
import com.galvedor.server.push.engine.ServerPushKeys;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipal;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The key files push settings name in place of their secrets: the file of a VAPID key pair
 * ({@code VPrivKeyFile}) and the file of a Firebase service account ({@code fcmServiceAccountFile}).
 * <p>
 * A file is only used when its owner alone may access it; its content is read once and held until
 * the file changes, which the {@linkplain #setWatch watch} reports.
 */
public final class PushKeyFiles {

	/** The permissions a key file may have: its owner's. */
	private static final Set<PosixFilePermission> OWNER_ONLY = EnumSet.of(PosixFilePermission.OWNER_READ,
		PosixFilePermission.OWNER_WRITE);

	/**
	 * The content of a VAPID key file: a checked key pair.
	 */
	public record VapidKeyFile(String publicKey, String privateKey) {
	}

	/**
	 * The content of a Firebase service account file.
	 *
	 * @param projectId the project of the account, null when the file names none
	 * @param json the file's JSON text
	 */
	public record ServiceAccountFile(String projectId, String json) {
	}

	/**
	 * A key file is refused: its message says why, never what it holds.
	 */
	public static final class Refusal extends Exception {

		private static final long serialVersionUID = 1L;

		public Refusal(String message) {
			super(message);
		}
	}

	/**
	 * Reads a VAPID key file: a push settings file holding VPubKey and VPrivKey.
	 */
	public interface VapidStorage {

		PushProps load(Path path) throws IOException, PropException;
	}

	/**
	 * Watches a file for changes.
	 */
	public interface Watch {

		void watch(Path file, Runnable onChange) throws IOException;
	}

	/** The content read, by path; dropped when the file changes. */
	private final Map<Path, Object> held = new HashMap<>();
	private Watch watch;

	/**
	 * Sets the watch that reports changes of the files read from now on; null for none.
	 */
	public synchronized void setWatch(Watch watch) {
		this.watch = watch;
	}

	/**
	 * @return the absolute path of a key file reference, relative to the working directory; null
	 *         for an invalid one
	 */
	public Path resolve(String reference) {
		if(reference == null || reference.isBlank())
			return null;
		try {
			return Path.of(reference.strip()).toAbsolutePath().normalize();
		}
		catch(InvalidPathException e) {
			return null;
		}
	}

	/**
	 * @return whether the content of the file is held
	 */
	public synchronized boolean isHeld(Path path) {
		return held.containsKey(path);
	}

	/**
	 * The key pair of a VAPID key file.
	 *
	 * @throws Refusal if the file is missing, not its owner's alone, unreadable, or holds no
	 *             matching pair
	 */
	public synchronized VapidKeyFile vapid(Path path, VapidStorage storage) throws Refusal {
		if(held.get(path) instanceof VapidKeyFile file)
			return file;
		checkFile(path);
		final PushProps props;
		try {
			props = storage.load(path);
		}
		catch(IOException | PropException | RuntimeException e) {
			throw new Refusal("cannot be read as a push settings file (" + e.getClass().getSimpleName() + ")"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		final String publicKey = props != null ? props.getPublicVAPIDKey() : null;
		final String privateKey = props != null ? props.getPrivateVAPIDKey() : null;
		String problem = VAPIDKeys.validatePublicKey(publicKey);
		if(problem == null)
			problem = VAPIDKeys.validatePrivateKey(privateKey);
		if(problem != null)
			throw new Refusal("holds no valid VAPID key pair: " + problem); //$NON-NLS-1$
		if(!ServerPushKeys.isMatchingPair(publicKey.strip(), privateKey.strip()))
			throw new Refusal("holds a VAPID private key that is not the pair of its public key"); //$NON-NLS-1$
		return hold(path, new VapidKeyFile(publicKey.strip(), privateKey.strip()));
	}

	/**
	 * The content of a Firebase service account file.
	 *
	 * @throws Refusal if the file is missing, not its owner's alone, unreadable, or no service
	 *             account
	 */
	public synchronized ServiceAccountFile serviceAccount(Path path) throws Refusal {
		if(held.get(path) instanceof ServiceAccountFile file)
			return file;
		checkFile(path);
		final String text;
		try {
			text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(Files.readAllBytes(path))).toString();
		}
		catch(CharacterCodingException e) {
			throw new Refusal("is not UTF-8 text"); //$NON-NLS-1$
		}
		catch(IOException e) {
			throw new Refusal("cannot be read (" + e.getClass().getSimpleName() + ")"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		final JSONObject json;
		try {
			json = new JSONObject(text);
		}
		catch(JSONException e) {
			throw new Refusal("is not a JSON service account file"); //$NON-NLS-1$
		}
		if(json.optString("client_email", "").isBlank() || json.optString("private_key", "").isBlank()) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			throw new Refusal("is no service account: it lacks client_email or private_key"); //$NON-NLS-1$
		final String project = json.optString("project_id", "").strip(); //$NON-NLS-1$ //$NON-NLS-2$
		return hold(path, new ServiceAccountFile(project.isEmpty() ? null : project, text));
	}

	private void checkFile(Path path) throws Refusal {
		if(!Files.isRegularFile(path))
			throw new Refusal("does not exist or is not a file"); //$NON-NLS-1$
		final String refusal = posixRefusal(path);
		if(refusal != null)
			throw new Refusal(refusal + "; only the server's own user may read it"); //$NON-NLS-1$
		final String loose = windowsAclWarning(path);
		if(loose != null)
			ILog.WARNING(PushKeyFiles.class, "Push Notification key file " + path + " " + loose //$NON-NLS-1$ //$NON-NLS-2$
				+ "; only the server's own user should read it"); //$NON-NLS-1$
	}

	/** Holds the content until the file changes. */
	private <T> T hold(Path path, T content) {
		held.put(path, content);
		if(watch != null) {
			try {
				watch.watch(path, () -> {
					synchronized(PushKeyFiles.this) {
						held.remove(path);
					}
					ILog.INFO(PushKeyFiles.class, "Push Notification key file " + path + " changed; it is read again on its next use"); //$NON-NLS-1$ //$NON-NLS-2$
				});
			}
			catch(IOException e) {
				ILog.WARNING(PushKeyFiles.class, "Push Notification key file " + path //$NON-NLS-1$
					+ " cannot be watched; a change is seen only after a restart: " + e.getMessage()); //$NON-NLS-1$
			}
		}
		return content;
	}

	//
	// File protection
	//

	/**
	 * States a POSIX permission problem: the file's group or others may access it.
	 *
	 * @return the problem, or null when there is none or the file system has no POSIX permissions
	 */
	public static String posixRefusal(Path path) {
		if(!path.getFileSystem().supportedFileAttributeViews().contains("posix")) //$NON-NLS-1$
			return null;
		try {
			final Set<PosixFilePermission> perms = Files.getPosixFilePermissions(path, LinkOption.NOFOLLOW_LINKS);
			if(OWNER_ONLY.containsAll(perms))
				return null;
			return "is accessible by its group or others (" + PosixFilePermissions.toString(perms) + ")"; //$NON-NLS-1$ //$NON-NLS-2$
		}
		catch(IOException e) {
			return "has permissions that cannot be read (" + e.getClass().getSimpleName() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Narrows a file to its owner (mode 0600) where the file system has POSIX permissions.
	 *
	 * @return what was too broad before, or null when nothing was
	 */
	public static String restrictToOwner(Path path) throws IOException {
		final String refusal = posixRefusal(path);
		if(refusal != null)
			Files.setPosixFilePermissions(path, OWNER_ONLY);
		return refusal;
	}

	/**
	 * Creates a file that only its owner may access (mode 0600 where the file system has POSIX
	 * permissions).
	 *
	 * @return the file
	 * @throws java.nio.file.FileAlreadyExistsException if the file exists
	 */
	public static Path createOwnerOnly(Path path) throws IOException {
		if(path.getFileSystem().supportedFileAttributeViews().contains("posix")) //$NON-NLS-1$
			return Files.createFile(path, PosixFilePermissions.asFileAttribute(OWNER_ONLY));
		return Files.createFile(path);
	}

	/**
	 * States the ACL entries that let principals other than the owner access a file, on file
	 * systems with ACLs and without POSIX permissions (Windows).
	 *
	 * @return the warning, or null
	 */
	public static String windowsAclWarning(Path path) {
		if(path.getFileSystem().supportedFileAttributeViews().contains("posix")) //$NON-NLS-1$
			return null;
		final AclFileAttributeView acl = Files.getFileAttributeView(path, AclFileAttributeView.class);
		if(acl == null)
			return null;
		try {
			final UserPrincipal owner = acl.getOwner();
			final StringBuilder others = new StringBuilder();
			for(final AclEntry entry : acl.getAcl())
				if(entry.type() == AclEntryType.ALLOW && !entry.principal().equals(owner))
					others.append(others.length() > 0 ? ", " : "").append(entry.principal().getName()); //$NON-NLS-1$ //$NON-NLS-2$
			return others.length() > 0 ? "is accessible by " + others : null; //$NON-NLS-1$
		}
		catch(IOException | UnsupportedOperationException e) {
			return null;
		}
	}
}
