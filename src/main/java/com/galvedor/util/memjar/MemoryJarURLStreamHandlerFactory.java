package com.galvedor.util.memjar;

import com.galvedor.util.xjar.XJarURLStreamHandlerFactory;

/**
 * Installs the "memjar:" URL protocol ({@link Handler}): the entries of jars held in memory, such
 * as the applications loaded from the database. Installed, like "xjar:", through the
 * "java.protocol.handler.pkgs" system property.
 */
public final class MemoryJarURLStreamHandlerFactory {

	/** The protocol. */
	public static final String PROTOCOL = "memjar";

	private MemoryJarURLStreamHandlerFactory() {}

	/** Installs the "memjar:" URL protocol for this VM; later calls do nothing. */
	public static void installSupport() {
		XJarURLStreamHandlerFactory.addHandlerPackages("com.galvedor.util");
	}
}
