package com.galvedor.server.push.engine;

import com.galvedor.ILog;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PushProps;
import com.galvedor.push.PushKeyFiles;
import com.galvedor.server.push.engine.transport.P256Keys;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Maintains the server's VAPID key pair.
 *
 * <p>The keys come from the {@code push-server} section first when it names VAPID, otherwise from the
 * active {@link PushProps} when they hold a usable pair, otherwise from the fallback file
 * {@code server-keys.iiziPush}, which is generated when it does not exist yet. The fallback file is
 * narrowed to its owner (mode {@code 0600}).</p>
 *
 * <p><b>Fail-closed posture:</b> a file that exists but cannot be loaded or holds no valid pair is
 * never replaced by a fresh pair — a regenerated pair would silently invalidate every subscription
 * already bound to the server. Instead {@link #get()} returns {@code null}. Only a missing file
 * triggers generation, and a generated pair that cannot be written is not handed out either.</p>
 */
public final class ServerPushKeys {

	/**
	 * File name of the generated key file.
	 */
	public static final String FILE_NAME = "server-keys.iiziPush";

	/**
	 * File round trip of the key pair: load and save are handed in by the caller.
	 */
	public interface Storage extends PushKeyFiles.VapidStorage {
		/**
		 * Errors thrown here are caught by loadFromFile(), which then fails closed with null.
		 */
		PushProps load(File file) throws IOException, PropException;

		/**
		 * Bridges the path-based contract to this interface's file-based reader.
		 */
		@Override
		default PushProps load(java.nio.file.Path path) throws IOException, PropException {
			// Implementers only need to write the File variant; the Path variant delegates to it.
			return load(path.toFile());
		}

		/**
		 * When the file did not exist, it has already been created owner-only before this is
		 * called.
		 */
		void save(File file, PushProps props) throws IOException, PropException;
	}

	/**
	 * The supplier is asked again on every get(), so the active props are never cached here.
	 */
	private final java.util.function.Supplier<PushProps> propsSupplier;
	private final java.util.function.Supplier<PushServerSection> sectionSupplier;
	private final File file;
	private final Storage storage;

	/**
	 * A cachedModified of 0 means nothing is cached. A null cachedProps with a nonzero time caches
	 * a failed load.
	 */
	private PushProps cachedProps;
	private long cachedModified;

	/**
	 * @param propsSupplier provides the currently active {@link PushProps}; may return {@code null},
	 *     the fallback file is then used
	 * @param file location of the generated fallback pair
	 * @param storage file round trip for the fallback file
	 */
	public ServerPushKeys(java.util.function.Supplier<PushProps> propsSupplier, File file, Storage storage) {
		// Without a section supplier, get() starts with the active props.
		this(propsSupplier, null, file, storage);
	}

	/**
	 * @param propsSupplier provides the currently active {@link PushProps}
	 * @param sectionSupplier provides the {@code push-server} section; may return {@code null}
	 * @param file location of the generated fallback pair
	 * @param storage file round trip for the fallback file
	 */
	public ServerPushKeys(java.util.function.Supplier<PushProps> propsSupplier, java.util.function.Supplier<PushServerSection> sectionSupplier,
			File file, Storage storage) {
		this.propsSupplier= propsSupplier;
		this.sectionSupplier= sectionSupplier;
		this.file= file;
		this.storage= storage;
	}

	/**
	 * @return the fallback location of the generated pair
	 */
	public File getFile() {
		return file;
	}

	/**
	 * Returns the server's VAPID key pair — from the {@code push-server} section when it is not
	 * empty, otherwise from the active {@link PushProps} when they pass {@link #isUsable(PushProps)},
	 * otherwise from the fallback file, which is created when it is still missing.
	 *
	 * @return the resolved pair, or {@code null} when it could not be resolved, or the file exists
	 *     but cannot be loaded (fail closed)
	 */
	public PushProps get() {
		// A non-empty section takes precedence, even over active props that hold a usable pair.
		PushServerSection section= this.sectionSupplier != null ? this.sectionSupplier.get() : null;
		if (section != null && !section.isEmpty())
			return fromSection(section);

		PushProps props= this.propsSupplier != null ? this.propsSupplier.get() : null;
		if (isUsable(props)) {
			// the active props are authoritative as soon as they name a usable pair
			return props;
		}

		PushProps file_props= loadFromFile();
		// With no active props, the file pair is returned on its own; otherwise only its keys are
		// merged in.
		if (file_props != null && props != null) {
			// the file supplies the keys, all other settings of the active props stay
			return withKeysOf(props, file_props);
		}
		return file_props;
	}

	/**
	 * Builds the props from the {@code push-server} section on top of a copy of the active props:
	 * a pair in the section is taken over, a file-backed private key clears both keys, and
	 * otherwise the pair of the active props is kept when usable or taken from the fallback file.
	 * Subject and FCM settings of the section override those of the active props.
	 */
	private PushProps fromSection(PushServerSection section) {
		// The supplier is queried again here, independently of the call in get().
		PushProps active= this.propsSupplier != null ? this.propsSupplier.get() : null;
		// The active props are cloned and made writable so the setString calls below never change
		// them.
		PushProps props= active != null ? active.clone() : new PushProps(PushProps.ATOM);
		props.setPropReadOnly(false);
		if (section.hasVapidPair()) {
			props.setString("VPubKey", section.vapidPublicKey());
			props.setString("VPrivKey", section.vapidPrivateKey());
		}
		else if (section.vapidPrivateKeyFile() != null) {
			// file-backed private key: both key values are cleared here
			props.setString("VPubKey", "");
			props.setString("VPrivKey", "");
		}
		else if (!isUsable(active)) {
			// the pair comes from the fallback file (generated or fail closed)
			PushProps file_props= loadFromFile();
			// When the fallback fails, no props are returned at all rather than props without
			// keys.
			if (file_props == null)
				return null;
			props.setString("VPubKey", file_props.getPublicVAPIDKey());
			props.setString("VPrivKey", file_props.getPrivateVAPIDKey());
		}
		if (section.vapidSubject() != null)
			props.setString("VSubject", section.vapidSubject());
		if (section.fcmProject() != null)
			props.setString("fcmProject", section.fcmProject());
		// A service-account file whose content is null sets an empty string.
		if (section.fcmServiceAccountFile() != null)
			props.setString("fcmServiceAccount",
					section.fcmServiceAccount() != null ? section.fcmServiceAccount() : "");
		return props;
	}

	/**
	 * Deliberately generates a new VAPID key pair and writes it to the fallback
	 * file, replacing any existing pair. All Push Notification subscriptions
	 * made under application ID {@code *} are thereby invalidated.
	 *
	 * @return the newly generated and persisted pair, or {@code null} when it could not be written
	 */
	public synchronized PushProps rotate() {
		// rotate() and loadFromFile() are both synchronized on the instance, so a rotation never
		// interleaves with a load.
		ILog.WARNING(getClass(), "Rotating the server's VAPID key pair: every existing Browser subscription made "
				+ "with application ID '*"
				+ "' is bound to the previous public key and can no longer be delivered to");
		return generateAndStore();
	}

	/**
	 * Loads the fallback pair from disk, cached by the file's modification time.
	 *
	 * <p>A missing file triggers generation of a fresh pair; any load error or a file without a valid
	 * pair is logged SEVERE and yields {@code null} (fail closed).</p>
	 */
	private synchronized PushProps loadFromFile() {
		// The modification time is the cache key; 0 stands for a missing file.
		long modified= this.file.isFile() ? this.file.lastModified() : 0L;
		// A rewrite that keeps the same modification time is answered from the cache.
		if (modified != 0L && modified== this.cachedModified)
			return this.cachedProps;

		if (modified == 0L)	// file does not yet exist: generate it
			return generateAndStore();

		// first the file is narrowed to its owner (0600)
		try {
			// Narrowing is done before loading; a non-null result is only logged.
			String identity_unsafe= PushKeyFiles.restrictToOwner(this.file.toPath());
			if (identity_unsafe != null)
				ILog.WARNING(getClass(), "The server's VAPID key pair file " + this.file.getAbsolutePath()
						+ " " + identity_unsafe + "; narrowed to its owner (mode 0600)");
		}
		catch (IOException e) {
			// A failure to narrow does not block loading the pair.
			ILog.WARNING(getClass(), "The server's VAPID key pair file " + this.file.getAbsolutePath()
					+ " could not be narrowed to its owner", ILog.developmentStack(e));
		}
		PushProps props;
		try {
			props= this.storage.load(this.file);
		}
		catch (Exception e) {
			// fail closed: an unloadable file is never replaced by a silently regenerated pair
			ILog.SEVERE(getClass(), "The server's VAPID key pair in " + this.file.getAbsolutePath()
					+ " cannot be loaded; Push Notification subscriptions for '*"
					+ "' are refused until the file is repaired or removed (a removed file is regenerated, which "
					+ "invalidates existing subscriptions)", e);
			// the failure is cached too, so the file is not reloaded until it changes
			this.cachedProps= null;
			// Subsequent calls return null without re-reading or re-logging until the modification
			// time changes.
			this.cachedModified= modified;
			return null;
		}
		// Invalid contents are cached the same way as a load error.
		if (!isValidPair(props)) {
			ILog.SEVERE(getClass(), "The server's VAPID key pair in " + this.file.getAbsolutePath()
					+ " is missing or invalid; Push Notification subscriptions for '*"
					+ "' are refused until the file is repaired or removed");
			this.cachedProps= null;
			this.cachedModified= modified;
			return null;
		}
		ILog.INFO(getClass(), "Loaded the server's VAPID key pair from " + this.file.getAbsolutePath());
		this.cachedProps= props;
		this.cachedModified= modified;
		return props;
	}

	/**
	 * Generates a new VAPID key pair in memory and writes it to the fallback file.
	 * When writing is impossible, it fails closed: {@code null} and a SEVERE log
	 * entry — a pair held only in memory would bind subscriptions whose private key
	 * dies at the next process start.
	 */
	private PushProps generateAndStore() {
		String[] keys;
		try {
			// keys[0] is stored as the public key and keys[1] as the private key.
			keys= com.galvedor.push.VAPIDKeys.generateKeys();
		}
		catch (IllegalStateException e) {
			ILog.SEVERE(getClass(), "The server's VAPID key pair could not be generated", e);
			return null;
		}
		PushProps pair_props= new PushProps(PushProps.ATOM);
		pair_props.setString("VPubKey", keys[0]);
		pair_props.setString("VPrivKey", keys[1]);
		// the file created here, deleted again when writing fails
		Path created= null;
		try {
			File dir= this.file.getAbsoluteFile().getParentFile();
			if (dir != null && !dir.isDirectory() && !dir.mkdirs())
				throw new IOException("cannot create directory " + dir);

			// create the file owner-only before the key material is written to it
			if (!this.file.exists())
				created= PushKeyFiles.createOwnerOnly(this.file.toPath());
			this.storage.save(this.file, pair_props);
			// Owner-only permissions are applied again after the write; this also covers an
			// existing file that a rotation overwrote.
			PushKeyFiles.restrictToOwner(this.file.toPath());
		}
		catch (Exception e) {
			ILog.SEVERE(getClass(), "The server's VAPID key pair could not be written to " + this.file.getAbsolutePath()
					+ "; Push Notification subscriptions for '*"
					+ "' are refused, because a pair held only in memory would bind subscriptions that die at the next restart", e);
			// remove a file created here, so the next call generates again instead of failing to load it
			if (created != null)
				try { Files.deleteIfExists(created); } catch (IOException ignored) {}
			this.cachedProps= null;
			// Resetting to 0 disables the cache, so the next load looks at the file again.
			this.cachedModified= 0L;
			return null;
		}
		ILog.INFO(getClass(), "Generated the server's VAPID key pair and wrote it to " + this.file.getAbsolutePath());
		this.cachedProps= pair_props;
		// Keying the cache on the post-write time lets the next load return this pair without
		// reading the file.
		this.cachedModified= this.file.lastModified();
		return pair_props;
	}

	/**
	 * @return {@code true} when the props contain both keys and both pass the
	 *     {@link com.galvedor.push.VAPIDKeys} validation
	 */
	static boolean isValidPair(PushProps props) {
		if (props == null)
			return false;

		String public_key= props.getPublicVAPIDKey();
		String private_key= props.getPrivateVAPIDKey();
		// Empty strings are rejected before validation; the validators return null for a valid
		// key.
		return public_key != null && !public_key.isEmpty() && private_key != null && !private_key.isEmpty()
				&& com.galvedor.push.VAPIDKeys.validatePublicKey(public_key) == null
				&& com.galvedor.push.VAPIDKeys.validatePrivateKey(private_key) == null;
	}

	/**
	 * Whether public and private key belong together: a probe is signed with the private
	 * key and verified with the public key. An unparsable key counts as mismatch.
	 */
	public static boolean isMatchingPair(String public_key, String private_key) {
		try {
			// The probe content is arbitrary; only that the signature made with the private key
			// verifies with the public key matters.
			byte[] probe= "iizi VAPID pair probe".getBytes(StandardCharsets.UTF_8);
			java.security.Signature signer= java.security.Signature.getInstance("SHA256withECDSA");
			signer.initSign(P256Keys.loadPrivateKey(private_key));
			signer.update(probe);
			byte[] signature= signer.sign();

			java.security.Signature verifier= java.security.Signature.getInstance("SHA256withECDSA");
			verifier.initVerify(P256Keys.loadPublicKey(public_key));
			verifier.update(probe);
			return verifier.verify(signature);
		}
		catch (Exception e) {
			// Any exception, including an unparsable key, counts as a mismatch.
			return false;
		}
	}

	/**
	 * Usability of the active props: a valid pair ({@link #isValidPair}) <em>or</em> a valid public
	 * key together with a file-backed private key.
	 */
	static boolean isUsable(PushProps props) {
		// A public key plus a non-blank private key file path is enough; the file itself is not
		// opened here.
		if (isValidPair(props))
			return true;
		if (props == null)
			return false;
		String public_key= props.getPublicVAPIDKey();
		String private_key_file= props.getPrivateVAPIDKeyFile();
		return public_key != null && !public_key.isEmpty() && com.galvedor.push.VAPIDKeys.validatePublicKey(public_key) == null
				&& private_key_file != null && !private_key_file.isBlank();
	}

	private static PushProps withKeysOf(PushProps base, PushProps keys) {
		// The base is cloned so it stays unchanged; only the two key values are taken from keys.
		PushProps merged= base.clone();
		merged.setPropReadOnly(false);
		merged.setString("VPubKey", keys.getPublicVAPIDKey());
		merged.setString("VPrivKey", keys.getPrivateVAPIDKey());
		return merged;
	}
}
