package com.galvedor.server.secrets;

import com.galvedor.ILog;
import com.galvedor.XMLUtilities;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ByteArrayProp;
import com.galvedor.prop.GProp;
import com.galvedor.prop.ISecretsStore;
import com.galvedor.prop.PKCS12IdentityProp;
import com.galvedor.prop.PasswordProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropFactory;
import com.galvedor.prop.StringProp;
import com.galvedor.virtual.VirtualThreads;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.transform.TransformerException;

/**
 * The secrets store of this machine: one file, a property tree whose entries are encrypted with
 * AES-GCM under the key of the key file beside it (<code>&lt;file&gt;.key</code>, readable by
 * its owner only). Each entry holds its kind and its element text; the key of the entry is
 * bound to it, so an entry cannot be moved to another key.
 * <p>
 * Changes are held in memory until {@link #flush()}, which writes them under the lock of the
 * file over what another process wrote meanwhile. A store that follows its file reloads it when
 * it changes, and tells its {@linkplain #addChangeListener change listeners} the keys that
 * changed.
 */
public final class SecretsStore implements ISecretsStore {

	/**
	 * The kinds of entries: the kinds of the properties whose values they hold.
	 */
	public enum Kind {
		/** A string ({@link StringProp}). */
		STRING,
		/** A password ({@link PasswordProp}). */
		PASSWORD,
		/** A PKCS#12 identity ({@link PKCS12IdentityProp}). */
		PKCS12;

		/**
		 * @return the kind of the property's values, null for a property of no kind
		 */
		public static Kind of(GProp<?> prop) {
			if (prop instanceof PKCS12IdentityProp)
				return PKCS12;
			if (prop instanceof PasswordProp)
				return PASSWORD;
			return prop instanceof StringProp ? STRING : null;
		}

		/**
		 * @return a new property of the kind, whose element text is that of the entries
		 */
		public GProp<?> newProp(Atom atom) {
			return switch (this) {
			case STRING -> new StringProp(atom);
			case PASSWORD -> new PasswordProp(atom);
			case PKCS12 -> new PKCS12IdentityProp(atom);
			};
		}
	}

	/** An entry: its kind and element text. */
	private record Entry(Kind kind, String text) {}

	/** The system property naming the store file. */
	private static final String FILE_PROPERTY = "iizi.secrets.file";

	/** The cipher of the entries. */
	private static final String CIPHER = "AES/GCM/NoPadding";

	/** The bytes of a nonce. */
	private static final int NONCE_LENGTH = 12;

	/** The milliseconds between two looks at the file of a store that follows it. */
	private static final long CHECK_INTERVAL = 1000L;

	private static final SecureRandom random = new SecureRandom();

	private final Path file;
	private final Path keyFile;
	private final Path lockFile;
	private final PropFactory propFactory;
	private final long fileTimeoutInMillis;

	/** The entries by key, sorted. */
	private final TreeMap<String, Entry> entries = new TreeMap<>();
	/** The changes not written yet: the new entries, null for a removed key. */
	private final Map<String, Entry> pending = new HashMap<>();
	private final CopyOnWriteArrayList<Consumer<Set<String>>> listeners = new CopyOnWriteArrayList<>();

	/** The key of the entries, null until the file has one. */
	private byte[] key;
	/** The modification time and size of the file last read or written. */
	private String stamp;
	private volatile boolean disposed;
	private Thread watcher;

	private SecretsStore(Path file, PropFactory propFactory, long fileTimeoutInMillis) {
		this.file = file.toAbsolutePath().normalize();
		this.keyFile = this.file.resolveSibling(this.file.getFileName() + ".key");
		this.lockFile = this.file.resolveSibling(this.file.getFileName() + ".lock");
		this.propFactory = Objects.requireNonNull(propFactory, "propFactory");
		this.fileTimeoutInMillis = fileTimeoutInMillis;
	}

