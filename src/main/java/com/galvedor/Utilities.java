package com.galvedor;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.SecureRandom;
import java.text.Collator;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Static helpers shared by the server: files, dates, durations, sizes and encodings.
 */
public final class Utilities {

	private Utilities() {}

	/** The UTF-8 character set. */
	public static final Charset UTF8 = StandardCharsets.UTF_8;

	/** Sorts texts for display, in English order. */
	public static final Collator COLLATOR = Collator.getInstance(Locale.ENGLISH);

	/** The date format of the logs, e.g. "2026-03-01 14:05:09.120", in the local time zone. */
	private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

	private static final SecureRandom secureRandom = new SecureRandom();

	/** @return the canonical file, or the absolute file when the canonical path cannot be had. */
	public static File getCanonicalFile(File file) {
		try {
			return file.getCanonicalFile();
		} catch (IOException e) {
			return file.getAbsoluteFile();
		}
	}

	/** @return the canonical file of a path name, or its absolute file when the canonical path cannot be had. */
	public static File getCanonicalFile(String path) {
		return getCanonicalFile(new File(path));
	}

	/** @return the time in milliseconds as "yyyy-MM-dd HH:mm:ss.SSS" in the local time zone. */
	public static String formatDate(long millis) {
		return DATE_FORMAT.format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()));
	}

	/** @return the current time as {@link #formatDate(long)} formats it. */
	public static String formatCurrentDate() {
		return formatDate(System.currentTimeMillis());
	}

	/**
	 * A duration in English words, largest units first and zero units left out, e.g.
	 * "1 minute", "2 hours and 30 minutes", "1 day, 2 hours and 1 second", "250 milliseconds".
	 * @param millis the duration in milliseconds.
	 */
	public static String formatEnglishDuration(long millis) {
		String sign = millis < 0 ? "-" : "";
		millis = Math.abs(millis);
		long[] amounts = { millis / 86_400_000L, millis / 3_600_000L % 24, millis / 60_000L % 60, millis / 1000 % 60, millis % 1000 };
		String[] units = { "day", "hour", "minute", "second", "millisecond" };
		List<String> parts = new ArrayList<>();
		for (int i = 0; i < amounts.length; i++) {
			if (amounts[i] != 0) {
				parts.add(amounts[i] + " " + units[i] + (amounts[i] == 1 ? "" : "s"));
			}
		}
		if (parts.isEmpty()) {
			return "0 seconds";
		}
		int last = parts.size() - 1;
		return sign + (last == 0 ? parts.get(0) : String.join(", ", parts.subList(0, last)) + " and " + parts.get(last));
	}

	/** @return a duration in milliseconds as "h:mm:ss.SSS", preceded by the days if any, e.g. "0:01:05.120" or "2d 3:00:00.000". */
	public static String formatDurationMillis(long millis) {
		String sign = millis < 0 ? "-" : "";
		millis = Math.abs(millis);
		long days = millis / 86_400_000L;
		return sign + (days > 0 ? days + "d " : "") + String.format(Locale.ROOT, "%d:%02d:%02d.%03d",
				millis / 3_600_000L % 24, millis / 60_000L % 60, millis / 1000 % 60, millis % 1000);
	}

	/** @return a duration in nanoseconds as {@link #formatDurationMillis(long)} formats it. */
	public static String formatDurationNanos(long nanos) {
		return formatDurationMillis(nanos / 1_000_000L);
	}

	/**
	 * A size in bytes in English, in units of 1024: "1 byte", "512 bytes", "1.5 KB", "2.3 MB", "1.0 GB".
	 */
	public static String getEnglishSize(long size) {
		if (Math.abs(size) < 1024) {
			return size + (size == 1 ? " byte" : " bytes");
		}
		String units = "KMGTPE";
		double value = size;
		int unit = -1;
		while (Math.abs(value) >= 1024 && unit < units.length() - 1) {
			value /= 1024;
			unit++;
		}
		return String.format(Locale.ROOT, "%.1f %cB", value, units.charAt(unit));
	}

	/**
	 * Deletes a directory with all its contents (symbolic links are deleted, not followed).
	 * A directory that does not exist counts as deleted.
	 * @param dir the directory.
	 * @param failures where the files that could not be deleted are put with their errors, while the
	 *        deletion goes on with the others; {@code null} to throw the first error.
	 * @return whether everything was deleted.
	 * @throws IOException with a {@code null} failures map, the first file that could not be deleted.
	 */
	public static boolean deleteDirectoryRecursive(Path dir, Map<File, IOException> failures) throws IOException {
		if (!Files.exists(dir, LinkOption.NOFOLLOW_LINKS)) {
			return true;
		}
		boolean[] success = { true };
		Files.walkFileTree(dir, new SimpleFileVisitor<Path>() {
			private FileVisitResult failed(Path path, IOException e) throws IOException {
				if (failures == null) {
					throw e;
				}
				failures.put(path.toFile(), e);
				success[0] = false;
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
				try {
					Files.delete(file);
				} catch (IOException e) {
					return failed(file, e);
				}
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFileFailed(Path file, IOException e) throws IOException {
				return failed(file, e);
			}

			@Override
			public FileVisitResult postVisitDirectory(Path d, IOException e) throws IOException {
				if (e != null) {
					return failed(d, e);
				}
				try {
					Files.delete(d);
				} catch (IOException ex) {
					return failed(d, ex);
				}
				return FileVisitResult.CONTINUE;
			}
		});
		return success[0];
	}

	/**
	 * Copies a directory with all its contents, replacing the files that exist at the destination.
	 * @see #copyDirectoryRecursively(File, File, boolean, boolean)
	 */
	public static void copyDirectoryRecursively(File from, File to, boolean copyAttributes) throws IOException {
		copyDirectoryRecursively(from, to, copyAttributes, true);
	}

	/**
	 * Copies a directory with all its contents; the destination directories are created as needed.
	 * @param copyAttributes whether the file times and attributes are copied too.
	 * @param overwrite whether the files that exist at the destination are replaced; else they are kept.
	 */
	public static void copyDirectoryRecursively(File from, File to, boolean copyAttributes, boolean overwrite) throws IOException {
		Path source = from.toPath(), target = to.toPath();
		List<StandardCopyOption> options = new ArrayList<>();
		if (copyAttributes) {
			options.add(StandardCopyOption.COPY_ATTRIBUTES);
		}
		if (overwrite) {
			options.add(StandardCopyOption.REPLACE_EXISTING);
		}
		StandardCopyOption[] opts = options.toArray(new StandardCopyOption[0]);
		Files.walkFileTree(source, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
				Files.createDirectories(target.resolve(source.relativize(dir).toString()));
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
				try {
					Files.copy(file, target.resolve(source.relativize(file).toString()), opts);
				} catch (FileAlreadyExistsException e) {
					// kept, as overwrite is off
				}
				return FileVisitResult.CONTINUE;
			}
		});
	}

	/**
	 * Encodes a text as the JavaScript function encodeURIComponent does: all but the letters, the digits
	 * and {@code - _ . ! ~ * ' ( )} are percent-encoded in UTF-8.
	 */
	public static String encodeURIComponent(String text) {
		return URLEncoder.encode(text, UTF8).replace("+", "%20").replace("%21", "!").replace("%27", "'")
				.replace("%28", "(").replace("%29", ")").replace("%7E", "~");
	}

	/** Decodes a text as the JavaScript function decodeURIComponent does ('+' stays a '+'). */
	public static String decodeURIComponent(String text) {
		return URLDecoder.decode(text.replace("+", "%2B"), UTF8);
	}

	/**
	 * Encodes a path for a URL, each part as {@link #encodeURIComponent(String)} does.
	 * @param encodeSlash whether the '/' separators are encoded too; else they are kept.
	 */
	public static String encodePath(String path, boolean encodeSlash) {
		if (encodeSlash) {
			return encodeURIComponent(path);
		}
		StringBuilder sb = new StringBuilder(path.length() + 16);
		int start = 0;
		for (int slash; (slash = path.indexOf('/', start)) >= 0; start = slash + 1) {
			sb.append(encodeURIComponent(path.substring(start, slash))).append('/');
		}
		return sb.append(encodeURIComponent(path.substring(start))).toString();
	}

	/** @return the data in standard Base64. */
	public static String encodeBase64(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	/** @return the data of a standard Base64 text. */
	public static byte[] decodeBase64(String text) {
		return Base64.getDecoder().decode(text);
	}

	/** @return the bytes as lower-case hexadecimal digits. */
	public static String toHex(byte[] data) {
		return HexFormat.of().formatHex(data);
	}

	/** @return the UTF-8 bytes of a text. */
	public static byte[] getBytes(String text) {
		return text.getBytes(UTF8);
	}

	/** @return the shared secure random generator. */
	public static SecureRandom getSecureRandom() {
		return secureRandom;
	}

	/** Runs a full garbage collection. */
	public static void fullGC() {
		System.gc();
	}
}
