package com.galvedor.server.security;

import com.galvedor.ILog;
import com.galvedor.XMLUtilities;
import com.galvedor.gyro.ISensitiveParameterHandler;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropFactory;
import com.galvedor.prop.PropMgr;
import com.galvedor.server.ServerShell;
import com.galvedor.virtual.VirtualThreadGroup;

import java.io.File;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.xml.transform.TransformerException;

/**
 * Central manager for server-side encrypting of sensitive data, acting as {@link ISensitiveParameterHandler}.
 */
public class ServerSecurityManager implements ISensitiveParameterHandler {
	// STATIC MEMBERS

	/** The server security manager. */
	private static volatile ServerSecurityManager instance;

	/**
	 * Digest algorithms to use.
	 */
	private static final String digestAlgorithms[] = { "SHA-512", "SHA-384", "SHA-256", "SHA1", "MD5" };

	/** Default server key maximum age in ms: 90 days. */
	private long defaultKeyMaxAge = 90L * 86400 * 1000;
		
	/** File name of the server security keys. */
	public static final String DEFAULT_SERVER_KEYS_FILENAME = "iiziServer.keys";

	private static String chosenDigest;

	// PRIVATE MEMBERS

	/** The file path of the keys file, if any. */
	private File keysFile = new File(DEFAULT_SERVER_KEYS_FILENAME);

	/** The last load of the keys file, if any, was successful. */
	private boolean keysLoaded;

	/** The set of server keys used for decryting and potentially encrypting. Maps the fingerprints to the actual keys. */
	private final LinkedHashMap<String, ServerKey> keys = new LinkedHashMap<>();

	/** The timeout for server keys. */
	private long keyTimeout = defaultKeyMaxAge;

	/** The current active key, if any. */
	private ServerKey activeKey;

	volatile boolean disposed;

	private final VirtualThreadGroup saverGroup;

	private final ServerShell serverShell = ServerShell.getInstance();

	PropFactory propFactory;

	PropMgr propMgr;

	// CONSTRUCTORS

	/**
	 * Public access to the singleton security manager instance.
	 * 
	 * @return The server security manager instance.
	 */
	public static ServerSecurityManager getInstance() {
		// Double-checked locking, which relies on instance being volatile.
		ServerSecurityManager result = instance;
		if (result == null) {
			synchronized (ServerSecurityManager.class) {
				result = instance;
				if (result == null)
					result = instance = new ServerSecurityManager();
			}
		}
		return (result);
	}

	/**
	 * Computes a digest value of the given buffer.
	 * 
	 * @param buffer The buffer to digest.
	 * @return The computed digest.
	 */
	public static byte[] digest(byte[] buffer) {
		MessageDigest digest;
		// The first call picks the first available algorithm, strongest first, and later calls
		// reuse it. Reordering the list changes every digest produced.
		if (chosenDigest == null) {
			synchronized (ServerSecurityManager.class) {
				for (String algorithm : digestAlgorithms) {
					try {
						digest = MessageDigest.getInstance(algorithm);
						chosenDigest = algorithm;
						return digest.digest(buffer);
					}
					catch (NoSuchAlgorithmException e) {}
				}
			}
			throw new InternalError("No digest algorithms found among " + (Arrays.toString(digestAlgorithms)));
		}
		else {
			try {
				digest = MessageDigest.getInstance(chosenDigest);
			}
			catch (NoSuchAlgorithmException e) {
				// The algorithm was already obtained once, so it is expected to stay available.
				throw new InternalError("Shoudln't be", e);
			}
			return digest.digest(buffer);
		}
	}

	/**
	 * Object constructor.
	 */
	private ServerSecurityManager() {
		VirtualThreadGroup saverTmpGroup = null;
		if (serverShell != null) {
			saverTmpGroup = serverShell.getServerThreadGroup();
			// Days are converted with long arithmetic to avoid int overflow: 90 days gives
			// 7,776,000,000 ms. Without a server shell the 90-day default stays.
			int days = serverShell.getServerSettings().getMaximumServerKeyAge();
			keyTimeout = 1000L * 86400 * days;
			ILog.INFO(getClass(), "Maximum server key age initialized to " + days + " days");
		}
		else {
			// Without a server shell the keys file is read and written with a factory of its own.
			propFactory = new PropFactory(1);
			try {
				propFactory.loadPropDefinitions();
			}
			catch (IOException e) {
				ILog.SEVERE(getClass(), "Failed loading the property definitions", e);
			}
			propMgr = propFactory.createPropertyManager(1, null);
		}
		saverGroup = saverTmpGroup;
	}

	// PUBLIC METHODS