	/**
	 * Opens a store; a missing file is an empty store, created on the first {@link #flush()}.
	 *
	 * @param file the file, null for the {@linkplain #defaultFile() default file}
	 * @param fileTimeoutInMillis how long to wait for the lock of the file
	 * @param checkFileChanges whether the store follows the changes of the file
	 * @throws IOException if the file cannot be read or decrypted
	 */
	public static SecretsStore open(Path file, PropFactory propFactory, long fileTimeoutInMillis, boolean checkFileChanges)
		throws IOException {
		final SecretsStore store = new SecretsStore(file != null ? file : defaultFile(), propFactory, fileTimeoutInMillis);
		synchronized (store) {
			store.withLock(() -> {
				store.entries.putAll(store.readFile());
				return null;
			});
		}
		if (checkFileChanges)
			store.watcher = VirtualThreads.getVirtualThreads().startThread(store::watch, "SecretsStoreWatcher");
		return store;
	}

	/**
	 * @return the file named by the system property {@link #FILE_PROPERTY}, else the store file
	 *         of the user's home directory
	 */
	public static Path defaultFile() {
		final String named = System.getProperty(FILE_PROPERTY);
		if (named != null && !named.isBlank())
			return Path.of(named.trim()).toAbsolutePath().normalize();
		return Path.of(System.getProperty("user.home"), ".iizi-secrets", "iizi-secrets.xml");
	}

	/**
	 * Checks a key: a context and one or more names, separated by '/', none empty nor holding
	 * white space.
	 *
	 * @throws IllegalArgumentException if the key is not legal
	 */
	public static void checkKey(String key) {
		final String[] parts = key != null ? key.split("/", -1) : new String[0];
		boolean legal = parts.length >= 2;
		for (String part : parts)
			legal &= !part.isEmpty() && part.chars().allMatch(c -> c > ' ' && c != 0x7f);
		if (!legal)
			throw new IllegalArgumentException("the key " + key + " is not <context>/<name>[/<name>...]");
	}

	// Entries

	@Override
	public synchronized String get(String id) {
		final Entry entry = entries.get(id);
		return entry != null ? entry.text() : null;
	}

	@Override
	public synchronized boolean has(String id) {
		return entries.containsKey(id);
	}

	/**
	 * @return the kind of the key's entry, null without one
	 */
	public synchronized Kind getKind(String id) {
		final Entry entry = entries.get(id);
		return entry != null ? entry.kind() : null;
	}

	/**
	 * @return the keys, sorted
	 */
	public synchronized List<String> keys() {
		return new ArrayList<>(entries.keySet());
	}

	@Override
	public void put(String id, String secret) {
		put(id, secret, Kind.STRING);
	}

	/**
	 * Stores an entry.
	 *
	 * @param text the element text of the value
	 * @throws IllegalArgumentException if the key is not legal
	 * @throws IllegalStateException if the store cannot be written
	 */
	public void put(String id, String text, Kind kind) {
		checkKey(id);
		checkWritable();
		change(id, new Entry(Objects.requireNonNull(kind, "kind"), Objects.requireNonNull(text, "text")));
	}

	/**
	 * Stores the value of a property and writes the store.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void putProp(String id, GProp<?> prop) {
		final Kind kind = Kind.of(prop);
		if (kind == null)
			throw new IllegalArgumentException("the secrets store keeps no value of " + prop.getFullPropName());
		final GProp<Object> valueProp = (GProp<Object>) prop;
		final Object value = valueProp.getPropValue();
		final String text = value != null ? valueProp.toElementString(value) : null;
		if (text != null)
			put(id, text, kind);
		else if (has(id))
			remove(id);
		flush();
	}

	@Override
	public void remove(String id) {
		checkKey(id);
		checkWritable();
		change(id, null);
	}

	@Override
	public boolean isReadOnly() {
		return disposed || Files.exists(file) && !Files.isWritable(file);
	}

	/**
	 * Adds a listener told the keys that changed.
	 */
	public void addChangeListener(Consumer<Set<String>> listener) {
		listeners.addIfAbsent(listener);
	}

	public void removeChangeListener(Consumer<Set<String>> listener) {
		listeners.remove(listener);
	}

	/**
	 * Writes the changes, over what another process wrote since the file was read.
	 *
	 * @return whether the file holds the changes; a failure is logged
	 */
	public boolean flush() {
		final Set<String> changed = new HashSet<>();
		synchronized (this) {
			if (pending.isEmpty())
				return true;
			try {
				withLock(() -> {
					if (!Objects.equals(stamp, readStamp()))
						changed.addAll(replaceEntries(readFile()));
					writeFile();
					return null;
				});
				pending.clear();
			}
			catch (IOException e) {
				ILog.SEVERE(getClass(), "The secrets store " + file + " cannot be written: " + e.getMessage());
				return false;
			}
		}
		fireChanged(changed);
		return true;
	}

