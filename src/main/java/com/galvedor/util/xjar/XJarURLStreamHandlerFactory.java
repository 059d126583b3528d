package com.galvedor.util.xjar;

import java.util.Arrays;

/**
 * Installs the "xjar:" URL protocol ({@link Handler}): the entries of a jar file, read into memory
 * on each access, so that the jar file is neither kept open nor locked and a replaced jar is read anew.
 * <p>
 * The handler is installed through the "java.protocol.handler.pkgs" system property, which takes
 * several handler packages side by side, unlike URL.setURLStreamHandlerFactory that takes one
 * factory per VM.
 */
public final class XJarURLStreamHandlerFactory {

	/** The protocol. */
	public static final String PROTOCOL = "xjar";

	private XJarURLStreamHandlerFactory() {}

	/** Installs the "xjar:" URL protocol for this VM; later calls do nothing. */
	public static synchronized void installSupport() {
		addHandlerPackages("com.galvedor.util");
	}

	/** Adds a package prefix to the "java.protocol.handler.pkgs" system property, once. */
	public static synchronized void addHandlerPackages(String prefix) {
		String pkgs = System.getProperty("java.protocol.handler.pkgs", "");
		if (!Arrays.asList(pkgs.split("\\|")).contains(prefix)) {
			System.setProperty("java.protocol.handler.pkgs", pkgs.isEmpty() ? prefix : pkgs + "|" + prefix);
		}
	}
}
