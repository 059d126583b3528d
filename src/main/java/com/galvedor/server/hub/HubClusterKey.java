package com.galvedor.server.hub;

import com.galvedor.ILog;
import com.galvedor.push.PushKeyFiles;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The hub's <b>key file</b>: a 32-byte secret shared by the hub's members.
 * <p>
 * The key is never sent itself: it only enters the answer of a
 * {@link #answer HMAC-SHA256 challenge-response}.
 * <p>
 * <b>Format:</b> the key as 64 hexadecimal digits; {@code #} and {@code ;}
 * lines are comments, whitespace is not significant.
 * <p>
 * <b>Protection:</b> the file is checked via {@link PushKeyFiles} before it
 * is read: a POSIX refusal stops the load, a Windows ACL finding is a warning.
 */
public final class HubClusterKey
{
	/** fixed label mixed into the challenge-response answer */
	public static final String LABEL = "iizi-hub-register/1";

	/** key length in bytes - also of the challenge */
	public static final int KEY_BYTES = 32;

	/** the HMAC of the challenge-response */
	public static final String ALGORITHM = "HmacSHA256";

	/** from where the bytes came - {@code null} for a key given directly as bytes */
	private final Path file;

	/**
	 * The 32 key bytes. They are only ever used as the HMAC key, and toString never shows them.
	 */
	private final byte[] key;

	/** a key directly as bytes */
	public HubClusterKey(byte[] key)
	{
		this(null, key);
	}

	private HubClusterKey(Path file, byte[] key)
	{
		// Exactly KEY_BYTES is required. A null key or any other length is refused here, not at
		// the first answer.
		if (key == null || key.length != KEY_BYTES)
			throw new IllegalArgumentException("The hub cluster key must be " + KEY_BYTES + " bytes");
		this.file = file;
		// a private copy: the caller cannot change the key afterwards
		this.key = key.clone();
	}

	/**
	 * Loads the key file: checks its protection via {@link PushKeyFiles},
	 * reads it as UTF-8 text and takes the key as 64 hexadecimal digits.
	 * 
	 * @param file the key file
	 * @return the key
	 * @throws Refusal the file is missing, not protected, unreadable or holds no key
	 */
	public static HubClusterKey load(Path file) throws Refusal
	{
		// Made absolute and normalized, so every Refusal and getFile name the same path.
		Path p = file.toAbsolutePath().normalize();

		// Checked first, so a missing file is reported as missing and not as a protection problem.
		if (!Files.isRegularFile(p))
			throw new Refusal(p, "does not exist or is not a file");

		// A POSIX finding stops the load before the contents are read at all.
		String protection = PushKeyFiles.posixRefusal(p);
		if (protection != null)
			throw new Refusal(p, protection + "; only the server's own user may read it");

		// on Windows the ACLs only give a warning
		String loose = PushKeyFiles.windowsAclWarning(p);
		if (loose != null)
			ILog.WARNING(HubClusterKey.class, "Hub cluster key file " + p + " " + loose
					+ "; only the server's own user should read it");

		String text;
		try
		{
			text = Files.readString(p, StandardCharsets.UTF_8);
		}
		catch (IOException e)
		{
			// the contents stay secret, only the kind of failure is said
			throw new Refusal(p, "cannot be read (" + e.getClass().getSimpleName() + ")");
		}
		catch (RuntimeException e)
		{
			throw new Refusal(p, "is not UTF-8 text");
		}

		// reassemble the key phrase from the non-comment lines
		StringBuilder phrase = new StringBuilder(64);
		// \R matches any line break, so CRLF and LF files read alike.
		for (String raw : (text.startsWith("\uFEFF") ? text.substring(1) : text).split("\\R"))
		{
			String line = raw.strip();
			// Only a line whose first non-blank character is # or ; is a comment. A # after hex
			// digits stays in the phrase and makes it invalid.
			if (line.isEmpty() || line.charAt(0) == '#' || line.charAt(0) == ';')
				continue;
			// whitespace between characters is not significant
			for (int i = 0; i < line.length(); i++)
			{
				char c = line.charAt(i);
				if (!Character.isWhitespace(c))
					phrase.append(c);
			}
		}
		// a leading UTF-8 BOM is not significant
		if (phrase.length() > 0 && phrase.charAt(0) == '\uFEFF')
			phrase.deleteCharAt(0);

		byte[] key;
		try
		{
			// Checking the length first means only 64 characters reach parseHex. These are 64 hex
			// digits, giving 32 bytes, which is KEY_BYTES. Upper and lower case digits are both
			// accepted.
			key = phrase.length() == 64 ? HexFormat.of().parseHex(phrase) : null;
		}
		catch (IllegalArgumentException notHex)
		{
			key = null;
		}
		if (key == null)
			throw new Refusal(p, "does not hold the key as 64 hexadecimal digits");

		return new HubClusterKey(p, key);
	}

	/** the file the key was loaded from - {@code null} for a key given directly as bytes */
	public Path getFile()
	{
		return file;
	}

	/**
	 * The challenge-response answer: {@code Mac(KEY, LABEL 0x00 challenge
	 * member runId)}. Proves the possession of the key without the bytes ever
	 * appearing in the message.
	 * 
	 * @param challenge the challenge
	 * @param member the member announcing itself
	 * @param runId the announcement's run ID
	 * @return the answer
	 */
	public byte[] answer(byte[] challenge, String member, String runId)
	{
		// The challenge has the same fixed length as the key.
		if (challenge == null || challenge.length != KEY_BYTES)
			throw new IllegalArgumentException("The challenge must be " + KEY_BYTES + " bytes");
		if (member == null || runId == null)
			throw new NullPointerException("member or run");
		try
		{
			// A new Mac for each call, so concurrent answers and verifies share no state.
			Mac mac = Mac.getInstance(ALGORITHM);
			mac.init(new SecretKeySpec(key, ALGORITHM));
			mac.update(LABEL.getBytes(StandardCharsets.UTF_8));
			// The 0 byte ends the label before the fixed-length challenge.
			mac.update((byte) 0);
			mac.update(challenge);
			mac.update(member.getBytes(StandardCharsets.UTF_8));
			mac.update(runId.getBytes(StandardCharsets.UTF_8));
			return mac.doFinal();
		}
		catch (NoSuchAlgorithmException | InvalidKeyException e)
		{
			// HmacSHA256 is required on every Java platform, and the key is always 32 bytes, so
			// this is not expected.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Has the challenge been answered by whoever holds this key? The
	 * comparison is in constant time.
	 * 
	 * @param challenge the challenge
	 * @param member the member that replied
	 * @param runId the reply's run ID
	 * @param answer the reply's answer
	 * @return {@code true} if the answer is correct; {@code false} also for missing or malformed input
	 */
	public boolean verify(byte[] challenge, String member, String runId, byte[] answer)
	{
		// Malformed input gives false here instead of the exceptions answer would throw.
		if (challenge == null || challenge.length != KEY_BYTES
				|| member == null || runId == null || answer == null)
			return false;
		// isEqual takes the same time wherever the bytes differ. An answer of another length is
		// simply false.
		return MessageDigest.isEqual(answer(challenge, member, runId), answer);
	}

	@Override
	public String toString()
	{
		// the file may be said - the bytes never
		return file != null ? file.toString() : "(bytes)";
	}

	/**
	 * The key file is refused: it is missing, not protected, unreadable or
	 * holds no valid key.
	 */
	public static final class Refusal extends Exception
	{
		private static final long serialVersionUID = 1L;

		public Refusal(Path file, String reason)
		{
			super("Hub cluster key file " + file + " " + reason);
		}
	}
}