	/**
	 * Disposes of the store: it stops following its file and forgets its entries; changes not
	 * flushed are lost.
	 */
	public void dispose() {
		disposed = true;
		if (watcher != null)
			watcher.interrupt();
		listeners.clear();
		synchronized (this) {
			entries.clear();
			pending.clear();
			if (key != null)
				Arrays.fill(key, (byte) 0);
		}
	}

	@Override
	public String toString() {
		return file.toString();
	}

	// Changes

	private void checkWritable() {
		if (isReadOnly())
			throw new IllegalStateException("the secrets store " + file + " is read-only");
	}

	private void change(String id, Entry entry) {
		synchronized (this) {
			if (Objects.equals(entries.get(id), entry))
				return;
			if (entry != null)
				entries.put(id, entry);
			else
				entries.remove(id);
			pending.put(id, entry);
		}
		fireChanged(Set.of(id));
	}

	/**
	 * Replaces the entries by those of the file, with the changes not written yet over them.
	 *
	 * @return the keys that changed
	 */
	private Set<String> replaceEntries(Map<String, Entry> read) {
		final Map<String, Entry> next = new HashMap<>(read);
		pending.forEach((id, entry) -> {
			if (entry != null)
				next.put(id, entry);
			else
				next.remove(id);
		});
		final Set<String> changed = new HashSet<>();
		for (String id : entries.keySet())
			if (!Objects.equals(entries.get(id), next.get(id)))
				changed.add(id);
		for (String id : next.keySet())
			if (!entries.containsKey(id))
				changed.add(id);
		entries.clear();
		entries.putAll(next);
		return changed;
	}

	private void fireChanged(Set<String> changed) {
		if (changed.isEmpty())
			return;
		final Set<String> keys = Set.copyOf(changed);
		for (Consumer<Set<String>> listener : listeners) {
			try {
				listener.accept(keys);
			}
			catch (RuntimeException e) {
				ILog.SEVERE(getClass(), "A change listener of the secrets store " + file + " failed", e);
			}
		}
	}

	/**
	 * Follows the file: reloads it when it changes.
	 */
	private void watch() {
		while (!disposed) {
			try {
				Thread.sleep(CHECK_INTERVAL);
			}
			catch (InterruptedException e) {
				return;
			}
			final Set<String> changed = new HashSet<>();
			synchronized (this) {
				if (disposed || Objects.equals(stamp, readStamp()))
					continue;
				try {
					withLock(() -> changed.addAll(replaceEntries(readFile())));
				}
				catch (IOException e) {
					ILog.SEVERE(getClass(), "The changed secrets store " + file + " cannot be read: " + e.getMessage());
					stamp = readStamp(); // not read again until it changes again
				}
			}
			fireChanged(changed);
		}
	}

	// File

	private interface LockedTask {
		Object run() throws IOException;
	}

	/**
	 * Runs a task under the lock of the file, waited for up to the timeout of the store.
	 */
	private void withLock(LockedTask task) throws IOException {
		Files.createDirectories(file.getParent());
		try (FileChannel channel = FileChannel.open(lockFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
			final long end = System.currentTimeMillis() + fileTimeoutInMillis;
			FileLock lock = null;
			while (lock == null) {
				try {
					lock = channel.tryLock();
				}
				catch (OverlappingFileLockException e) {
					// held by another store of this process
				}
				if (lock == null) {
					if (System.currentTimeMillis() >= end)
						throw new IOException("the secrets store " + file + " is locked by another process");
					try {
						Thread.sleep(50);
					}
					catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						throw new IOException("interrupted waiting for the lock of " + file);
					}
				}
			}
			try {
				task.run();
			}
			finally {
				lock.release();
			}
		}
	}

	private String readStamp() {
		try {
			final BasicFileAttributes attributes = Files.readAttributes(file, BasicFileAttributes.class);
			return attributes.fileKey() + "/" + attributes.lastModifiedTime().toMillis() + "/" + attributes.size();
		}
		catch (IOException e) {
			return null;
		}
	}