	/**
	 * Sets the key timeout. The default value corresponds to 90 days.
	 * 
	 * @param value The timeout value. Must be at least 1 hour.
	 */
	public void setKeyTimeout(long value) {
		// One hour is 3,600,000 ms.
		if (value < 60 * 60 * 1000)
			throw new IllegalArgumentException("Timeout is too short (must be at least one hour): " + value + " ms");
		keyTimeout = value;
	}

	/**
	 * Loads the database of server keys from the given file. A missing file leaves the database untouched.
	 * 
	 * @param keysFile The server keys file.
	 * @throws IOException If an IO exception occurs.
	 * @throws PropException If a prop related exception occurs.
	 */
	public void loadKeys(File keysFile) throws IOException, PropException {
		PropCnr prop;
		// Starting at 0, a key with a timestamp of 0 or less never becomes active. On equal
		// timestamps the first key listed wins.
		long bestTimestamp = 0;
		ServerKey activeKey = null;
		// A missing file keeps the map but clears the active key, so the next getServerKey creates
		// a new key.
		if (keysFile.isFile()) {
			if (serverShell != null) {
				prop = serverShell.loadFile(keysFile);
			}
			else {
				// Without a server shell, its own factory reads the file.
				prop = propFactory.loadPropTree(propMgr, keysFile, true);
			}
			if (prop instanceof ServerKeysProp) {
				ServerKeysProp keysProp = (ServerKeysProp) prop;
				List<ServerKey> keys = keysProp.getKeys();
				for (ServerKey key : keys) {
					long keyTimeStamp = key.getTimestamp();
					if (keyTimeStamp > bestTimestamp) {
						bestTimestamp = keyTimeStamp;
						activeKey = key;
					}
				}
				// The map is replaced wholesale by the keys of the file.
				synchronized (this.keys) {
					this.keys.clear();
					for (ServerKey key : keys)
						this.keys.put(key.getFingerPrint(), key);
				}
				ILog.INFO(getClass(), "Loaded server keys file \"" + keysFile.getAbsolutePath() + "\"");
			}
			else {
				// keysLoaded stays unchanged, so ensureKeysLoaded tries again on its next call.
				throw new IOException("File " + keysFile.getAbsolutePath() + " did not container a ServerKeysProp instance but: " + prop);
			}
		}
		synchronized (keys) {
			this.keysLoaded = true;
			this.activeKey = activeKey;
			// Later saves go to this file.
			this.keysFile = keysFile;
		}
	}

	/**
	 * Returns the current server key to use as security encoding/descoding.
	 * 
	 * @return The current server key.
	 */
	public ServerKey getServerKey() {
		ensureKeysLoaded();
		synchronized (this.keys) {
			ServerKey key = this.activeKey;
			long timestamp = key != null ? key.getTimestamp() : 0;
			// A key made at time T expires once T + keyTimeout has passed. The expired key stays
			// in the map, so values encoded with it still decode.
			if (key == null || timestamp + keyTimeout < System.currentTimeMillis()) { // Time control
				if (!keysLoaded)
					throw new IllegalStateException("Server keys file \"" + keysFile.getAbsolutePath() + "\" could not be loaded");
				key = new ServerKey();
				keys.put(key.getFingerPrint(), key);
				this.activeKey = key;
				// Without a saver group the save runs synchronously while holding the keys lock;
				// saveKeys locks it again, which the same thread may do.
				scheduleSave();
			}
			return key;
		}
	}

	/**
	 * Retrieves the fingerprint of the active key.
	 * 
	 * @return Fingerprint.
	 */
	public String getActiveKeyFingerprint() {
		ensureKeysLoaded();
		synchronized (this.keys) {
			ServerKey key = this.activeKey;
			return key != null ? key.getFingerPrint() : null;
		}
	}

	/**
	 * Loads the keys' database if it has not yet been read.
	 */
	private void ensureKeysLoaded() {
		synchronized (keys) {
			// A failed load is only logged and keysLoaded stays false, so it is retried on every
			// call.
			if (!keysLoaded) { // Ensure to only execute this once
				File keysFile = this.keysFile;
				if (keysFile != null) {
					try {
						loadKeys(keysFile);
						keysLoaded = true;
						ILog.INFO(getClass(), "Loaded server keys from file \"" + keysFile.getAbsolutePath() + "\"");
					}
					catch (IOException | PropException e) {
						ILog.SEVERE(getClass(), "Failed loading the server keys file \"" + keysFile.getAbsolutePath() + "\"");
					}
				}
			}
		}
	}

