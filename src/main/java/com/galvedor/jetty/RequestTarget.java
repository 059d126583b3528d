package com.galvedor.jetty;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jetty.util.URIUtil;

/** HTTP request-to-file mapping guard for static-resource roots. */
public final class RequestTarget {

	private final Path						root;

	/**
	 * Paths already known to match their on-disk spelling. Only exact matches are added, and
	 * nothing is ever removed.
	 */
	private final Set<String>				verifiedPaths	= ConcurrentHashMap.newKeySet();

	private RequestTarget(Path root) {
		this.root = root;
	}

	public static RequestTarget forRoot(String documentRoot) {
		return new RequestTarget(root(documentRoot));
	}

	/** Normalizes {@code path} and maps it to its on-disk form. */
	public String of(String path) {
		return onDisk(normalize(path));
	}

	/**
	 * Returns the request path spelled as the file's real path below the root, or the path
	 * unchanged if it does not resolve to an existing file inside the root.
	 */
	public String onDisk(String path) {
		Path root = this.root;
		if (root == null || path == null || verifiedPaths.contains(path)) {
			return path;
		}
		String canonical = resolveRequest(root, path);
		if (canonical == null) {
			return path;
		}
		// A differing real spelling is returned but not cached, so it is resolved again on every
		// request.
		if (canonical.equals(path)) {
			verifiedPaths.add(path);
		}
		return canonical;
	}

	/** Decodes, normalizes and compacts a request path; {@code null} yields an empty string. */
	public static String normalize(String path) {
		if (path == null) {
			return "";
		}
		String raw = path;
		try {
			raw = URIUtil.decodePath(path);
		} catch (RuntimeException e) {
			// keep the undecoded path
		}
		String normalized = URIUtil.normalizePath(raw);
		if (normalized != null) {
			raw = normalized;
		}
		return URIUtil.compactPath(raw);
	}

	public static Path root(String documentRoot) {
		if (documentRoot == null) {
			return null;
		}
		// The root is resolved to its real path so the startsWith checks compare against the same
		// form as toRealPath. If it cannot be resolved (e.g. it does not exist), the absolute form
		// is used.
		Path absolute = new File(documentRoot).toPath().toAbsolutePath().normalize();
		try {
			return absolute.toRealPath();
		} catch (IOException | RuntimeException e) {
			return absolute;
		}
	}

	/** Resolves the request path against the file system below {@code root}, or returns it unchanged. */
	public static String onDisk(Path root, String path) {
		String canonical = resolveRequest(root, path);
		return canonical != null ? canonical : path;
	}

	/** Normalizes {@code path} and maps it to its on-disk form below {@code root}. */
	public static String of(Path root, String path) {
		return onDisk(root, normalize(path));
	}

	private static String resolveRequest(Path root, String path) {
		// Requires a leading '/' and at least one more character, so "" and "/" are never
		// resolved.
		if (root == null || path == null || path.length() < 2 || path.charAt(0) != '/') {
			return null;
		}
		try {
			Path target = root.resolve(path.substring(1)).normalize();
			// The check on the normalized target rejects paths that leave the root through "..".
			// With NOFOLLOW_LINKS a dangling link still counts as existing.
			if (!target.startsWith(root) || !Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
				return null;
			}
			Path real = target.toRealPath(LinkOption.NOFOLLOW_LINKS);
			// The root itself is never returned as a target.
			if (!real.startsWith(root) || real.equals(root)) {
				return null;
			}
			StringBuilder canonical = new StringBuilder(path.length());
			// Rebuilt with '/' whatever the platform separator is. A trailing slash is kept, so
			// "/img/" stays "/img/".
			for (Path segment : root.relativize(real)) {
				canonical.append('/').append(segment);
			}
			if (path.endsWith("/")) {
				canonical.append('/');
			}
			return canonical.toString();
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}
}