	/**
	 * @return the entries of the file, none without a file
	 */
	private Map<String, Entry> readFile() throws IOException {
		final Map<String, Entry> read = new HashMap<>();
		stamp = readStamp();
		if (!Files.exists(file))
			return read;
		if (!Files.isRegularFile(keyFile))
			throw new IOException("its key file " + keyFile + " is missing");
		key = readKeyFile();
		final PropCnr tree;
		try (InputStream in = Files.newInputStream(file)) {
			tree = propFactory.loadPropTree(null, file.toString(), in, false);
		}
		catch (PropException e) {
			throw new IOException(e.getMessage(), e);
		}
		for (GProp<?> prop : tree != null ? tree.getProps() : new GProp<?>[0])
			if (prop instanceof ByteArrayProp entry)
				read.put(entry.getPropName(), decrypt(entry.getPropName(), entry.getByteArray()));
		return read;
	}

	private void writeFile() throws IOException {
		if (key == null)
			key = Files.isRegularFile(keyFile) ? readKeyFile() : createKeyFile();
		final PropCnr tree = new PropCnr(Atom.get("secrets"));
		for (Map.Entry<String, Entry> entry : entries.entrySet())
			tree.addProp2(new ByteArrayProp(Atom.get(entry.getKey()), encrypt(entry.getKey(), entry.getValue())));
		final Path temporary = file.resolveSibling(file.getFileName() + ".new");
		try {
			XMLUtilities.saveXMLDocument(propFactory.createDocument(tree), temporary.toFile());
		}
		catch (TransformerException e) {
			throw new IOException(e.getMessage(), e);
		}
		Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		stamp = readStamp();
	}

	private byte[] readKeyFile() throws IOException {
		try {
			return Base64.getDecoder().decode(Files.readString(keyFile, StandardCharsets.US_ASCII).trim());
		}
		catch (IllegalArgumentException e) {
			throw new IOException("its key file " + keyFile + " holds no key");
		}
	}

	/**
	 * @return a new key, written to the key file readable by its owner only
	 */
	private byte[] createKeyFile() throws IOException {
		final byte[] created = new byte[32];
		random.nextBytes(created);
		if (file.getFileSystem().supportedFileAttributeViews().contains("posix"))
			Files.createFile(keyFile, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
		else
			Files.createFile(keyFile);
		Files.write(keyFile, Base64.getEncoder().encode(created));
		return created;
	}

	private byte[] encrypt(String id, Entry entry) throws IOException {
		final byte[] text = entry.text().getBytes(StandardCharsets.UTF_8);
		final byte[] nonce = new byte[NONCE_LENGTH];
		random.nextBytes(nonce);
		try {
			final Cipher cipher = cipher(Cipher.ENCRYPT_MODE, id, nonce);
			final ByteBuffer plain = ByteBuffer.allocate(1 + text.length).put((byte) entry.kind().ordinal()).put(text);
			final byte[] sealed = cipher.doFinal(plain.array());
			Arrays.fill(plain.array(), (byte) 0);
			return ByteBuffer.allocate(NONCE_LENGTH + sealed.length).put(nonce).put(sealed).array();
		}
		catch (GeneralSecurityException e) {
			throw new IOException("the entry " + id + " cannot be encrypted: " + e, e);
		}
	}

	private Entry decrypt(String id, byte[] sealed) throws IOException {
		try {
			if (sealed == null || sealed.length <= NONCE_LENGTH)
				throw new GeneralSecurityException("too short");
			final byte[] plain = cipher(Cipher.DECRYPT_MODE, id, Arrays.copyOf(sealed, NONCE_LENGTH))
				.doFinal(sealed, NONCE_LENGTH, sealed.length - NONCE_LENGTH);
			final Kind[] kinds = Kind.values();
			if (plain.length == 0 || plain[0] < 0 || plain[0] >= kinds.length)
				throw new GeneralSecurityException("no kind");
			final Entry entry = new Entry(kinds[plain[0]], new String(plain, 1, plain.length - 1, StandardCharsets.UTF_8));
			Arrays.fill(plain, (byte) 0);
			return entry;
		}
		catch (GeneralSecurityException e) {
			throw new IOException("the entry " + id + " cannot be decrypted with the key of " + keyFile, e);
		}
	}

	private Cipher cipher(int mode, String id, byte[] nonce) throws GeneralSecurityException {
		final Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
		cipher.updateAAD(id.getBytes(StandardCharsets.UTF_8));
		return cipher;
	}
}