	/**
	 * Schedules saving of the keys database in the saver thread if any, or directly otherwise.
	 */
	private void scheduleSave() {
		File keysFile = this.keysFile;
		if (!disposed && keysFile != null) {
			if (saverGroup != null)
				saverGroup.startThread(() -> {
					// Disposal may happen between the scheduling and the run of the thread.
					if (disposed)
						return;
					try {
						saveKeys(keysFile);
					}
					catch (IOException | PropException e) {
						ILog.SEVERE(ServerSecurityManager.class, "Failed saving server keys file \"" + this.keysFile + "\"", e);
					}
				}, "ServerKeysSaver");
			else {
				try {
					saveKeys(keysFile);
				}
				catch (IOException | PropException e) {
					ILog.SEVERE(ServerSecurityManager.class, "Failed saving server keys file \"" + this.keysFile + "\"", e);
				}
			}
		}
	}

	/**
	 * Saves the keys database to the given file.
	 * 
	 * @param keysFile The keys file.
	 * @throws IOException If an IO exception occurs.
	 * @throws PropException If a prop related exception occurs.
	 */
	private void saveKeys(File keysFile) throws IOException, PropException {
		ServerKeysProp prop = new ServerKeysProp(Atom.SERVER);
		ServerKey[] keys;
		synchronized (this.keys) {
			// Keys are copied under the lock and serialized outside of it.
			keys = this.keys.values().toArray(new ServerKey[this.keys.size()]); // Concurrency workaround
		}
		for (ServerKey key : keys)
			prop.addKey(key);
		ServerShell serverShell = ServerShell.getInstance();
		if (serverShell != null)
			serverShell.saveFile(keysFile, prop);
		else
			try {
				XMLUtilities.saveXMLDocument(propFactory.createDocument(prop), keysFile);
			}
			catch (TransformerException e) {
				throw new IOException("Failed transforming the XML document for file " + keysFile.getAbsolutePath(), e);
			}
	}

	/**
	 * Disposes of this instance: clears its keys and informs the singleton accessor that it has become disused.
	 */
	public void dispose() {
		synchronized (keys) {
			if (disposed)
				return;
			disposed = true;
			keys.clear();
		}
		// Clearing the singleton lets getInstance build a fresh manager.
		if (this == instance)
			instance = null;
	}

	// ISensitiveParameterHandler METHODS

	/**
	 * Syntax: <code>{encrypted string}.{fingerprint}</code>
	 */
	@Override
	public String decodeParameter(final String encodedValue) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
		ensureKeysLoaded(); // Implicitly called otherwise by serverKey -> getServerKey()
		// The URL-safe Base64 fingerprint contains no '.', so the last '.' is the separator.
		int index = encodedValue.lastIndexOf('.');
		if (index < 0)
			throw new NoSuchPaddingException("Missing '.': " + encodedValue);
		// The restored fingerprint must match the map key exactly, which is why the padding is put
		// back.
		String fingerPrint = fromUrlSafeBase64(encodedValue.substring(index + 1));
		ServerKey key;
		synchronized (keys) {
			key = keys.get(fingerPrint);
		}
		if (key != null)
			return key.decrypt(encodedValue.substring(0, index));
		else
			throw new NoSuchPaddingException("Server key fingerprint \"" + fingerPrint + "\" not found");
	}

	@Override
	public String encodeParameter(String securedValue) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
		ServerKey serverKey = getServerKey();
		// Produces "{encrypted}.{fingerprint}", the fingerprint made URL-safe and stripped of its
		// padding.
		return serverKey.encrypt(securedValue) + '.' + toUrlSafeBase64(serverKey.getFingerPrint());
	}

	/**
	 * Converts a Base64-encoded string to its URL-safe form.
	 * 
	 * @param encoded A Base64 encoded text.
	 * @return The same text without its padding and with '+' and '/' replaced by '-' and '_'.
	 */
	static String toUrlSafeBase64(String encoded) {
		// strips padding
		int length = encoded.length();
		// For example, "ab+/cd==" becomes "ab-_cd".
		while (length > 0 && encoded.charAt(length - 1) == '=')
			--length;
		return encoded.substring(0, length).replace('+', '-').replace('/', '_');
	}

	/**
	 * Restores an URL-safe Base64 string to strict Base64, and its padding.
	 * 
	 * @param urlSafed A URL-safe Base64 text.
	 * @return The string with '-' and '_' replaced by '+' and '/'; the padding is restored if necessary.
	 */
	static String fromUrlSafeBase64(String urlSafed) {
		String restored = urlSafed.replace('-', '+').replace('_', '/');
		// The subtraction binds tighter than the '&'. Length 6 gives (4 - 2) & 3 = 2, so "ab-_cd"
		// becomes "ab+/cd==". Length 8 gives 4 & 3 = 0, no padding. Length 5 gives 3 and falls
		// through unpadded.
		switch (4 - (restored.length() % 4) & 3) { // '& 3' converts the case of non-padded length multiple of 4
			case 1:
				return restored + '=';
			case 2:
				return restored + "==";
			default:
				return restored;
		}
	}
}
